package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

/**
 * An RSA private key in the hardware, given by its key token and type.
 */
public class RSAPrivateHWKeySpec implements KeySpec {

    private final byte[] token;
    private final byte type;

    public RSAPrivateHWKeySpec(byte[] token, byte type) {
        this.token = token.clone();
        this.type = type;
    }
}
