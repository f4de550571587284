/*
 * Checks that PBEKey takes a password from either spec class as its ASCII bytes and refuses
 * characters outside printable ASCII.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

public class PBEKeyTest {

    @Test
    public void encodesThePasswordFromEitherSpec() throws Exception {
        // Space (0x20) and tilde (0x7e) are the two ends of printable ASCII, so the password
        // exercises both limits.
        byte[] expected = "pass word~1".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(expected, new PBEKey(new PBEKeySpec("pass word~1".toCharArray())).getEncoded());
        assertArrayEquals(expected, new PBEKey(new PKCS5KeySpec("pass word~1".toCharArray())).getEncoded());
    }

    @Test
    public void refusesCharactersOutsidePrintableAscii() {
        assertThrows(InvalidKeySpecException.class, () -> new PBEKey(new PBEKeySpec("caf\u00e9".toCharArray())));
        // é (U+00E9) lies beyond ASCII, and tab is a control character below space.
        assertThrows(InvalidKeySpecException.class, () -> new PBEKey(new PKCS5KeySpec("tab\t".toCharArray())));
    }
}
