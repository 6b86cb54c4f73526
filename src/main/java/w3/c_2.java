package w3;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import u3.f_2;

@SuppressWarnings("rawtypes")
public abstract class c_2 {

	/**
	 * Built by f_2.j() for this trust manager; callers get whatever subtype it returns.
	 */
	public static c_2 b(X509TrustManager trustManager) {
		return f_2.j().c(trustManager);
	}

	/**
	 * Returns a cleaned, ordered copy of {@code chain}.
	 * 
	 * @throws SSLPeerUnverifiedException
	 */
	public abstract List a(List chain, String hostName) throws SSLPeerUnverifiedException;
}
