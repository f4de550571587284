/*
 * Holds a password for a password-based key as a private char array.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.KeySpec;

/**
 * A password for a password-based key.
 */
public class PKCS5KeySpec implements KeySpec {

    private final char[] password;

    public PKCS5KeySpec(char[] password) {
        // Copies on entry and on exit keep the stored password separate from callers' arrays.
        this.password = password.clone();
    }

    public char[] getPassword() {
        return password.clone();
    }
}
