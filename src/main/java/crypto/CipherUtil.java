/*
 * Implements password-based AES in CBC mode with PKCS5 padding. PBKDF2WithHmacSHA1 with 1000
 * iterations turns a password and a 16-byte salt into a 128-bit key, and every encrypting cipher
 * gets a fresh random 16-byte IV. newKeyWithSalt and deriveKey use the same derivation, so a
 * stored salt plus the right password rebuilds the same key. The string helpers put the IV in
 * front of the cipher text and Base64-encode the whole with NO_PADDING and NO_WRAP, and
 * decryptString splits that layout back apart.
 */
package crypto;

import android.util.Base64;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherUtil {
    public static String decryptString(Key key, String encoded) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] decoded = Base64.decode(encoded, Base64.NO_PADDING|Base64.NO_WRAP);
        // The first 16 bytes hold the IV, the rest is the cipher text
        byte[] ivPart = new byte[16];
        // Input that decodes to fewer than 16 bytes makes this length negative and throws
        // NegativeArraySizeException.
        byte[] contentBytes = new byte[decoded.length - ivPart.length];
        System.arraycopy(decoded, 0, ivPart, 0, ivPart.length);
        System.arraycopy(decoded, ivPart.length, contentBytes, 0, contentBytes.length);

        Cipher cipher = createDecryptCipher(key, ivPart);
        // With a wrong key or damaged data, doFinal typically throws BadPaddingException.
        return new String(cipher.doFinal(contentBytes), "UTF-8");
    }

    public static String encryptString(Key key, String plainText) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] bytes = plainText.getBytes("UTF-8");
        Pair cipherAndIv = createEncryptCipher(key);
        byte[] encrypted = ((Cipher) cipherAndIv.first).doFinal(bytes);
        // The layout is IV then cipher text. For example, "abc" is 3 bytes, padded to one 16-byte
        // block, so the result is 32 bytes and encodes to 43 Base64 characters without padding.
        byte[] result = new byte[(((byte[]) cipherAndIv.second).length + encrypted.length)];
        System.arraycopy((byte[]) cipherAndIv.second, 0, result, 0, ((byte[]) cipherAndIv.second).length);
        System.arraycopy(encrypted, 0, result, ((byte[]) cipherAndIv.second).length, encrypted.length);
        return Base64.encodeToString(result, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static Pair newKeyWithSalt(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] salt = new SecureRandom().generateSeed(16);
        // The 128 in PBEKeySpec is the key length in bits, giving a 16-byte AES-128 key; the salt
        // is returned alongside so it can be stored for deriveKey.
        return new Pair(new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 128)).getEncoded(), "AES"), salt);
    }

    public static Key deriveKey(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1000, 128)).getEncoded(), "AES");
    }

    public static Cipher createDecryptCipher(Key key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher;
    }

    public static Pair createEncryptCipher(Key key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // A new IV on each call means encrypting the same text twice gives different output.
        byte[] iv = new SecureRandom().generateSeed(16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return new Pair(cipher, iv);
    }
}
