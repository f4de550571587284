/*
 * Checks the length, offset and parity rules of DESedeKeySpec and AESKeySpec.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.InvalidKeyException;

import org.junit.Test;

public class KeySpecTest {

    @Test
    public void desEdeKeySpecTakesTwentyFourBytes() throws Exception {
        // 30 bytes from offset 6 leave exactly 24, while offset 7 leaves 23 and is refused.
        assertEquals(24, new DESedeKeySpec(new byte[30], 6).getKey().length);
        assertThrows(InvalidKeyException.class, () -> new DESedeKeySpec(null));
        assertThrows(InvalidKeyException.class, () -> new DESedeKeySpec(new byte[0]));
        assertThrows(InvalidKeyException.class, () -> new DESedeKeySpec(new byte[30], 7));
    }

    @Test
    public void desEdeKeySpecChecksParity() throws Exception {
        byte[] key = new byte[24];
        for (int i = 0; i < key.length; i++) {
            // The first byte is 0, which has even parity, so the array does not start out
            // parity-adjusted.
            key[i] = (byte) (i * 37);
        }
        assertFalse(DESedeKeySpec.isParityAdjusted(key, 0));
        for (int offset = 0; offset < 24; offset += 8) {
            // Each call sets parity over one 8-byte DES key, at offsets 0, 8 and 16.
            DESKeyGenerator.setParityBit(key, offset);
        }
        assertTrue(DESedeKeySpec.isParityAdjusted(key, 0));
        // Offset 1 leaves only 23 bytes.
        assertThrows(InvalidKeyException.class, () -> DESedeKeySpec.isParityAdjusted(key, 1));
    }

    @Test
    public void aesKeySpecTakesSixteenTwentyFourOrThirtyTwoBytes() throws Exception {
        assertEquals(24, new AESKeySpec(new byte[24]).getKey().length);
        assertEquals(32, new AESKeySpec(new byte[40], 8, 32).getKey().length);
        assertThrows(InvalidKeyException.class, () -> new AESKeySpec(null, 0, 16));
        assertThrows(InvalidKeyException.class, () -> new AESKeySpec(new byte[0]));
        assertThrows(InvalidKeyException.class, () -> new AESKeySpec(new byte[20]));
        // From offset 4, a 16-byte array holds only 12 bytes, short of the 16 asked for.
        assertThrows(InvalidKeyException.class, () -> new AESKeySpec(new byte[16], 4, 16));
    }
}
