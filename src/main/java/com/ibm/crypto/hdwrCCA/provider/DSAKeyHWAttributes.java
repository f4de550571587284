package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;

/**
 * The hardware attributes of a DSA key: whether it may be exported, and its usage.
 */
public final class DSAKeyHWAttributes implements Serializable {

    private static final long serialVersionUID = 1L;

    final byte export;
    final byte usage;

    DSAKeyHWAttributes(byte export, byte usage) {
        this.export = export;
        this.usage = usage;
    }
}
