package com.ibm.crypto.hdwrCCA.provider;

import java.security.PrivateKey;

/**
 * An RSA private key that stays in the hardware, known by its key token.
 */
public final class RSAPrivateHWKey implements PrivateKey {

    private static final long serialVersionUID = 1L;

    private final byte[] token;
    private final byte type;
    private final byte usage;
    private final byte[] externalKeyToken;

    RSAPrivateHWKey(byte[] token, byte type, byte usage, byte[] externalKeyToken) {
        this.token = token.clone();
        this.type = type;
        this.usage = usage;
        this.externalKeyToken = externalKeyToken == null ? null : externalKeyToken.clone();
    }

    public byte[] getToken() {
        return token.clone();
    }

    public byte getType() {
        return type;
    }

    public byte getUsage() {
        return usage;
    }

    // The key's token in external form, or null when the hardware gave none.
    public byte[] getExternalKeyToken() {
        return externalKeyToken == null ? null : externalKeyToken.clone();
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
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
