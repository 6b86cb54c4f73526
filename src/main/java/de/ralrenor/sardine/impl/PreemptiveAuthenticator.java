package de.ralrenor.sardine.impl;

import android.text.TextUtils;

import app.authcache.CacheKeys;

import auth.CredentialPair;
import auth.RequestInterceptor;

import com.google.common.base.Charsets;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * An authenticator that preemptively sends the basic authentication header to
 * the server.
 */
public class PreemptiveAuthenticator implements RequestInterceptor {

	public static String charsetUtf8 = "UTF_8";
	public static String charsetLatin1 = "ISO_8859_1";
	private ConcurrentHashMap<String, String> authCache = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, String> challengeTokens = new ConcurrentHashMap<>();
	private String defaultToken; // fallback auth token
	private String basicToken; // will be identical to above token in most cases
	private boolean hasDistinctToken; //  in case basicToken has a different auth token we must handle this differently
	/**
	 * Creates an authenticator to preemptive authenticate matching connections.
	 *
	 * @param credentialPair the username and password to use.
	 */
	public PreemptiveAuthenticator(CredentialPair credentialPair) {
		this.defaultToken = encodeCredentials(credentialPair.getKey(), credentialPair.getValue(), Charsets.UTF_8);
		this.basicToken = encodeCredentials(credentialPair.getKey(), credentialPair.getValue(), Charsets.ISO_8859_1);
		// The two encodings differ only when the username or password has a non-ASCII character,
		// such as "pässword". With ASCII-only credentials the value is false, and no per-URL token
		// choice is tracked.
		this.hasDistinctToken = !TextUtils.equals(defaultToken, basicToken); // compare tokens after generation
	}

	/**
	 * Returns null when the request already carries a Basic header and there is no other token to
	 * try. Otherwise it returns a copy of the request with the chosen Authorization value.
	 */
	private Request withAuthorization(Request request) {
		String prevAuth = request.header("Authorization");
		String authKey = CacheKeys.cacheKey(request.url());
		String authVal = hasDistinctToken? authCache.get(authKey) : null;

		// don't set credentials if request already contains auth header
		if (prevAuth != null && (prevAuth.startsWith("Basic") || prevAuth.startsWith("basic"))) {
			// unless a distinct basic token exists that differs from it, then switch to that one
			if (!hasDistinctToken || TextUtils.equals(basicToken, prevAuth)) return null;
			// The server rejected the UTF-8 token, so switch to the Latin-1 token. It is
			// remembered per cache key so transformRequest can restore it for later requests.
			challengeTokens.put(authKey, basicToken);
			return request.newBuilder().header("Authorization", basicToken).build();
		}
		// use basic token as default, unless we have an earlier negotiated token cached
		if (authVal == null) authVal = defaultToken;
		// The token in use is remembered per cache key only when the encodings differ. Otherwise
		// the same token is always sent and there is nothing to track.
		if (hasDistinctToken) challengeTokens.put(authKey, authVal);

		return request.newBuilder()
				.header("Authorization", authVal)
				.build();
	}

	/**
	 * Sets the basic authorization header on the request.
	 */
	@Override
	public Request transformRequest(Request request) {
		// Only with two possible tokens is there an earlier choice worth restoring before the
		// header is set.
		if (hasDistinctToken) {
			String authKey = CacheKeys.cacheKey(request.url());
			if (!authCache.contains(authKey)) {
				// attempt to restore previous auth challenge response
				String challengeToken = challengeTokens.get(authKey);
				if (challengeToken != null) {
					authCache.put(authKey, challengeToken);
				}
			}
		}

		return withAuthorization(request);
	}

	/**
	 * Enables basic authentication in response to a challenge from the origin
	 * web server.
	 */
	@Override
	public Request authenticate(Route route, Response response) {
		return withAuthorization(response.request());
	}
	public static String encodeCredentials(String username, String password, Charset charset) {
		return Credentials.basic(username, password, charset);
	}
}
