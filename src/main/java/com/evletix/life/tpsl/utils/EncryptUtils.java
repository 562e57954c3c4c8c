package com.evletix.life.tpsl.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * MD5 digest and AES encryption with Base64 text. The AES key is the given bytes (16, 24 or
 * 32 bytes, e.g. an MD5 digest); each encryption uses a fresh random IV kept in front of the
 * cipher text. Errors give null.
 */
public class EncryptUtils {

    private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private EncryptUtils() {
    }

    public static byte[] encryptMD5(byte[] data) {
        if (data == null) return null;
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * AES-encrypts data with key and returns the Base64 text (as bytes) of IV + cipher text.
     */
    public static byte[] encryptAES2Base64(byte[] data, byte[] key) {
        if (data == null || key == null) return null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encode(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverses encryptAES2Base64.
     */
    public static byte[] decryptBase64AES(byte[] data, byte[] key) {
        if (data == null || key == null) return null;
        try {
            byte[] raw = Base64.decode(data, Base64.NO_WRAP);
            if (raw.length <= IV_LENGTH) return null;
            Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, raw, 0, IV_LENGTH));
            return cipher.doFinal(raw, IV_LENGTH, raw.length - IV_LENGTH);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
