/*
 * Sends each HTTP authentication challenge to the authenticator registered for its scheme, and
 * lets registered authenticators add credentials before a request is sent. The Builder collects
 * scheme-to-authenticator pairs under lowercased keys and passes them to the private constructor.
 * The constructor also keeps a second map holding only the authenticators that implement
 * RequestInterceptor. On a 401 or 407, authenticate reads the matching challenge header, parses
 * each value into a Challenge, and hands the response to the first authenticator whose scheme
 * matches. transformRequest asks the interceptor-capable authenticators in turn until one returns
 * a request.
 */
package de.ralrenor.sardine.impl;

import auth.RequestInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/*
 * Delegates authentication to authenticators depending on response.
 */
public class DispatchingAuthenticator implements RequestInterceptor {
    private static final Logger log = LoggerFactory.getLogger(DispatchingAuthenticator.class.getName());
    /**
     * Group 1 is the text before the first space (the scheme), and group 2 is the realm value,
     * which ends at a quote, a comma or the end of the line. For example, `Digest realm="dav",
     * nonce="a"` gives scheme "Digest" and realm "dav".
     */
    private static final Pattern challengePattern = Pattern.compile(" *(.*?) .*?realm *= *\"?(.*?)(\"|,|$)",
            Pattern.CASE_INSENSITIVE);
    private final Map<String, Authenticator> authenticators;
    /**
     * Holds only the registered authenticators that also implement RequestInterceptor, so
     * transformRequest can call them without casting.
     */
    private final Map<String, RequestInterceptor> schemeAuthenticators;

    // Private constructor
    private DispatchingAuthenticator(Map<String, Authenticator> schemes) {
        this.authenticators = schemes;
        this.schemeAuthenticators = new HashMap<>();
        for (Map.Entry<String, Authenticator> a : schemes.entrySet()) {
            // Authenticators that cannot transform requests are kept only in the authenticators
            // map and are used only when a challenge arrives.
            if (a.getValue() instanceof RequestInterceptor)
                schemeAuthenticators.put(a.getKey(), (RequestInterceptor) a.getValue());
        }
    }

    // List of authentication challenges that were parsed from the
    // given headers of the authentication failure response.
    private List parseChallenges(String name, Response response) {
        List challenges = new ArrayList();
        List headers = response.headers(name);

        for (String header : (List<String>) headers) {
            Challenge challenge = parseChallenge(header);
            if (challenge != null)
                challenges.add(challenge);
        }

        // An empty result makes authenticate throw, so this log line is what records the headers
        // that failed to parse.
        if (challenges.size() == 0)
            log.debug("No valid authentication challenges found: {}", headers);
        return challenges;
    }

    // List containing the authentication challenges from the origin web server or proxy.
    private List getChallenges(Response response) {
        // Only 401 and 407 responses carry challenges; any other status gives an empty list, and
        // authenticate then throws.
        if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return parseChallenges("WWW-Authenticate", response);
        } else if (response.code() == HttpURLConnection.HTTP_PROXY_AUTH) {
            return parseChallenges("Proxy-Authenticate", response);
        } else {
            return Collections.emptyList();
        }
    }

    protected static Challenge parseChallenge(String challenge) {
        Matcher m = challengePattern.matcher(challenge);
        // A bare "Basic" header has no realm, so the pattern cannot match it and the second branch
        // gives it an empty realm. Any other header without a realm, such as a bare "Bearer",
        // returns null and is dropped.
        if (m.find())
            return new Challenge(m.group(1), m.group(2).trim());
        else if (challenge.trim().equalsIgnoreCase("Basic"))
            return new Challenge("Basic", "");
        else
            return null;
    }

    /**
     * Returns the request of the first registered interceptor that transforms it.
     */
    @Override
    public Request transformRequest(Request request) {
        // The map is a HashMap, so the order in which interceptors are tried does not follow
        // registration order.
        for (Map.Entry<String, RequestInterceptor> a : schemeAuthenticators.entrySet()) {
            // loop through until one of the schemes responds
            Request updated = a.getValue().transformRequest(request);
            if (updated != null) return updated;
        }
        // Null means no registered interceptor changed the request.
        return null;
    }

    /**
     * Answers a challenge from the server with the authenticator registered
     * for the challenge's scheme.
     */
    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        List challenges = getChallenges(response);

        if (!challenges.isEmpty()) {
            for (Challenge challenge : (List<Challenge>) challenges) {
                // Add Authorization header
                String scheme = challenge.scheme();
                // The scheme is lowercased with the same default locale that Builder.addScheme
                // uses, so "Basic" from the server finds the key "basic".
                Authenticator authenticator = scheme != null ?
                        authenticators.get(scheme.toLowerCase(Locale.getDefault())) : null;
                if (authenticator != null)
                    return authenticator.authenticate(route, response);
            }
        }

        // no challenges matched or none given
        throw new IllegalArgumentException("unsupported auth scheme " + challenges);
    }

    public static final class Builder {
        /**
         * Package-visible so that SardineImpl can check whether any scheme has been registered
         * yet.
         */
        Map<String, Authenticator> schemes;

        public Builder() {
            schemes = new HashMap<>();
        }

        public DispatchingAuthenticator build() {
            return new DispatchingAuthenticator(schemes);
        }

        // Registers an authenticator for the given scheme
        public Builder addScheme(String scheme, Authenticator authenticator) {
            this.schemes.put(scheme.toLowerCase(Locale.getDefault()), authenticator);
            return this;
        }
    }
}
