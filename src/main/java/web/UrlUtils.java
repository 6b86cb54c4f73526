package web;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Checks typed addresses and turns an address with a plain (decoded) path into its encoded form.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    /**
     * True for an address with a scheme Java knows and a host.
     */
    public static boolean isValidUrl(String url) {
        try {
            return !TextUtils.isEmpty(new URL(url).getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * The address with its path, query and fragment percent-encoded where needed, for example
     * "http://host/a b/" as "http://host/a%20b/".
     */
    public static String toUri(String url) throws MalformedURLException, URISyntaxException {
        URL parsed = new URL(url);
        return new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(),
                parsed.getPath(), parsed.getQuery(), parsed.getRef()).toASCIIString();
    }
}
