/*
 * Fills nine static BigIntegers at class load with p, q and g for 512, 768 and 1024 bits. Each set
 * is read from the public key of a throwaway key pair made by the SUN provider. This makes class
 * initialization run three key generations. A failure surfaces as a ProviderException thrown from
 * the static initializer, so the class fails to load.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.ProviderException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;

/**
 * The JDK's own precomputed DSA parameters for 512, 768 and 1024 bits.
 */
final class DSAParameterGenerator {

    static final BigInteger p512, q512, g512;
    static final BigInteger p768, q768, g768;
    static final BigInteger p1024, q1024, g1024;

    static {
        DSAParams params = precomputed(512);
        p512 = params.getP();
        q512 = params.getQ();
        g512 = params.getG();
        params = precomputed(768);
        p768 = params.getP();
        q768 = params.getQ();
        g768 = params.getG();
        params = precomputed(1024);
        p1024 = params.getP();
        q1024 = params.getQ();
        g1024 = params.getG();
    }

    private DSAParameterGenerator() {
    }

    // The JDK's generator uses its precomputed parameters for these sizes.
    private static DSAParams precomputed(int bits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", "SUN");
            generator.initialize(bits);
            return ((DSAKey) generator.generateKeyPair().getPublic()).getParams();
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }
}
