package app.codec;

/**
 * Marks a codec that encodes text. QuotedPrintableCodec, the one implementation, encodes through
 * the byte form (ByteArrayEncoder), so no text method is declared here.
 */
public interface StringEncoder {
}
