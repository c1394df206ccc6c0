package com.melnelor.bdf.base.common.helper;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the framework's encryption helper. Digests are Base64 text, the form an LDAP
 * {MD5}/{SHA} password value takes; encrypt/decrypt use AES with a key derived from the given
 * text (its MD5 digest), the cipher text being Base64.
 */
public class EncryptHelper {

    public static String md5(String value) {
        return Base64.getEncoder().encodeToString(digest("MD5", value));
    }

    public static String sha(String value) {
        return Base64.getEncoder().encodeToString(digest("SHA-1", value));
    }

    public static String encrypt(String value, String key) {
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String value, String key) {
        return new String(aes(Cipher.DECRYPT_MODE, key, Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
    }

    private static byte[] digest(String algorithm, String value) {
        try {
            return MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, String key, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(digest("MD5", key), "AES"));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
