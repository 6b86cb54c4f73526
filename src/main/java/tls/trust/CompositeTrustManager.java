/*
 * Combines an ordered list of trust managers into one X509TrustManager that accepts a chain as
 * soon as any member accepts it. The constructor gathers the accepted issuers of every X509 member
 * into one array once, so later changes in the members do not reach that array. Checks try the
 * members in list order and catch each member's exception. They throw
 * NoTrustFoundCertificateException only after all members have failed, and the server check can
 * skip one member by identity.
 */
package tls.trust;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import tk.beldavio.android.utils.tls.NoTrustFoundCertificateException;

class CompositeTrustManager implements X509TrustManager
{
	private List trustManagers;
	private X509Certificate[] acceptedIssuers;

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CompositeTrustManager.class);

	CompositeTrustManager(List trustFactoryManagers)
	{
		this.trustManagers = trustFactoryManagers;

		List<X509Certificate> certs = new LinkedList<X509Certificate>();
		// Members that are not X509TrustManager, or that report no issuers, add nothing to the
		// array.
		for (TrustManager trustManager : (List<TrustManager>) trustFactoryManagers)
		{
			if (!(trustManager instanceof X509TrustManager))
				continue;

			X509TrustManager x509tm = (X509TrustManager) trustManager;
			X509Certificate[] included = x509tm.getAcceptedIssuers();

			if (included == null || included.length == 0)
				continue;

			certs.addAll(Arrays.asList(included));

		}

		acceptedIssuers = new X509Certificate[certs.size()];
		certs.toArray(acceptedIssuers);

		LOG.debug("Found accepted issuers: {}", Arrays.asList(acceptedIssuers));
	}

	public void checkServerTrustedExcluding(X509Certificate[] certificates, String authType,
			X509TrustManager exClude)
	{
		for (int i = 0; i < trustManagers.size(); i++)
		{
			X509TrustManager currentTm = (X509TrustManager) trustManagers.get(i);

			// Compared by reference, so a caller can pass itself to keep the search from calling
			// back into it.
			if (currentTm == exClude)
				continue;

			try
			{
				currentTm.checkServerTrusted(certificates, authType);

				LOG.trace("Trust found.");

				// No exception means success\u2026
				return;
			}
			catch (Exception e)
			{
				LOG.trace("No trust: ", e);
			}
		}

		LOG.trace("No trust found.");

		// Each presented certificate is logged before failing, which shows which chain found no
		// trust.
		if (null != certificates && certificates.length > 0)
		{
			for (X509Certificate certificate : certificates)
			{
				CertificateUtils.logCertificate("No trust found", certificate, LOG);
			}
		}

		throw new NoTrustFoundCertificateException();
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws NoTrustFoundCertificateException
	{
		for (X509TrustManager trustManager : (List<X509TrustManager>) trustManagers)
		{
			try
			{
				trustManager.checkClientTrusted(chain, authType);

				LOG.trace("Trust found.");

				// No exception means success\u2026
				return;
			}
			catch (Exception e)
			{
				LOG.trace("No trust: ", e);
			}
		}

		LOG.trace("No trust found.");

		throw new NoTrustFoundCertificateException();
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
	{
		// A null exclusion never matches a member, so every member is tried.
		checkServerTrustedExcluding(chain, authType, null);
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		return acceptedIssuers;
	}
}
