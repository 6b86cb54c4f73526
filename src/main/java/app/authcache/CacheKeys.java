package app.authcache;

import okhttp3.HttpUrl;

/**
 * Authentication is remembered per origin: scheme, host and port.
 */
public abstract class CacheKeys {

    public static String cacheKey(HttpUrl url) {
        return url.scheme() + "://" + url.host() + ":" + url.port();
    }
}
