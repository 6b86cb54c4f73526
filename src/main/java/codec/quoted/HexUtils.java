package codec.quoted;

import org.apache.commons.codec.DecoderException;

/**
 * Hex digits for the quoted-printable escapes ("=" plus two upper-case digits).
 */
final class HexUtils {

    private HexUtils() {
    }

    /**
     * The value of a hex digit byte ('0'-'9', 'A'-'F' or 'a'-'f').
     */
    static int hexValue(byte digit) throws DecoderException {
        int value = Character.digit((char) digit, 16);
        if (value == -1) {
            throw new DecoderException("Invalid quoted-printable encoding: not a hex digit: " + (char) digit);
        }
        return value;
    }

    /**
     * The upper-case hex digit of the low four bits.
     */
    static char hexDigit(int b) {
        return Character.toUpperCase(Character.forDigit(b & 0xF, 16));
    }
}
