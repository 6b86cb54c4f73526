package app.codec2;

import java.util.Arrays;

import app.codec.ByteArrayDecoder;
import app.codec.ByteArrayEncoder;

/**
 * Shared driver for block codecs. Subclasses write their output into the Context2 buffer through
 * encodeChunk and decodeChunk, and this class then copies it out.
 */
public abstract class BaseNCodec implements ByteArrayEncoder, ByteArrayDecoder {

    @Override
    public byte[] decode(byte[] input) {
        // Null and empty input come back as the same reference and are not copied.
        if (input == null || input.length == 0) {
            return input;
        }
        Context2 context = new Context2();
        this.decodeChunk(input, 0, input.length, context);
        // The second call with -1 flushes any partial block held in the context. Without it the
        // trailing bytes would be lost.
        this.decodeChunk(input, 0, -1, context); // Notify decoder of EOF.
        // pos counts every byte written and nothing has been read yet, so pos is the exact result
        // size. When nothing was written it is 0.
        byte[] result = new byte[context.pos];
        this.readResults(result, 0, result.length, context);
        return result;
    }

    @Override
    public byte[] encode(byte[] input) {
        return input == null || input.length == 0 ? input
                : encodeSlice(input, 0, input.length);
    }

    /**
     * Per-call streaming state. A fresh instance is made for each encode or decode, so the codec
     * itself keeps no mutable state.
     */
    static class Context2 {

        /**
         * Work area for bitwise operations on int values.
         */
        int ibitWorkArea;

        /**
         * Work area for bitwise operations on long values.
         */
        long lbitWorkArea;

        /**
         * Buffer for streaming.
         */
        byte[] buffer;

        /**
         * Position where next character should be written in the buffer.
         */
        int pos;

        /**
         * Position where next character should be read from the buffer.
         */
        int readPos;

        /**
         * Boolean flag to indicate the EOF has been reached.
         */
        boolean eof;

        /**
         * Number of characters written to the current line.
         */
        int currentLinePos;

        /**
         * Counter that tracks when the next write to the buffer happens.
         */
        int modulus;

