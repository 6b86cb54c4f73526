/*
 * Contract for encoding one byte array into another, without checked failures.
 */
package app.codec;

public interface ByteArrayEncoder {
    byte[] encode(byte byteArray[]);
}
