package app.authcache;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends the authorization that CachingAuthenticator remembered for the origin with each request
 * that has none, and forgets it when the server rejects the request anyway.
 */
public class CachedAuthInterceptor implements Interceptor {

    private final Map<String, String> sessionCache;

    public CachedAuthInterceptor(Map<String, String> sessionCache) {
        this.sessionCache = sessionCache;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String key = CacheKeys.cacheKey(request.url());
        String authorization = sessionCache.get(key);

        if (authorization == null || request.header("Authorization") != null) {
            return chain.proceed(request);
        }

        Response response = chain.proceed(request.newBuilder().header("Authorization", authorization).build());
        if (response.code() == 401) {
            sessionCache.remove(key, authorization);
        }
        return response;
    }
}