        @Override
        public String toString() {
            return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, " +
                            "modulus=%s, pos=%s, readPos=%s]", this.getClass().getSimpleName(), Arrays.toString(buffer),
                    currentLinePos, eof, ibitWorkArea, lbitWorkArea, modulus, pos, readPos);
        }

    }

    private final int unencodedBlockSize;

    protected final int lineLength;

    /**
     * Length of the chunk separator.
     */
    private final int chunkSeparatorLength;

    /**
     * Byte used for padding.
     */
    protected final byte pad;

    private final int encodedBlockSize;

    /**
     * Defines the default buffer size - currently 8k.
     *
     * @return the default buffer size.
     */
    protected int getDefaultBufferSize() {
        return 8192;
    }

    /**
     * The first call allocates the default 8192 bytes and resets both positions. Later calls
     * double the size and keep the contents and positions, for example 8192 to 16384.
     */
    private byte[] resizeBuffer(Context2 context) {
        if (context.buffer == null) {
            context.buffer = new byte[this.getDefaultBufferSize()];
            context.pos = 0;
            context.readPos = 0;
        } else {
            byte[] b = new byte[context.buffer.length * 2];
            System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
            context.buffer = b;
        }
        return context.buffer;
    }

    protected final byte defaultPad = '=';

    /**
     * Creates a new BaseN codec with the default pad.
     *
     * @param unencodedBlockSize the size of an unencoded block
     * @param encodedBlockSize   the size of an encoded block
     * @param lineLength         chunk line length
     * @param chunkSeparatorLength  the separator length
     */
    protected BaseNCodec(final int unencodedBlockSize, final int encodedBlockSize,
                         final int lineLength, final int chunkSeparatorLength) {
        this(unencodedBlockSize, encodedBlockSize,
                lineLength, chunkSeparatorLength, (byte) '=');
    }

    /**
     * Creates a new BaseN codec for either encoding or decoding.
     *
     * @param unencodedBlockSize the size of an unencoded block
     * @param encodedBlockSize   the size of an encoded block
     * @param lineLength         the length of a line
     * @param chunkSeparatorLength  the separator length
     * @param pad                the padding
     */
    protected BaseNCodec(final int unencodedBlockSize, final int encodedBlockSize,
            final int lineLength, final int chunkSeparatorLength, final byte pad) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        final boolean useChunking = lineLength > 0 && chunkSeparatorLength > 0;
        // The line length is rounded down to a whole number of encoded blocks so that line breaks
        // fall on block boundaries. For example, 75 with a block size of 4 becomes 72. It is 0 (no
        // chunking) unless both the line length and the separator length are positive.
        this.lineLength = useChunking ? lineLength / encodedBlockSize * encodedBlockSize : 0;
        this.chunkSeparatorLength = chunkSeparatorLength;
        this.pad = pad;
    }
    /**
     * <p>Returns how many bytes are immediately available in the current buffer.</p>
     * <p>This means how many bytes a {@link #readResults(byte[], int, int, Context2)} call would return.</p>
     * @param context the context to be used
     *
     * @return The number of bytes immediately available.
     */
    int available(final Context2 context) {
        // A null buffer means nothing is pending: either it was never allocated or it was released
        // after a full read.
        return context.buffer != null ? context.pos - context.readPos : 0;
    }

    /**
     * Encodes all of the provided data, starting at inPos, for inAvail bytes. Must be called at least twice: once with
     * the data to encode, and once with inAvail set to "-1" to alert encoder that EOF has been reached, so flush last
     * remaining bytes.
     *
     * @param in     byte[] array of binary data to encode.
     * @param inPos  Position in the array to start processing.
     * @param inAvail Amount of bytes available from the array in processing.
     * @param context the context to be used
     */
    abstract void encodeChunk(final byte[] in, final int inPos, final int inAvail, final Context2 context);

    /**
     * Decodes all of the provided data, starting at inPos, for inAvail bytes. Should be called at least twice: once with
     * the data to decode, and once with inAvail set to "-1" to alert decoder that EOF has been reached, so flush final
     * remaining bytes.
     *
     * @param in     byte[] array of binary data to decode.
     * @param inPos  Position in the array to start processing.
     * @param inAvail Amount of bytes available from the array in processing.
     * @param context the context to be used
     */
    abstract void decodeChunk(final byte[] in, final int inPos, final int inAvail, final Context2 context);

    /**
     * Tests a given byte array to see if it contains any characters within the alphabet or PAD.
     *
     * <p>Intended for use in checking line-ending arrays</p>
     *
     * @param arrayOctet
     *            byte array to test
     * @return {@code true} if any byte is a valid character in the alphabet or PAD; {@code false} otherwise
     */
    protected boolean containsAlphabetOrPad(final byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (final byte element : arrayOctet) {
            // The pad byte counts as a match even though it is not in the alphabet.
            if (pad == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Encodes the given byte[] and return a slice.
     *
     * @param pArray the byte[] to encode
     * @param pOffset the position to start encoding at
     * @param pLength the number of bytes to encode
     * @return the encoded data as a new byte[] slice
     */
    public byte[] encodeSlice(final byte[] pArray, final int pOffset, final int pLength) {
        // Only the whole array is checked for null or empty. pOffset and pLength are passed on as
        // given.
        if (pArray == null || pArray.length == 0) {
            return pArray;
        }
        final Context2 context = new Context2();
        encodeChunk(pArray, pOffset, pLength, context);
        encodeChunk(pArray, pOffset, -1, context); // Notify encoder of EOF.
        final int length = context.pos - context.readPos;
        final byte[] result = new byte[length];
        readResults(result, 0, length, context);
        return result;
    }

    /**
     * Ensure that the buffer has room for <code>size</code> bytes
     *
     * @param size the minimum spare space required
     * @param context the context to be used
     * @return the buffer
     */
    protected byte[] ensureBufferSize(final int size, final Context2 context){
        // Grows the buffer when it is missing or has fewer than size free bytes after pos.
        if ((context.buffer == null) || (context.buffer.length < context.pos + size)){
            return resizeBuffer(context);
        }
        return context.buffer;
    }

    /**
     * Returns whether or not the <code>octet</code> is in the current alphabet.
     *
     * @param value The value to test
     *
     * @return {@code true} if the value is defined in the current alphabet, {@code false} otherwise.
     */
    protected abstract boolean isInAlphabet(byte value);

    /**
     * <p>
     * Extracts buffered data into the provided byte[] array, starting at position bPos, up to a maximum of bAvail
     * bytes. Returns how many bytes were actually extracted.
     * </p>
     *
     * @param b           byte[] array to extract the buffered data into.
     * @param bPos        position in byte[] array to start extraction at.
     * @param bAvail      amount of bytes we're allowed to extract. We may extract fewer (if fewer are available).
     * @param context the context to be used
     * @return The number of bytes successfully extracted into the provided byte[] array.
     */
    int readResults(final byte[] b, final int bPos, final int bAvail, final Context2 context) {
        if (context.buffer != null) {
            // Copies no more than the caller allows. For example, with 10 bytes available and
            // bAvail 4, it copies 4 and readPos advances by 4.
            final int len = Math.min(available(context), bAvail);
            System.arraycopy(context.buffer, context.readPos, b, bPos, len);
            context.readPos += len;
            if (context.readPos >= context.pos) {
                // Once everything is read, available() returns 0 and the next read reports eof or
                // 0.
                context.buffer = null; // release the buffer once everything has been read
            }
            return len;
        }
        // With no buffer, this returns -1 after EOF and 0 otherwise.
        return context.eof ? -1 : 0;
    }
}
