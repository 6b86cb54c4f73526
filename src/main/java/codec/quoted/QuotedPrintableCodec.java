/*
 * Encodes and decodes quoted-printable bytes, where '=' (byte 61) followed by two hex digits
 * stands for one byte. Encoding escapes each byte whose bit is clear in a printable set. With soft
 * line breaks on, it also splits the output with "=\r\n" and escapes whitespace that would end a
 * line. Decoding is static and ignores the charset: it turns escapes back into bytes, drops soft
 * breaks and raw CR and LF, and fails on a truncated escape.
 */
package codec.quoted;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.BitSet;

import org.apache.commons.codec.DecoderException;

import app.codec.ByteArrayDecoder;
import app.codec.ByteArrayEncoder;
import app.codec.Charsets;
import app.codec.StringDecoder;
import app.codec.StringEncoder;
import app.codec2.StringUtils;

public class QuotedPrintableCodec implements ByteArrayEncoder, ByteArrayDecoder, StringEncoder, StringDecoder {
   private final Charset charset;
   /**
    * Holds bytes 33–60 and 62–126 plus tab (9) and space (32), set in the static block; 61, the
    * escape byte, is left out, so the default set always escapes a literal '='.
    */
   private static final BitSet PRINTABLE_CHARS = new BitSet(256);
   private static final byte ESCAPE_CHAR = 61;
   /**
    * Read only by encode; the static encoder takes the flag as an argument instead.
    */
   private final boolean softLineBreaks;

   public QuotedPrintableCodec() {
      this(Charsets.DEFAULT_CHARSET, false);
   }

   public QuotedPrintableCodec(Charset charset, boolean softLineBreaks) {
      this.charset = charset;
      this.softLineBreaks = softLineBreaks;
   }

   @Override
   public byte[] decode(byte[] bytes) throws DecoderException {
      return decodeQuotedPrintable(bytes);
   }

   public static final byte[] decodeQuotedPrintable(byte[] bytes) throws DecoderException {
      if (bytes == null) {
         return null;
      } else {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         int i = 0;

         while(i < bytes.length) {
            byte b = bytes[i];
            if (b == ESCAPE_CHAR) {
               try {
                  // A read past the end here or at the second digit throws, so a trailing "=" or
                  // "=4" becomes a DecoderException.
                  ++i;
                  byte next = bytes[i];
                  // "=\r" marks a soft line break and is dropped
                  if (next != 13) {
                     int u = HexUtils.hexValue(next);
                     ++i;
                     // Adds the high digit shifted left four bits to the low digit; digits worth 4
                     // and 1 give (4 << 4) + 1 = 65.
                     buffer.write((char)((u << 4) + HexUtils.hexValue(bytes[i])));
                  }
               } catch (ArrayIndexOutOfBoundsException e) {
                  throw new DecoderException("Invalid quoted-printable encoding", e);
               }
            } else if (b != 13 && b != 10) {
               // Raw CR and LF bytes are dropped, which also discards the LF that follows a soft
               // break's "=\r".
               buffer.write(b);
            }

            ++i;
         }

         return buffer.toByteArray();
      }
   }

   @Override
   public byte[] encode(byte[] bytes) {
      return encodeQuotedPrintable(PRINTABLE_CHARS, bytes, this.softLineBreaks);
   }

   @Override
   public String decodeString(String string) throws DecoderException {
      return this.decodeString(string, this.getCharset());
   }

   public String decodeString(String string, Charset charset) throws DecoderException {
      // The string is always turned into UTF-8 bytes before decoding; the charset only decides how
      // the decoded bytes become a String.
      return string == null ? null : new String(this.decode(StringUtils.getBytesUtf8(string)), charset);
   }

   public Charset getCharset() {
      return this.charset;
   }

   /**
    * Returns the number of output bytes written, 1 or 3, which the soft-break path adds to its
    * line count.
    */
   private static int encodeByte(int b, boolean encode, ByteArrayOutputStream buffer) {
      if (encode) {
         return encodeQuotedByte(b, buffer);
      }
      buffer.write(b);
      return 1;
   }

