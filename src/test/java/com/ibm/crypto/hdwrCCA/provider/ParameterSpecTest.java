/*
 * Checks which sizes and byte arguments the RSA and DSA hardware parameter specs accept.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.InvalidParameterException;

import org.junit.Test;

public class ParameterSpecTest {

    @Test
    public void rsaKeySizeEndsAt2048Or4096() {
        try {
            // The RSA upper limit follows the property hdwrCCA.rsa4096, so it is set before each
            // group of specs is built, and cleared in finally so other tests see the default.
            System.setProperty("hdwrCCA.rsa4096", "false");
            assertEquals(2048, new RSAKeyParameterSpec(2048, (byte) 0).getKeySize());
            assertThrows(IllegalArgumentException.class, () -> new RSAKeyParameterSpec(2049, (byte) 0));
            System.setProperty("hdwrCCA.rsa4096", "true");
            assertEquals(4096, new RSAKeyParameterSpec(4096, (byte) 1, (byte) 3).getKeySize());
            assertThrows(IllegalArgumentException.class, () -> new RSAKeyParameterSpec(4097, (byte) 1, (byte) 3));
            // 511 is refused even under the higher limit.
            assertThrows(IllegalArgumentException.class, () -> new RSAKeyParameterSpec(511, (byte) 2, (byte) 4, null));
        } finally {
            System.clearProperty("hdwrCCA.rsa4096");
        }
    }

    @Test
    public void rsaKeyTypeUsageAndTokenAreChecked() {
        assertThrows(IllegalArgumentException.class, () -> new RSAKeyParameterSpec(1024, (byte) 3));
        assertThrows(IllegalArgumentException.class, () -> new RSAKeyParameterSpec(1024, (byte) 0, (byte) 5));
        // A 64-byte token is accepted and a 65-byte one refused, so 64 is the largest length tried
        // that passes.
        assertThrows(IllegalArgumentException.class, () -> new RSAKeyParameterSpec(1024, (byte) 0, (byte) 4, new byte[65]));
        assertEquals(64, new RSAKeyParameterSpec(1024, (byte) 0, (byte) 4, new byte[64]).getToken().length);
    }

    @Test
    public void dsaKeySizeExportAndLabelAreChecked() {
        assertEquals(576, new DSAHWKeyParameterSpec(576, (byte) 0).getKeySize());
        // 448 lies below and 1088 above the DSA sizes accepted elsewhere; 520 falls between them
        // yet is refused, as in DSAKeyPairGeneratorTest.
        assertThrows(InvalidParameterException.class, () -> new DSAHWKeyParameterSpec(448, (byte) 0));
        assertThrows(InvalidParameterException.class, () -> new DSAHWKeyParameterSpec(1088, (byte) 0));
        assertThrows(InvalidParameterException.class, () -> new DSAHWKeyParameterSpec(520, (byte) 0, null));
        // InvalidParameterException extends IllegalArgumentException, so the size assertions above
        // are the narrower ones. The calls from here on use 512, the generator's default size, and
        // fail on the byte argument or a 65-byte label.
        assertThrows(IllegalArgumentException.class, () -> new DSAHWKeyParameterSpec(512, (byte) 1));
        assertThrows(IllegalArgumentException.class, () -> new DSAHWKeyParameterSpec(512, (byte) 0, new byte[65]));
        assertThrows(IllegalArgumentException.class, () -> new DSAHWKeyParameterSpec(
            DSAParameterGenerator.p512, DSAParameterGenerator.q512, DSAParameterGenerator.g512, new byte[65]));
    }
}
