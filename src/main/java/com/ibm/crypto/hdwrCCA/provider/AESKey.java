/*
 * Holds a clear AES key after checking its length, and copies the bytes both on the way in and on
 * the way out.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A clear AES key of 16, 24 or 32 bytes.
 */
final class AESKey implements SecretKey {

    private static final long serialVersionUID = 1L;

    private final byte[] key;

    AESKey(byte[] key) throws InvalidKeyException {
        // A null array, or 20 bytes, is refused here.
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new InvalidKeyException("An AES key is 16, 24 or 32 bytes long");
        }
        // The copy keeps later changes to the caller's array out of the key.
        this.key = key.clone();
    }

    @Override
    public String getAlgorithm() {
        return "AES";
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
