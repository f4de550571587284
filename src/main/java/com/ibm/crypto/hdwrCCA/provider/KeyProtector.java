package com.ibm.crypto.hdwrCCA.provider;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seals key material under a password for a key-store entry.
 */
final class KeyProtector {

    private final char[] password;

    KeyProtector(char[] password) {
        this.password = password.clone();
    }

    // Returns a salt, an IV and the key material enciphered with AES under a
    // key derived from the password and the salt.
    byte[] protect(byte[] key) throws GeneralSecurityException {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(salt);
        random.nextBytes(iv);
        PBEKeySpec spec = new PBEKeySpec(password, salt, 10000, 256);
        byte[] derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256", "SunJCE").generateSecret(spec).getEncoded();
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derived, "AES"), new IvParameterSpec(iv));
        byte[] enciphered = aes.doFinal(key);
        byte[] sealed = new byte[32 + enciphered.length];
        System.arraycopy(salt, 0, sealed, 0, 16);
        System.arraycopy(iv, 0, sealed, 16, 16);
        System.arraycopy(enciphered, 0, sealed, 32, enciphered.length);
        return sealed;
    }
}
