/*
 * Answers an HTTP Digest challenge for OkHttp by building an Authorization or Proxy-Authorization
 * header. authenticate takes the first Digest challenge and gives up when an earlier Digest answer
 * was rejected without a stale nonce. It then reads the hash name, the session flag and qop from
 * the challenge parameters. Credentials, realm, method and URI are hashed into HA1, HA2 and the
 * response digest, and the failed request is returned with the new header. The cnonce comes from a
 * shared SecureRandom, and the nonce count is always 00000001.
 */
package de.ralrenor.sardine.impl;

import auth.CredentialPair;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers a Digest challenge (RFC 7616: MD5, SHA-256 and their -sess forms, qop "auth" or none).
 */
public class DigestAuthenticator implements Authenticator {

    private static final SecureRandom random = new SecureRandom();

    private final CredentialPair credentials;

    public DigestAuthenticator(CredentialPair credentials) {
        this.credentials = credentials;
    }

    /**
     * Null, so the 401 reaches the caller, when no usable Digest challenge is offered, or when the
     * failed request already carried a Digest answer and the server does not call its nonce stale:
     * then the credentials are wrong.
     */
    @Override
    public Request authenticate(Route route, Response response) {
        // A 407 comes from a proxy, so the answer goes in Proxy-Authorization; every other code is
        // answered in Authorization.
        String headerName = response.code() == 407 ? "Proxy-Authorization" : "Authorization";

        Map<String, String> params = null;
        for (Challenge challenge : response.challenges()) {
            if ("Digest".equalsIgnoreCase(challenge.scheme())) {
                params = challenge.authParams();
                break;
            }
        }
        if (params == null || params.get("nonce") == null) {
            return null;
        }

        String nonce = params.get("nonce");
        Request request = response.request();
        String previous = request.header(headerName);
        // The previous header is checked case-insensitively for a "Digest" prefix. A stale="true"
        // challenge means only the nonce expired, so one more try with the new nonce is made.
        if (previous != null && previous.regionMatches(true, 0, "Digest", 0, 6)
                && !"true".equalsIgnoreCase(params.get("stale"))) {
            return null;
        }

        String algorithm = params.get("algorithm") != null ? params.get("algorithm") : "MD5";
        String upperAlgorithm = algorithm.toUpperCase(Locale.US);
        // Any algorithm starting with SHA-256 hashes with SHA-256, and every other name, unknown
        // ones included, falls back to MD5; for example "sha-256-sess" gives SHA-256 with session
        // true.
        String hashName = upperAlgorithm.startsWith("SHA-256") ? "SHA-256" : "MD5";
        boolean session = upperAlgorithm.endsWith("-SESS");

        String qop = null;
        // qop is a comma-separated list such as "auth,auth-int", and "auth" is chosen when it is
        // listed; with no qop the older form without nc and cnonce is used.
        if (params.get("qop") != null) {
            for (String option : params.get("qop").split(",")) {
                if (option.trim().equalsIgnoreCase("auth")) {
                    qop = "auth";
                }
            }
            // Only auth-int is offered, which needs a hash of the body.
            if (qop == null) {
                return null;
            }
        }

        String realm = params.get("realm") != null ? params.get("realm") : "";
        HttpUrl url = request.url();
        // The uri field must match the request target: the encoded path plus any query, for
        // example "/cal/x.ics?a=1".
        String uri = url.encodedPath() + (url.encodedQuery() != null ? "?" + url.encodedQuery() : "");
        String cnonce = cnonce();
        String nc = "00000001";

        try {
            String ha1 = hash(hashName, credentials.getKey() + ":" + realm + ":" + credentials.getValue());
            // The -sess forms hash HA1 again with the nonce and cnonce.
            if (session) {
                ha1 = hash(hashName, ha1 + ":" + nonce + ":" + cnonce);
            }
            String ha2 = hash(hashName, request.method() + ":" + uri);
            // With qop the digest is H(HA1:nonce:nc:cnonce:qop:HA2); without it, H(HA1:nonce:HA2).
            String digest = qop != null
                    ? hash(hashName, ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2)
                    : hash(hashName, ha1 + ":" + nonce + ":" + ha2);

            StringBuilder header = new StringBuilder("Digest ")
                    .append("username=\"").append(credentials.getKey()).append("\", ")
                    .append("realm=\"").append(realm).append("\", ")
                    .append("nonce=\"").append(nonce).append("\", ")
                    .append("uri=\"").append(uri).append("\", ");
            if (qop != null) {
                header.append("qop=").append(qop).append(", ")
                        .append("nc=").append(nc).append(", ")
                        .append("cnonce=\"").append(cnonce).append("\", ");
            }
            // The algorithm echoes the server's spelling, not the upper-cased form.
            header.append("response=\"").append(digest).append("\", ")
                    .append("algorithm=").append(algorithm);
            if (params.get("opaque") != null) {
                header.append(", opaque=\"").append(params.get("opaque")).append("\"");
            }

            return request.newBuilder().header(headerName, header.toString()).build();
        } catch (NoSuchAlgorithmException e) {
            // Returning null leaves the 401 to the caller.
            return null;
        }
    }

    private static String cnonce() {
        // Eight random bytes give a 16-character hex client nonce.
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hash(String hashName, String value) throws NoSuchAlgorithmException {
        return hex(MessageDigest.getInstance(hashName).digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two lower-case digits, negative bytes included; for example -1
            // becomes "ff".
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
