/*
 * Stand-in for the crypto coprocessor and ICSF, which the provider reaches
 * through native calls. Its answers come from system properties:
 *   hdwrCCA.rsa4096    true when 4096-bit RSA keys are supported (default false)
 *   hdwrCCA.icsfLevel  the ICSF level reported (default "1")
 *   hdwrCCA.ckds       the CKDS folder, one file per record label (default "ckds")
 * AES blocks are handed on to the JDK's AES and DSA key pairs are made by the
 * JDK's DSA generator. Private keys stay in here; callers get a key token,
 * opaque bytes that name the key (the label when one is given).
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class CryptoHardware {

    private static final Map<String, Object> KEYS = new ConcurrentHashMap<String, Object>();
    private static final SecureRandom TOKENS = new SecureRandom();

    private CryptoHardware() {
    }

    static boolean getIs4096RNGLSupported() {
        return Boolean.getBoolean("hdwrCCA.rsa4096");
    }

    static String getICSFlevel() {
        return System.getProperty("hdwrCCA.icsfLevel", "1");
    }

    // Enciphers or deciphers the 16-byte block at inOfs under a clear AES key.
    static void aesBlock(boolean encrypt, byte[] key, byte[] in, int inOfs, byte[] out, int outOfs) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding", "SunJCE");
            aes.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            aes.doFinal(in, inOfs, 16, out, outOfs);
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    // Generates a DSA key pair over the given parameters and returns its token.
    static byte[] generateDSAKeyPair(DSAParameterSpec params, SecureRandom random, byte[] label) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "SUN");
            generator.initialize(params, random);
            return store(generator.generateKeyPair(), label);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidParameterException(e.getMessage());
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    static BigInteger getDSAPublicValue(byte[] token) {
        Object key = KEYS.get(name(token));
        if (!(key instanceof KeyPair)) {
            throw new ProviderException("No DSA key for this token");
        }
        return ((DSAPublicKey) ((KeyPair) key).getPublic()).getY();
    }

    // Imports a clear RSA private key and returns its token.
    static byte[] importRSAPrivateKey(PrivateKey key, byte[] label) {
        return store(key, label);
    }

    static void deleteCKDSRecord(byte[] label) throws InvalidKeyException {
        File record = new File(System.getProperty("hdwrCCA.ckds", "ckds"),
                new String(label, StandardCharsets.US_ASCII).trim());
        if (!record.delete()) {
            throw new InvalidKeyException("No CKDS record " + record);
        }
    }

    private static byte[] store(Object key, byte[] label) {
        byte[] token = label != null ? label.clone() : new byte[16];
        if (label == null) {
            TOKENS.nextBytes(token);
        }
        KEYS.put(name(token), key);
        return token;
    }

    private static String name(byte[] token) {
        return Base64.getEncoder().encodeToString(token);
    }
}