   private static final int encodeQuotedByte(int b, ByteArrayOutputStream buffer) {
      buffer.write(ESCAPE_CHAR);
      // Example: byte 195 has high nibble 12 and low nibble 3, so it is written as '=' followed by
      // the hex digits for 12 and 3.
      char hex1 = HexUtils.hexDigit(b >> 4);
      char hex2 = HexUtils.hexDigit(b);
      buffer.write(hex1);
      buffer.write(hex2);
      return 3;
   }

   /**
    * A null printable set falls back to PRINTABLE_CHARS. With soft breaks, the tail handling reads
    * index bytes.length - 3 only when there are at least three bytes.
    */
   public static final byte[] encodeQuotedPrintable(BitSet printable, byte[] bytes, boolean softLineBreaks) {
      if (bytes == null) {
         return null;
      } else {
         if (printable == null) {
            printable = PRINTABLE_CHARS;
         }

         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         if (softLineBreaks) {
            // Output count for the current line plus one; it is reset to 1 after every soft break.
            int bytesWritten = 1;

            // all but the last three bytes, with a soft line break once a line is full
            for(int i = 0; i < bytes.length - 3; ++i) {
               // Example: with plain printable input, 72 bytes raise the count to 73, so the 73rd
               // byte takes the else branch and is followed by "=\r\n".
               int b = unsignedByteAt(i, bytes);
               if (bytesWritten < 73) {
                  boolean encode = !printable.get(b);
                  bytesWritten += encodeByte(b, encode, buffer);
               } else {
                  // Whitespace is escaped here because this byte ends the line just before the
                  // soft break; the count is not raised since it is reset below.
                  boolean encode = !printable.get(b) || isWhitespace(b);
                  encodeByte(b, encode, buffer);
                  buffer.write(ESCAPE_CHAR);
                  buffer.write(13);
                  buffer.write(10);
                  bytesWritten = 1;
               }
            }

            if (bytes.length >= 3) {
               int b = unsignedByteAt(bytes.length - 3, bytes);
               // Since && binds tighter than ||, whitespace is escaped only when the line count is
               // already above 68; any unprintable byte is always escaped.
               boolean encode = !printable.get(b) || isWhitespace(b) && bytesWritten > 68;
               bytesWritten += encodeByte(b, encode, buffer);
               // Adds a soft break when this byte pushed the count past 71.
               if (bytesWritten > 71) {
                  buffer.write(ESCAPE_CHAR);
                  buffer.write(13);
                  buffer.write(10);
               }
            }

            // Handles the last two bytes, or fewer for short input; for length 1 or 2 the loop
            // starts at 0 and the block above is skipped.
            for(int i = Math.max(0, bytes.length - 2); i < bytes.length; ++i) {
               int last = unsignedByteAt(i, bytes);
               // Whitespace is escaped only at the final index, because i > length - 2 means i ==
               // length - 1. Example: "ab " gives "ab=" followed by the hex digits of 32.
               boolean encode = !printable.get(last) || i > bytes.length - 2 && isWhitespace(last);
               encodeByte(last, encode, buffer);
            }
         } else {
            // Without soft breaks, each unprintable byte is escaped in one run and no line breaks
            // are added; tab and space pass through unchanged.
            int length = bytes.length;

            for(int i = 0; i < length; ++i) {
               int b = bytes[i];
               // Maps negative signed bytes to 128–255 so they can index the bit set; -1 becomes
               // 255, as in unsignedByteAt.
               if (b < 0) {
                  b += 256;
               }

               if (printable.get(b)) {
                  buffer.write(b);
               } else {
                  encodeQuotedByte(b, buffer);
               }
            }
         }

         return buffer.toByteArray();
      }
   }

   private static int unsignedByteAt(int index, byte[] bytes) {
      int b = bytes[index];
      return b < 0 ? b + 256 : b;
   }

   private static boolean isWhitespace(int value) {
      return value == 32 || value == 9;
   }

   static {
      for(int i = 33; i <= 60; ++i) {
         PRINTABLE_CHARS.set(i);
      }

      for(int i = 62; i <= 126; ++i) {
         PRINTABLE_CHARS.set(i);
      }

      PRINTABLE_CHARS.set(9);
      PRINTABLE_CHARS.set(32);
   }
}
