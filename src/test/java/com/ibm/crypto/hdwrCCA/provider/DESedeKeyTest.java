/*
 * Checks that DESedeKey widens a 16-byte two-key value to 24 bytes with parity set, and that
 * equality and hashing follow the key bytes.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class DESedeKeyTest {

    private static final byte[] TWO_KEYS = {
        0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, (byte) 0x88, (byte) 0x99, (byte) 0xaa, (byte) 0xbb,
        (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff};

    @Test
    public void extendsATwoKeyKeyWithParitySet() throws Exception {
        byte[] encoded = new DESedeKey(TWO_KEYS.clone()).getEncoded();
        assertEquals(24, encoded.length);
        // The third 8-byte key repeats the first, giving K1, K2, K1.
        assertArrayEquals(Arrays.copyOfRange(encoded, 0, 8), Arrays.copyOfRange(encoded, 16, 24));
        assertTrue(DESedeKeySpec.isParityAdjusted(encoded, 0));
        for (int i = 0; i < 16; i++) {
            // The mask 0xfe drops the low bit, which is the DES parity bit, so only parity may
            // differ from the input.
            assertEquals(TWO_KEYS[i] & 0xfe, encoded[i] & 0xfe);
        }
    }

    @Test
    public void equalKeysAreEqualAndHashAlike() throws Exception {
        DESedeKey key = new DESedeKey(TWO_KEYS.clone());
        DESedeKey same = new DESedeKey(TWO_KEYS.clone());
        byte[] otherBytes = TWO_KEYS.clone();
        // 0x10 flips a data bit rather than the parity bit, turning byte 9 from 0x99 into 0x89, so
        // the keys still differ after parity is set.
        otherBytes[9] ^= 0x10;
        assertEquals(key, same);
        assertEquals(key.hashCode(), same.hashCode());
        assertNotEquals(key, new DESedeKey(otherBytes));
    }
}
