/*
 * Computes an MD5 hex digest of a stream while reporting progress. DigestInputStream updates the
 * digest on every read, and hashWithListener drains the stream in 1024-byte chunks, passing each
 * count to a WriteProgress whose total is set first.
 */
package app.digest;

import app.progress.WriteOptions;
import app.progress.WriteProgress;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5InputStream extends DigestInputStream {

	public Md5InputStream(InputStream in) throws NoSuchAlgorithmException {
		super(in, MessageDigest.getInstance("MD5"));
	}

	public String hashWithListener(WriteOptions options, long totalBytes) throws IOException {
		final WriteProgress progress = new WriteProgress(options);
		progress.setTotal(totalBytes);
		final byte[] buffer = new byte[1024];

		int read;
		// The loop ends when read returns -1 at end of stream.
		while ((read = read(buffer)) > 0) {
			progress.advance(read);
		}

		// The positive BigInteger drops leading zeros, so the hex string can be shorter than 32
		// characters.
		return new BigInteger(1, getMessageDigest().digest()).toString(16);
	}
}
