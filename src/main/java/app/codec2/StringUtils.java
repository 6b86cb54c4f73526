package app.codec2;

import java.nio.charset.Charset;

import app.codec.Charsets;

/**
 * String utilities for converting between strings and bytes.
 */
public abstract class StringUtils {

    /**
     * <p>Encodes the given String into a sequence of bytes using the given charset</p>
     *
     * @param string the String to encode, may be null
     * @param charset to be used to encode the String
     * @return the resulting byte array, null if the string is null
     */
    private static byte[] getBytes(final String string, final Charset charset) {
        // Null passes through as null instead of throwing.
        if (string == null) {
            return null;
        }
        return string.getBytes(charset);
    }

    /**
     * <p>Encodes the given String into a sequence of bytes using {@link Charsets#BYTES_UTF_8}.</p>
     *
     * @param string
     *            the String to encode, may be null
     * @return the resulting byte array, or <code>null</code> if the string was <code>null</code>.
     */
    public static byte[] getBytesUtf8(final String string) {
        // Returns null for null input, and otherwise the UTF-8 bytes of the string.
        return getBytes(string, Charsets.BYTES_UTF_8);
    }

    /**
     * <p>Constructs a new <code>String</code> by decoding the specified array of bytes using the given charset.</p>
     *
     * @param bytes  the bytes to be decoded into characters
     * @param charset  the charset to use to decode the bytes
     * @return A new <code>String</code> decoded from the specified array of bytes using the given charset;
     *  returns <code>null</code> if the input byte array was <code>null</code>.
     */
    private static String newString(final byte[] bytes, final Charset charset) {
        // Null input gives null rather than an exception.
        return bytes == null ? null : new String(bytes, charset);
    }

    /**
     * <p>Constructs a new <code>String</code> by decoding the specified array of bytes using
     * {@link Charsets#STRING_UTF_8}.</p>
     *
     * @param bytes
     *            The bytes to be decoded into characters
     * @return A new <code>String</code> decoded from the specified array of bytes,
     *         or <code>null</code> if the input byte array was <code>null</code>.
     */
    public static String newStringUtf8(final byte[] bytes) {
        // Inverse of getBytesUtf8: UTF-8 bytes back to a String, with null passing through.
        return newString(bytes, Charsets.STRING_UTF_8);
    }
}
