/*
 * Contract for decoding a byte array, failing with DecoderException on bad input.
 */
package app.codec;

import org.apache.commons.codec.DecoderException;

public interface ByteArrayDecoder {
    byte[] decode(byte byteArray[]) throws DecoderException;
}
