package app.codec;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The charsets the codecs use: UTF-8 by default and for the String and byte conversions.
 */
public final class Charsets {

    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
    public static final Charset BYTES_UTF_8 = StandardCharsets.UTF_8;
    public static final Charset STRING_UTF_8 = StandardCharsets.UTF_8;

    private Charsets() {
    }
}
