package com.ibm.crypto.hdwrCCA.provider;

/**
 * DES key utilities.
 */
final class DESKeyGenerator {

    private DESKeyGenerator() {
    }

    // Gives each of the 8 bytes at offset odd parity in its lowest bit.
    static void setParityBit(byte[] key, int offset) {
        for (int i = offset; i < offset + 8; i++) {
            int high = key[i] & 0xfe;
            key[i] = (byte) (high | (~Integer.bitCount(high) & 1));
        }
    }
}
