package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Base of the block ciphers and their modes. Callers initialize a cipher
 * under several names; each subclass overrides one key-only init and one
 * key-and-spec init, and each set of names calls round in a ring so that
 * every name reaches the one that the object overrides.
 */
abstract class SymmetricCipher {

    abstract int getBlockSize();

    abstract byte[] getIV();

    abstract void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
        throws IllegalBlockSizeException;

    void init(Key key) throws InvalidKeyException {
        initKey(key);
    }

    void initKey(Key key) throws InvalidKeyException {
        initRandomIV(key);
    }

    void initRandomIV(Key key) throws InvalidKeyException {
        init(key);
    }

    void init(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        initWithSpec(key, spec);
    }

    void initWithSpec(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        initKeyAndParams(key, spec);
    }

    void initKeyAndParams(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        init(key, spec);
    }
}
