package com.ibm.crypto.hdwrCCA.provider;

import java.security.PrivateKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;

/**
 * A DSA private key that stays in the hardware, known by its key token.
 */
public final class DSAPrivateHWKey implements PrivateKey, DSAKey {

    private static final long serialVersionUID = 1L;

    private final byte[] token;
    private final DSAParams params;

    DSAPrivateHWKey(byte[] token, DSAParams params) {
        this.token = token.clone();
        this.params = params;
    }

    public byte[] getToken() {
        return token.clone();
    }

    @Override
    public DSAParams getParams() {
        return params;
    }

    @Override
    public String getAlgorithm() {
        return "DSA";
    }

    // The key never leaves the hardware, so it has no encoding.
    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
