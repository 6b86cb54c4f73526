/*
 * Computes an MD5 digest of everything written through it and counts the bytes. Both write
 * overloads forward to DigestOutputStream, which updates the digest and passes the data on, and
 * then add to the counter.
 */
package app.digest;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5OutputStream extends DigestOutputStream {
    private long bytesWritten = 0;

    public Md5OutputStream(OutputStream out) throws NoSuchAlgorithmException {
        super(out, MessageDigest.getInstance("MD5"));
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        super.write(bytes, offset, length);
        // The count grows only after the write returns, so a failed write is not counted.
        bytesWritten += length;
    }

    @Override
    public void write(int oneByte) throws IOException {
        super.write(oneByte);
        bytesWritten++;
    }

    public String getHexDigest() {
        // MessageDigest.digest() resets the digest, so a second call describes empty input.
        // Leading zeros are dropped from the hex.
        return new BigInteger(1, getMessageDigest().digest()).toString(16);
    }

    public long getBytesWritten() {
        return bytesWritten;
    }
}
