/*
 * Trust manager that turns to the user when the KeyStoreTrustManager cannot vouch for a server
 * certificate. Until setTrustManager is called, every certificate goes straight to the user. Each
 * certificate of the chain is checked alone, from the last one to the first. Trusted ones, and
 * those the user marks PERSIST, are written to the store. A REJECT aborts the whole check, and any
 * other answer accepts the certificate for this call only.
 */
package tls.trust;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import tk.beldavio.android.utils.UIUserInteraction;

public abstract class InteractiveTrustManager extends UIUserInteraction implements X509TrustManager
{
	private KeyStoreTrustManager trustManager;

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(InteractiveTrustManager.class);

	private static int defaultTimeout = 60000;

	public InteractiveTrustManager()
	{
		this(defaultTimeout);
	}

	public InteractiveTrustManager(int timeout)
	{
		super(timeout);
	}

	@Override
	protected UIUserInteraction.RESULT resolveResult(Object critical) throws CertificateException
	{
		return validateCertificate((X509Certificate) critical);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
	{
		throw new CertificateException("No client trust checking supported\u2026");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
	{
		if (certs == null || certs.length == 0)
		{
			throw new CertificateException("No server certificates provided.");
		}

		// Walking from the end of the array settles, and may store, the issuers at the end of the
		// chain before the leaf.
		for (int i = certs.length - 1; i >= 0; i--)
		{
			X509Certificate currentCert = certs[i];
			try
			{
				if (trustManager == null)
				{
					throw new CertificateException("No trust manager available.");
				}

				// Passing this as the exclusion keeps the composite from calling back into this
				// instance if it is in its list.
				trustManager.checkServerTrustedExcluding(new X509Certificate[] { currentCert }, authType, this);

				// Certificates the store already trusts are persisted again as well, under their
				// subject hash alias, which also reloads the store.
				persistCertificate(currentCert);
			}
			catch (Exception e)
			{
				RESULT resolved = this.requestResult(currentCert);

				if (UIUserInteraction.RESULT.REJECT == resolved)
				{
					LOG.debug("User rejected certificate.");

					CertificateUtils.logCertificate("Trust rejected by user", currentCert, LOG);

					throw new CertificateException("Certificate was rejected.");
				}
				else if (UIUserInteraction.RESULT.PERSIST == resolved)
				{
					persistCertificate(currentCert);
				}
				else
				{
					CertificateUtils.logCertificate("Trust accepted temporarily by user", currentCert, LOG);
				}
			}
		}
	}

	protected UIUserInteraction.RESULT validateCertificate(X509Certificate critical) throws CertificateException
	{
		throw new CertificateException("Certificate could not be validated.");
	}

	private void persistCertificate(X509Certificate currentCert)
	{
		CertificateUtils.logCertificate("Will be persisted", currentCert, LOG);

		try
		{
			if (trustManager != null)
				trustManager.persistCertificate(currentCert);

			LOG.debug("Stored certificate {}", currentCert);
		}
		catch (Exception e2)
		{
			LOG.error("Certificate persisting failed certificate\u2026", e2);
		}
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return new X509Certificate[0];
	}

	public void setTrustManager(KeyStoreTrustManager trustManager)
	{
		this.trustManager = trustManager;
	}

}
