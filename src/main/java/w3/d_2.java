/*
 * Checks the first peer certificate of a TLS session against a hostname using its subject
 * alternative names. verify hands that certificate to c, which compares the host with IP entries
 * by case-insensitive equality or with DNS entries through the wildcard matcher d. When names or
 * peer certificates cannot be read, the result is an empty list or false.
 */
package w3;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class d_2 implements HostnameVerifier {
	public static final d_2 a = new d_2();

	private d_2() {
	}

	public static List a(X509Certificate certificate) {
		List<String> ips = b(certificate, 7);
		List<String> domains = b(certificate, 2);
		List alt = new ArrayList(ips.size() + domains.size());
		alt.addAll(ips);
		alt.addAll(domains);
		return alt;
	}

	/**
	 * Subject alternative names of the given type (2 = DNS name, 7 = IP address).
	 */
	private static List b(X509Certificate certificate, int type) {
		List result = new ArrayList();

		try {
			Collection subjectAltNames = certificate.getSubjectAlternativeNames();
			// A certificate without alternative names yields an immutable empty list.
			if (subjectAltNames == null) {
				return Collections.emptyList();
			}

			Iterator iterator = subjectAltNames.iterator();

			while (true) {
				List entry;
				Integer altNameType;
				do {
					do {
						if (!iterator.hasNext()) {
							return result;
						}

						entry = (List) iterator.next();
					} while (entry == null);
				} while (entry.size() < 2);

				altNameType = (Integer) entry.get(0);
				if (altNameType != null && altNameType == type) {
					String altName = (String) entry.get(1);
					if (altName != null) {
						result.add(altName);
					}
				}
			}
		} catch (CertificateParsingException ignored) {
			return Collections.emptyList();
		}
	}

	private boolean e(String host, X509Certificate certificate) {
		// The host is lower-cased here because d lower-cases only its pattern and compares its
		// first argument case-sensitively.
		host = host.toLowerCase(Locale.US);
		Iterator iterator = b(certificate, 2).iterator();

		while (iterator.hasNext()) {
			String altHost = (String) iterator.next();
			if (d(host, altHost)) {
				return true;
			}
		}

		return false;
	}

	private boolean f(String host, X509Certificate certificate) {
		List ipAdrs = b(certificate, 7);
		for (int i = 0, length = ipAdrs.size(); i < length; ++i) {
			if (host.equalsIgnoreCase((String) ipAdrs.get(i))) {
				return true;
			}
		}
		return false;
	}
	
	public boolean c(String hostname, X509Certificate certificate) {
		// o3.c_2.J picks the branch: when it returns true only IP entries are compared, otherwise
		// only DNS entries.
		return o3.c_2.J(hostname) ? this.f(hostname, certificate) : this.e(hostname, certificate);
	}

	/**
	 * Returns true if {@code fullyQualified} matches the name or pattern {@code pattern}.
	 */
	public boolean d(String fullyQualified, String pattern) {
		// An empty value, a leading dot or a trailing double dot on either side rejects the name
		// before any comparison.
		if (fullyQualified != null && fullyQualified.length() != 0 && !fullyQualified.startsWith(".") && !fullyQualified.endsWith("..") && pattern != null && pattern.length() != 0 && !pattern.startsWith(".") && !pattern.endsWith("..")) {
			if (!fullyQualified.endsWith(".")) {
				fullyQualified = fullyQualified + '.'; // Canonicalize to include the trailing dot.
			}
			if (!pattern.endsWith(".")) {
				pattern = pattern + '.'; // Canonicalize to include the trailing dot.
			}
			pattern = pattern.toLowerCase(Locale.US); // only case-insensitive matching
			if (!pattern.contains("*")) {
				return fullyQualified.equals(pattern);
			} else if (pattern.startsWith("*.") && pattern.indexOf('*', 1) == -1) {
				// 'pattern' is known to start with "*." and has no other wildcard.
				if (fullyQualified.length() < pattern.length()) {
					// Example: the host example.com cannot match *.example.com because it is
					// shorter.
					return false;
				} else if ("*.".equals(pattern)) {
					return false;
				} else {
					String suffix = pattern.substring(1);
					if (!fullyQualified.endsWith(suffix)) {
						return false;
					} else {
						int prefixLength = fullyQualified.length() - suffix.length();
						return prefixLength <= 0 || fullyQualified.lastIndexOf('.', prefixLength - 1) == -1;
					}
				}
			} else {
				// Any other wildcard placement, such as f*.example.com or a second '*', never
				// matches.
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean verify(String hostname, SSLSession sslSession) {
		try {
			// An SSLPeerUnverifiedException from getPeerCertificates is an SSLException and yields
			// false.
			return this.c(hostname, (X509Certificate) sslSession.getPeerCertificates()[0]);
		} catch (SSLException e) {
			return false;
		}
	}

}
