/*
 * Orders an unordered certificate list into a chain that starts at its first element. Each step
 * passes the current tail to this.a.a. A non-null result is appended and ends the walk if it is
 * self-signed. A null result starts a search of the remaining certificates for one that issued the
 * tail. The walk fails with SSLPeerUnverifiedException if no issuer is found before any non-null
 * result, or if nine steps pass without ending.
 */
package w3;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Walks a chain of certificates starting in a leaf certificate and ending in a trusted certificate.
 */
public final class a_2 extends c_2 {
    private final e_2 a;
    
    public a_2(e_2 trustRootIndex) {
        this.a = trustRootIndex;
    }
    
    /**
     * True only when the issuer name equals maybeIssuedBy's subject name and the signature
     * verifies with its public key; any GeneralSecurityException counts as no match.
     */
    private boolean c(X509Certificate certificate, X509Certificate maybeIssuedBy) {
        if (!certificate.getIssuerDN().equals(maybeIssuedBy.getSubjectDN())) {
            return false;
        } else {
            try {
                certificate.verify(maybeIssuedBy.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }
    
	@SuppressWarnings("unchecked")
	@Override
    public List a(List unordered, String hostname) throws SSLPeerUnverifiedException {
		// An empty input makes removeFirst throw NoSuchElementException.
		ArrayDeque<X509Certificate> deque = new ArrayDeque<>(unordered);
        X509Certificate chainHead = deque.removeFirst();
        
        List ordered = new ArrayList<X509Certificate>();
        ordered.add(chainHead);
        
        boolean foundTrustAnchorInChain = false;
        for (int i = 0; i < 9; i++) {
            X509Certificate ordered2 = (X509Certificate) ordered.get(ordered.size() - 1);
            X509Certificate trustedIssuer = this.a.a(ordered2);
			if (trustedIssuer != null) {
                // Skips the append when the head itself equals the returned certificate, so it is
                // not listed twice.
                if (ordered.size() > 1 || !ordered2.equals(trustedIssuer)) {
                    ordered.add(trustedIssuer);
                }
                // a self-signed trusted certificate ends the chain
                if (c(trustedIssuer, trustedIssuer)) {
                    return ordered;
                }
                foundTrustAnchorInChain = true;
			} else {
				Iterator iterator = deque.iterator();
				X509Certificate unaryCert;
				do {
					if (!iterator.hasNext()) {
						if (foundTrustAnchorInChain) {
							return ordered;
						}
						throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + ordered2);
					}
					unaryCert = (X509Certificate) iterator.next();
				} while (!c(ordered2, unaryCert));
				// Removing the matched certificate keeps it from matching again later in the walk.
				iterator.remove();
				ordered.add(unaryCert);
			}
        }

        throw new SSLPeerUnverifiedException("Certificate chain too long: " + ordered);
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else {
            return other instanceof a_2 && ((a_2) other).a.equals(this.a);
        }
    }

    @Override
    public int hashCode() {
        return this.a.hashCode();
    }
}
