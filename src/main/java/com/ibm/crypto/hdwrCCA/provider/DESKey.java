/*
 * Holds a clear single-length DES key, taking the first 8 bytes of the given array.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

/**
 * A clear single-length DES key.
 */
final class DESKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    DESKey(byte[] key) throws InvalidKeyException {
        // DESKeySpec throws InvalidKeyException when fewer than 8 bytes are given, and getKey
        // returns just the first 8.
        this.key = new DESKeySpec(key).getKey();
    }

    @Override
    public String getAlgorithm() {
        return "DES";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }
}
