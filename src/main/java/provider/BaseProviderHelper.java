package provider;

import android.net.Uri;

import java.net.URI;

/**
 * Address helpers shared by the provider helpers (CalendarUris extends it) and the CalDAV code:
 * parsing, resolving hrefs against a base, and percent-encoding one path segment.
 */
public abstract class BaseProviderHelper {

    /**
     * Parses the address; an invalid one throws IllegalArgumentException.
     */
    public static URI toUri(String uri) {
        return URI.create(uri);
    }

    /**
     * The address with "." and ".." segments removed.
     */
    public static URI normalizeUrl(String url) {
        return toUri(url).normalize();
    }

    /**
     * The href (absolute, or relative to base) as an absolute address.
     */
    public static URI resolveHref(URI base, String href) {
        return base.resolve(href);
    }

    public static String resolve(URI base, String href) {
        return resolveHref(base, href).toString();
    }

    /**
     * Percent-encodes every character but letters, digits and "-_.!~*'()", so the text can stand
     * as one path segment (a "/" or "@" in it is encoded too).
     */
    public static String encodeSegment(String segment) {
        return Uri.encode(segment);
    }

    public static String decode(String encoded) {
        return Uri.decode(encoded);
    }
}
