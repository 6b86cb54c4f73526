/*
 * Stand-in for Google Play licensing's AESObfuscator (LVL), which no registry serves. It does the
 * real work: values are AES-encrypted with a key derived (PBKDF2) from the salt, the application
 * id and the device id, so a stored value is only readable on the same app and device, and only
 * with the same key string it was obfuscated with.
 */
package com.google.android.vending.licensing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator
{
    private static final String HEADER = "AESObfuscator|";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final byte[] IV = new byte[16];

    private final SecretKey secretKey;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId)
    {
        try
        {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt,
                                             1024, 256);
            secretKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String obfuscate(String original, String key)
    {
        if (original == null)
        {
            return null;
        }
        try
        {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(IV));
            byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.encodeToString(cipher.doFinal(plain), Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException
    {
        if (obfuscated == null)
        {
            return null;
        }
        String plain;
        try
        {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(IV));
            plain = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)),
                               StandardCharsets.UTF_8);
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            throw new ValidationException(e.getMessage());
        }
        String prefix = HEADER + key;
        if (!plain.startsWith(prefix))
        {
            throw new ValidationException("Header not found (invalid data or key)");
        }
        return plain.substring(prefix.length());
    }
}
