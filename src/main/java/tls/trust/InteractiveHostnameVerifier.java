/*
 * Checks a hostname in three steps: the wrapped verifier, then a certificate pinned earlier for
 * that hostname in the KeyStoreTrustManager, then a question put through the inherited
 * requestResult. Pins are stored under the alias "Hostnameverification:" plus the hostname. Only
 * the peer's first certificate is compared or stored. Exceptions while asking, comparing or
 * storing count as a rejection or a mismatch.
 */
package tls.trust;

import android.util.Pair;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import tk.beldavio.android.utils.UIUserInteraction;

public abstract class InteractiveHostnameVerifier extends UIUserInteraction implements HostnameVerifier
{
	private HostnameVerifier delegate;
	private KeyStoreTrustManager trustManager;

	private static int defaultTimeout = 60000;

	@Override
	public boolean verify(String hostname, SSLSession session)
	{
		boolean result = false;
		if (delegate.verify(hostname, session))
		{
			result = true;
		}
		else if (matchesStoredCertificate(hostname, session))
		{
			result = true;
		}
		else
		{
			try
			{
				// Only REJECT refuses. PERSIST also pins the certificate, and any other result
				// accepts this connection without storing it.
				UIUserInteraction.RESULT resolved = requestResult(new Pair<String, SSLSession>(hostname, session));
				if (UIUserInteraction.RESULT.REJECT == resolved)
				{
					result = false;
				}
				else if (UIUserInteraction.RESULT.PERSIST == resolved)
				{
					storeCertificate(hostname, session);
					result = true;
				}
				else
					result = true;
			}
			catch (Throwable t)
			{
				result = false;
			}
		}

		return result;
	}

	private boolean matchesStoredCertificate(String hostname, SSLSession session)
	{
		try
		{
			Certificate cert = trustManager.getCertificate("Hostnameverification:" + hostname);

			if (cert == null)
				return false;

			Certificate presented = session.getPeerCertificates()[0];

			// Compares the full encoded bytes, so any change in the server certificate ends the
			// match.
			return Arrays.equals(cert.getEncoded(), presented.getEncoded());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private void storeCertificate(String hostname, SSLSession session)
	{
		try
		{
			// A storing failure is dropped and the connection is still accepted, so the user is
			// asked again next time.
			X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
			trustManager.persistCertificateWithAlias("Hostnameverification:" + hostname, cert);
		}
		catch (Exception ee)
		{
			// ignored
		}
	}

	public InteractiveHostnameVerifier(HostnameVerifier hostnameVerifier, KeyStoreTrustManager trustManager)
	{
		this(hostnameVerifier, trustManager, defaultTimeout);
	}

	public InteractiveHostnameVerifier(HostnameVerifier hostnameVerifier, KeyStoreTrustManager trustManager, int timeout)
	{
		super(timeout);
		this.delegate = hostnameVerifier;
		this.trustManager = trustManager;
	}

}
