package net.fortuna.ical4j.model.property

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * @param tmp string to zip
 * @return Compressed, Base64 encoded string, or the input if compression failed
 */
fun compress(tmp: String): String {
    // Because an IOException returns the input unchanged, the result is not always Base64 gzip
    // data that decompress can read.
    val byteArrayOutputStream = ByteArrayOutputStream()
    return try {
        val gzip = GZIPOutputStream(byteArrayOutputStream)
        gzip.write(tmp.toByteArray(Charset.forName("UTF-8")))
        // finish writes the gzip trailer. The bytes must be taken after it, or the stream is
        // truncated.
        gzip.finish()
        gzip.close()
        val compressed = byteArrayOutputStream.toByteArray()
        byteArrayOutputStream.close()
        // Base64.DEFAULT wraps lines, and decompress decodes with the same flag.
        Base64.encodeToString(compressed, Base64.DEFAULT)
    } catch (e: IOException) {
        tmp
    }
}

/**
 * Unzips a Base64 encoded, zipped String.
 * @param tmp zipped String
 * @return unzipped string
 */
@Throws(IOException::class)
fun decompress(tmp: String): String {
    // Invalid Base64 makes Base64.decode throw IllegalArgumentException. Input that is not gzip
    // makes the GZIPInputStream constructor throw IOException.
    val byteArrayInputStream = ByteArrayInputStream(Base64.decode(tmp, Base64.DEFAULT))
    val gzip = GZIPInputStream(byteArrayInputStream)
    val buffer = ByteArray(128)
    val byteArrayOutputStream = ByteArrayOutputStream()
    var n: Int
    // read returns -1 at end of stream, and it may fill fewer than 128 bytes, so only n bytes are
    // copied.
    try {
        while (gzip.read(buffer).also { n = it } >= 0) {
            byteArrayOutputStream.write(buffer, 0, n)
        }
    } finally {
        gzip.close()
    }
    val decompressed = byteArrayOutputStream.toByteArray()
    // Decoded as UTF-8 to match the encoding used by compress.
    val str = String(decompressed, Charset.forName("UTF-8"))
    byteArrayInputStream.close()
    gzip.close()
    byteArrayOutputStream.close()
    return str
}

/**
 * Method is an equivalent of above String.compress() for `ByteArray`.
 * @param tmp byteArray to zip
 * @return compressed byte array, or the input if compression failed
 */
fun compress(tmp: ByteArray): ByteArray {
    val byteArrayOutputStream = ByteArrayOutputStream()
    // Starts as the input, so any IOException returns tmp unchanged.
    var compressed = tmp

    try {
        val gzip = GZIPOutputStream(byteArrayOutputStream)
        gzip.write(tmp)
        gzip.finish()
        gzip.close()
        compressed = byteArrayOutputStream.toByteArray()

        byteArrayOutputStream.close()
    } catch (ignored: IOException) {
    }

    return compressed
}

/**
 * Unzips the byte array.
 * @param tmp zipped byte array
 * @return unzipped bytearray
 */
@Throws(IOException::class)
fun decompress(tmp: ByteArray): ByteArray {
    val byteArrayInputStream = ByteArrayInputStream(tmp)
    val gzip = GZIPInputStream(byteArrayInputStream)
    val buffer = ByteArray(128)
    val byteArrayOutputStream = ByteArrayOutputStream()

    var n: Int
    try {
        while (gzip.read(buffer).also { n = it } >= 0) {
            byteArrayOutputStream.write(buffer, 0, n)
        }
    } finally {
        gzip.close()
    }
    val decompressed = byteArrayOutputStream.toByteArray()
    byteArrayInputStream.close()
    gzip.close()
    byteArrayOutputStream.close()
    return decompressed
}
