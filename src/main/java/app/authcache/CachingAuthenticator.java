package app.authcache;

import java.io.IOException;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers challenges through the delegate and remembers the accepted answer per origin, so
 * CachedAuthInterceptor can send it with later requests. Digest answers are bound to one method and
 * URI and are not remembered.
 */
public class CachingAuthenticator implements Authenticator {

    private final Authenticator delegate;
    private final Map<String, String> sessionCache;

    public CachingAuthenticator(Authenticator delegate, Map<String, String> sessionCache) {
        this.delegate = delegate;
        this.sessionCache = sessionCache;
    }

    /**
     * Null, so the 401 or 407 reaches the caller, when the delegate gives up or knows none of the
     * offered schemes.
     */
    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Request request;
        try {
            request = delegate.authenticate(route, response);
        } catch (IllegalArgumentException unsupportedScheme) {
            return null;
        }

        if (request != null && response.code() == 401) {
            String authorization = request.header("Authorization");
            if (authorization != null && !authorization.regionMatches(true, 0, "Digest", 0, 6)) {
                sessionCache.put(CacheKeys.cacheKey(request.url()), authorization);
            }
        }
        return request;
    }
}
