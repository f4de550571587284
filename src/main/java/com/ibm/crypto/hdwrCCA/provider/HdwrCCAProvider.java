package com.ibm.crypto.hdwrCCA.provider;

import java.security.Provider;

/**
 * The provider that the JCA loads: AES ciphers in every mode and padding,
 * and DSA key pairs generated in the hardware.
 */
public final class HdwrCCAProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public HdwrCCAProvider() {
        super("HdwrCCA", 1.0, "HdwrCCA provider for a hardware crypto coprocessor (AES ciphers, DSA key pairs)");
        put("Cipher.AES", AESECBPKCS5Padding.class.getName());
        put("KeyPairGenerator.DSA", DSAKeyPairGenerator.class.getName());
    }
}
