/*
 * Contract for decoding one string into another, failing with DecoderException.
 */
package app.codec;

import org.apache.commons.codec.DecoderException;

public interface StringDecoder {
    String decodeString(String input) throws DecoderException;
}
