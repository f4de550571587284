/*
 * Generates DSA key pairs through the provider at the default size and from explicit parameter
 * specs, checking each public value against its domain parameters and that the private half is a
 * DSAPrivateHWKey, then checks sizes the generator must refuse.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.InvalidParameterException;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;

import org.junit.Test;

public class DSAKeyPairGeneratorTest {

    private static final Provider PROVIDER = new HdwrCCAProvider();

    // Checks that the public value y lies in the subgroup of order q mod p and
    // that the private key stays in the hardware; returns the size of p.
    private static int checkedSize(KeyPair pair) {
        DSAPublicKey publicKey = (DSAPublicKey) pair.getPublic();
        DSAParams params = publicKey.getParams();
        BigInteger y = publicKey.getY();
        // y must lie strictly between 1 and p.
        assertTrue(y.compareTo(BigInteger.ONE) > 0 && y.compareTo(params.getP()) < 0);
        // y^q mod p = 1 holds only when y lies in the subgroup of order q, so a y made over other
        // parameters fails here.
        assertEquals(BigInteger.ONE, y.modPow(params.getQ(), params.getP()));
        assertTrue(pair.getPrivate() instanceof DSAPrivateHWKey);
        return params.getP().bitLength();
    }

    @Test
    public void generatesAKeyPairAtTheDefaultSize() throws Exception {
        assertEquals(512, checkedSize(KeyPairGenerator.getInstance("DSA", PROVIDER).generateKeyPair()));
    }

    @Test
    public void generatesAKeyPairFromAHardwareKeyParameterSpec() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", PROVIDER);
        generator.initialize(new DSAHWKeyParameterSpec(768, (byte) 0));
        assertEquals(768, checkedSize(generator.generateKeyPair()));

        generator.initialize(new DSAHWKeyParameterSpec(DSAParameterGenerator.p1024, DSAParameterGenerator.q1024,
            DSAParameterGenerator.g1024, "DSA.TEST.KEY".getBytes("US-ASCII")));
        KeyPair pair = generator.generateKeyPair();
        assertEquals(1024, checkedSize(pair));
        // Comparing p shows the pair was made over the given parameters rather than fresh ones of
        // the same size.
        assertEquals(DSAParameterGenerator.p1024, ((DSAPublicKey) pair.getPublic()).getParams().getP());
    }

    @Test
    public void refusesKeySizesOutsideTheHardwareRange() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", PROVIDER);
        // 100 lies below 512 and 1088 above 1024.
        assertThrows(InvalidParameterException.class, () -> generator.initialize(100));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(1088));
        // 520 lies between 512 and 1024 yet is refused, so not every size in that range is
        // accepted.
        assertThrows(InvalidParameterException.class, () -> generator.initialize(520));
    }
}
