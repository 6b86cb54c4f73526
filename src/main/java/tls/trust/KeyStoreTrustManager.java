/*
 * Trust manager backed by a keystore file, optionally combined with a fallback trust manager. Each
 * check, lookup and persist call first runs initialize. The first run loads the file and builds a
 * CompositeTrustManager of the store's managers followed by the fallback. Later runs rebuild only
 * when the file's modification time has changed or recreation is requested. Persisting a
 * certificate adds it to the in-memory store, rewrites the whole file and then forces a rebuild,
 * so the new certificate is trusted at once.
 */
package tls.trust;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.io.IoUtils;
import tk.beldavio.android.utils.tls.NoTrustFoundCertificateException;

public abstract class KeyStoreTrustManager implements X509TrustManager
{
	private KeyStore keyStore;

	/**
	 * Modification time of the file as last loaded, compared in isKeyStoreModified to detect
	 * outside changes.
	 */
	private long lastModifiedTime;
	private File keyStoreFile;
	private char[] password;

	private X509TrustManager fallbackTrustManager;

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.android.utils.tls.LueTrustManager");

	private CompositeTrustManager compositeTrustManager;

	private boolean isKeyStoreModified()
	{
		// A missing file never counts as modified, so deleting it does not cause a reload.
		return keyStoreFile.exists() && (keyStoreFile.lastModified() != lastModifiedTime);
	}

	public synchronized X509Certificate getCertificate(String alias) throws KeyStoreException
	{
		initialize(false);

		return CertificateUtils.getCertificateByAlias(keyStore, alias);
	}

	public synchronized void initialize(boolean recreation)
	{
		// A rebuild happens when there is no composite yet, when recreation is forced, or when the
		// file has changed since loading.
		if (compositeTrustManager != null && !recreation)
		{

			if (isKeyStoreModified())
			{
				LOG.info("Keystore file has been modified, will reload keystore\u2026");
			}
			else
			{
				LOG.debug("Trustfactory already initialized\u2026");
				return;
			}
		}

		try
		{
			LOG.debug("Initializing Trustfactory [recreate={}]", recreation);

			keyStore = loadKeyStore();

			List<TrustManager> trustManagerList = new ArrayList<TrustManager>();

			trustManagerList.addAll(KeyStoreTrustManagers.getTrustManagers(keyStore));

			// The fallback goes last, so the keystore's own managers are tried first.
			if (null != fallbackTrustManager)
			{
				trustManagerList.add(fallbackTrustManager);
			}

			compositeTrustManager = new CompositeTrustManager(trustManagerList);

			LOG.debug("Trustfactory successfully created");
		}
		catch (Exception e)
		{
			LOG.error("Trustfactory could not be created\u2026", e);

			// Any failure reaches every caller of initialize as a RuntimeException.
			throw new RuntimeException(e);
		}
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws NoTrustFoundCertificateException
	{
		initialize(false);
		compositeTrustManager.checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
	{
		initialize(false);

		compositeTrustManager.checkServerTrusted(chain, authType);
	}

	protected KeyStore loadKeyStore()
	{
		try
		{
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

			LOG.debug("Keystore file: {}", keyStoreFile);

			if (keyStoreFile.exists())
			{
				lastModifiedTime = keyStoreFile.lastModified();

				FileInputStream in = null;
				try
				{
					in = new FileInputStream(keyStoreFile);
					keyStore.load(in, password);
					LOG.debug("Keystore loaded.");
				}
				catch (Exception e)
				{
					LOG.debug("Keystore could not be loaded.", e);

					// The unreadable file is kept aside, so a later persist does not overwrite it.
					keyStoreFile.renameTo(new File(keyStoreFile.getPath() + ".unreadable"));
					// Loading with a null stream gives an empty store, the same state as when no
					// file exists.
					keyStore.load(null, null);
				}
				finally
				{
					IoUtils.closeQuietly(in);
				}
			}
			else
			{
				keyStore.load(null, null);
			}

			return keyStore;
		}
		catch (Exception e)
		{
			LOG.error("Keystore loading failed\u2026", e);

			throw new RuntimeException(e);
		}
	}

	public synchronized void persistCertificateWithAlias(String alias, X509Certificate certificate) throws IOException,
			KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		initialize(false);
		FileOutputStream out = null;
		try
		{
			CertificateUtils.putCertificate(keyStore, alias, certificate);

			out = new FileOutputStream(keyStoreFile);
			// The whole store is written, replacing the file, with the same password used for
			// loading.
			keyStore.store(out, password);

			CertificateUtils.logCertificate("Certificate with alias [" + alias + "] persisted", certificate, LOG);
		}
		catch (Throwable t)
		{
			// On any failure the stream is closed and the original exception rethrown. The
			// in-memory store keeps the new entry, and no rebuild is done.
			IoUtils.closeQuietly(out);

			CertificateUtils.logCertificate("Certificate with alias [" + alias + "] failed to persist", certificate,
					LOG);

			throw t;
		}

		IoUtils.closeQuietly(out);

		// The forced rebuild lets the composite's managers see the new entry and refreshes the
		// modification stamp from the rewritten file.
		initialize(true);
	}

	public synchronized void persistCertificate(X509Certificate certificate) throws IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException
	{
		initialize(false);

		FileOutputStream out = null;

		try
		{
			// The alias is the certificate's subject hash, so a later certificate with the same
			// subject replaces this entry.
			CertificateUtils.addCertificate(keyStore, certificate);

			out = new FileOutputStream(keyStoreFile);
			keyStore.store(out, password);

			CertificateUtils.logCertificate("Certificate persisted", certificate, LOG);
		}
		catch (Throwable t)
		{
			IoUtils.closeQuietly(out);

			CertificateUtils.logCertificate("Certificate failed to persist", certificate, LOG);

			throw t;
		}

		IoUtils.closeQuietly(out);

		initialize(true);
	}

	public KeyStoreTrustManager(File keyStoreFile, char[] password, X509TrustManager fallbackTrustManager)
	{
		this.keyStoreFile = keyStoreFile;
		this.password = password;
		this.fallbackTrustManager = fallbackTrustManager;
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		initialize(false);
		return compositeTrustManager.getAcceptedIssuers();
	}

	public void checkServerTrustedExcluding(X509Certificate cert[], String authType, X509TrustManager excludeTrustManager)
	{
		initialize(false);
		// Lets callers such as InteractiveTrustManager skip one member of the composite by
		// identity.
		compositeTrustManager.checkServerTrustedExcluding(cert, authType, excludeTrustManager);
	}
}
