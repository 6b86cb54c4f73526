package appinfo;

import okhttp3.internal.Version;

/**
 * Names the HTTP client in the User-Agent header.
 */
public abstract class AppInfo {

    /**
     * The client library and its version, for example "okhttp/3.14.9".
     */
    public static String getProductName() {
        return Version.userAgent();
    }
}
