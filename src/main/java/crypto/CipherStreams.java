/*
 * Wraps a raw stream so that it is read or written encrypted with AES under a password, using
 * CipherUtil for key derivation and cipher setup. The stream layout is a 16-byte salt, then a
 * 16-byte IV, then the cipher text. openEncryptingStream writes that header before returning its
 * wrapper, and openDecryptingStream reads it back first. If setup throws, the given stream is
 * passed to IoUtils.closeQuietly and the exception is rethrown.
 */
package crypto;

import android.util.Pair;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

import app.io.IoUtils;

public abstract class CipherStreams {
    public static CipherInputStream openDecryptingStream(String password, InputStream stream) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        try {
            // The stream starts with the 16 byte salt followed by the 16 byte IV
            DataInputStream header = new DataInputStream(stream);
            byte[] salt = new byte[16];
            // readFully throws EOFException if the stream ends before 16 bytes have arrived.
            header.readFully(salt);
            byte[] iv = new byte[16];
            header.readFully(iv);
            Key key = CipherUtil.deriveKey(password, salt);
            Cipher cipher = CipherUtil.createDecryptCipher(key, iv);
            // DataInputStream reads straight from the stream without buffering, so the stream now
            // sits just past the 32 header bytes and the cipher sees only cipher text.
            return new CipherInputStream(stream, cipher);
        } catch (Exception e) {
            IoUtils.closeQuietly(stream);
            throw e;
        }
    }

    public static CipherOutputStream openEncryptingStream(String password, OutputStream stream) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        try {
            Pair keyAndSalt = CipherUtil.newKeyWithSalt(password);
            Pair cipherAndIv = CipherUtil.createEncryptCipher((Key) keyAndSalt.first);
            // Salt goes before IV, the order openDecryptingStream reads them back.
            stream.write((byte[]) keyAndSalt.second);
            stream.write((byte[]) cipherAndIv.second);
            return new CipherOutputStream(stream, (Cipher) cipherAndIv.first);
        } catch (Exception e) {
            IoUtils.closeQuietly(stream);
            throw e;
        }
    }
}
