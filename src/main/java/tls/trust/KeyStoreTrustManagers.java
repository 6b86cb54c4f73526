/*
 * Builds trust managers with the platform's default algorithm from the given key store, so TLS
 * certificate checks accept the certificates that store holds.
 */
package tls.trust;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust managers that trust the certificates of a key store.
 */
abstract class KeyStoreTrustManagers
{
	static List<TrustManager> getTrustManagers(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException
	{
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// init must run before getTrustManagers, which otherwise throws IllegalStateException.
		factory.init(keyStore);

		return Arrays.asList(factory.getTrustManagers());
	}
}
