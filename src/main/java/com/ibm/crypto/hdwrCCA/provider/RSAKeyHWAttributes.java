package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

/**
 * The hardware attributes of an RSA key: its type and its usage.
 */
public final class RSAKeyHWAttributes implements Serializable {

    private static final long serialVersionUID = 1L;

    final byte type;
    final byte usage;

    RSAKeyHWAttributes(byte type, byte usage) {
        this.type = type;
        this.usage = usage;
    }
}
