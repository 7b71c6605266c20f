package com.dratetro.app.android.dratetro.base;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys derived from a password: a salt, PBKDF2 (HMAC-SHA1) over the password and salt, split into
 * an AES key for confidentiality and an HMAC-SHA256 key for integrity. The same password and salt
 * always give the same keys.
 */
public final class AesCbcWithIntegrity {

    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int PBKDF2_ITERATIONS = 10000;
    private static final int SALT_LENGTH_BITS = 128;
    private static final int AES_KEY_LENGTH_BITS = 128;
    private static final int HMAC_KEY_LENGTH_BITS = 256;
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    private AesCbcWithIntegrity() {
    }

    /** A new random salt. */
    public static byte[] generateSalt() throws GeneralSecurityException {
        byte[] salt = new byte[SALT_LENGTH_BITS / 8];
        SecureRandom.getInstance("SHA1PRNG").nextBytes(salt);
        return salt;
    }

    /** The salt as Base64 text, the form generateKeyFromPassword takes. */
    public static String saltString(byte[] salt) {
        return Base64.encodeToString(salt, BASE64_FLAGS);
    }

    /** Derives the keys from the password and a Base64 salt (see saltString). */
    public static SecretKeys generateKeyFromPassword(String password, String salt) throws GeneralSecurityException {
        byte[] saltBytes;
        try {
            saltBytes = Base64.decode(salt, BASE64_FLAGS);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Salt is not Base64", e);
        }
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), saltBytes, PBKDF2_ITERATIONS,
                AES_KEY_LENGTH_BITS + HMAC_KEY_LENGTH_BITS);
        byte[] keyBytes;
        try {
            keyBytes = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).getEncoded();
        } finally {
            spec.clearPassword();
        }
        byte[] confidentialityBytes = Arrays.copyOfRange(keyBytes, 0, AES_KEY_LENGTH_BITS / 8);
        byte[] integrityBytes = Arrays.copyOfRange(keyBytes, AES_KEY_LENGTH_BITS / 8, keyBytes.length);
        return new SecretKeys(new SecretKeySpec(confidentialityBytes, "AES"),
                new SecretKeySpec(integrityBytes, "HmacSHA256"));
    }

    /** The keys as text: Base64 AES key, a colon, Base64 HMAC key. */
    public static String keyString(SecretKeys keys) {
        return keys.toString();
    }

    /** The AES key and the HMAC key derived together. */
    public static final class SecretKeys {
        private final SecretKey confidentialityKey;
        private final SecretKey integrityKey;

        public SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }

        @Override
        public String toString() {
            return Base64.encodeToString(confidentialityKey.getEncoded(), BASE64_FLAGS) + ":"
                    + Base64.encodeToString(integrityKey.getEncoded(), BASE64_FLAGS);
        }
    }
}
