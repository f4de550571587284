/*
 * Holds a private, checked copy of AES key bytes together with a type string taken from a fixed
 * table of constants. Every constructor ends in the four-argument one, which checks the input in
 * order and throws InvalidKeyException before it copies anything.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class AESKeySpec implements KeySpec
{
    /**
     * An owned copy, never the caller's array; getKey hands out clones of it.
     */
    private byte[] keyBytes;
    private String type;
    private static final String[] constants;
    
    public AESKeySpec(final byte[] key) throws InvalidKeyException {
        // The whole-array forms use the full length from offset 0, and this one takes table entry
        // 0 as its type.
        this(key, 0, key.length, constants[0]);
    }
    
    public AESKeySpec(final byte[] key, final String type) throws InvalidKeyException {
        this(key, 0, key.length, type);
    }
    
    public AESKeySpec(final byte[] key, final int offset, final int len) throws InvalidKeyException {
        // The offset form without a type defaults to table entry 10, not entry 0.
        this(key, offset, len, constants[10]);
    }
    
    public AESKeySpec(final byte[] key, final int offset, final int len, final String type) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(constants[3]);
        }
        if (key.length == 0) {
            throw new InvalidKeyException(constants[2]);
        }
        // Range check, for example: key.length 32, offset 20 and len 16 give 12 < 16, which is
        // rejected.
        if (key.length - offset < len) {
            throw new InvalidKeyException(constants[6]);
        }
        // The type must equal one of three table entries; calling equals on the constant means a
        // null type is rejected here.
        if (!constants[5].equals(type) && !constants[4].equals(type) && !constants[9].equals(type)) {
            throw new InvalidKeyException(constants[7]);
        }
        this.type = type;
        // The length rule applies only to the type in entry 1, where len must be 16, 24 or 32
        // bytes (the AES-128, -192 and -256 sizes); the type field is stored just before this
        // check.
        if (constants[1].equals(type) && len != 16 && len != 24 && len != 32) {
            throw new InvalidKeyException(constants[8]);
        }
        // Copying into a new array means later changes to the caller's array do not affect this
        // spec.
        System.arraycopy(key, offset, this.keyBytes = new byte[len], 0, len);
    }
    
    public byte[] getKey() {
        // Cloning stops callers from changing the stored key through the returned array.
        return this.keyBytes.clone();
    }
    
    public String getType() {
        return this.type;
    }
    
    // Decodes the XOR-masked string table
    static {
        final String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        final String[] decoded = new String[11];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 54;
                        break;
                    case 1:
                        mask = 80;
                        break;
                    case 2:
                        mask = 116;
                        break;
                    case 3:
                        mask = 98;
                        break;
                    default:
                        mask = 32;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        constants = decoded;
    }
}
