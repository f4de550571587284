/*
 * Holds a three-part DES key specification. The constructors check the raw bytes and a type string
 * against entries of a message table, which the static initializer builds once. They then keep a
 * private copy of the key bytes along with the type. Depending on the type, the copy is either
 * every byte from the offset onward or exactly the first 24, and getKey hands out a further copy.
 * A static helper checks DES parity on three consecutive 8-byte subkeys by delegating to
 * DESKeySpec.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESKeySpec;

public class DESedeKeySpec implements KeySpec {
    /**
     * 24 bytes is three 8-byte DES keys. It is the minimum length for the fixed-length type and
     * the span that isParityAdjusted checks.
     */
    public static final int DES_EDE_KEY_LEN = 24;
    /**
     * Always a fresh array filled by System.arraycopy, never the caller's array, so later changes
     * to the input do not reach this spec.
     */
    private byte[] key;
    private String type;

    public DESedeKeySpec(byte[] key) throws InvalidKeyException {
        // Uses offset 0 and table entry 0 as the type, so it succeeds only if that entry equals
        // one of the three accepted entries.
        this(key, 0, stringTable[0]);
    }

    public DESedeKeySpec(byte[] key, String type) throws InvalidKeyException {
        this(key, 0, type);
    }

    public DESedeKeySpec(byte[] key, int offset) throws InvalidKeyException {
        // Same as the offset-0 form but with table entry 1 as the type, which must likewise be one
        // of the accepted entries.
        this(key, offset, stringTable[1]);
    }

    public DESedeKeySpec(byte[] key, int offset, String type) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(stringTable[9]);
        }
        if (key.length == 0) {
            throw new InvalidKeyException(stringTable[4]);
        }
        // The type is checked before any bytes are copied. A null type fails all three equals
        // calls and is rejected with the entry-7 message.
        if (stringTable[8].equals(type) || stringTable[3].equals(type) || stringTable[5].equals(type)) {
            this.type = type;
        } else {
            throw new InvalidKeyException(stringTable[7]);
        }
        // Any accepted type other than entry 6 keeps every byte from offset to the end: with 30
        // bytes and offset 4, the copy is 26 bytes. An offset past the end makes the size
        // negative, and array creation throws NegativeArraySizeException.
        if (!stringTable[6].equals(this.type)) {
            this.key = new byte[key.length - offset];
            System.arraycopy(key, offset, this.key, 0, key.length - offset);
            return;
        }
        // The entry-6 type needs at least 24 bytes past offset and keeps exactly 24. A 32-byte
        // array with offset 8 yields bytes 8 to 31, while offset 10 leaves only 22 bytes and falls
        // through to the throw.
        if (key.length - offset >= DES_EDE_KEY_LEN) {
            this.key = new byte[DES_EDE_KEY_LEN];
            System.arraycopy(key, offset, this.key, 0, DES_EDE_KEY_LEN);
            return;
        }
        throw new InvalidKeyException(stringTable[2]);
    }

    public byte[] getKey() {
        // Returns a clone so callers cannot alter the stored key through the returned array.
        return this.key.clone();
    }

    public String getType() {
        return this.type;
    }

    public static boolean isParityAdjusted(byte[] key, int offset) throws InvalidKeyException {
        // Example: a 30-byte array passes with offset 6 (24 bytes remain) and fails with offset 7
        // (23 remain).
        if (key.length - offset < DES_EDE_KEY_LEN) {
            throw new InvalidKeyException(stringTable[10]);
        }
        // The three calls start at offset, offset+8 and offset+16, so together they cover bytes
        // offset to offset+23. The && chain stops at the first subkey whose parity is not
        // adjusted.
        return DESKeySpec.isParityAdjusted(key, offset) && DESKeySpec.isParityAdjusted(key, offset + 8) && DESKeySpec.isParityAdjusted(key, offset + 16);
    }

    private static final String[] stringTable;

    // Decodes the XOR-masked message strings into the table.
    static {
        String[] table = new String[11];
        String[] target = table;
        int index = 0;
        String encoded = "";
        // Mode -1 selects the default branch first, which fills slot 0. Each later mode fills the
        // next slot, so slots 0 to 10 fill in order and mode 9 leaves the loop.
        int mode = -1;
        decode:
        while (true) {
            int currentMode = mode;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int end = length;
            char[] buffer = chars;
            int phase;
            // A one-character string goes straight to unmasking. Longer strings start at the end
            // check, which sends them back to phase 0 one character at a time.
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int slot = pos;
                    while (true) {
                        char c = work[slot];
                        int mask;
                        // The mask cycles with period 5 over the character's position. For
                        // example, position 7 gives 7 % 5 = 2 and uses 21.
                        switch (pos % 5) {
                            case 0:
                                mask = 29;
                                break;
                            case 1:
                                mask = 64;
                                break;
                            case 2:
                                mask = 21;
                                break;
                            case 3:
                                mask = 81;
                                break;
                            default:
                                mask = 99;
                                break;
                        }
                        work[slot] = (char) (c ^ mask);
                        pos++;
                        // Unmasking one character then stops, since end is nonzero whenever phase
                        // 0 runs on a non-empty buffer.
                        if (end != 0) {
                            break;
                        }
                        work = buffer;
                        slot = end;
                    }
                    phase = 1;
                    continue;
                }
                // Once pos reaches end, the whole buffer has been unmasked and is stored in the
                // current slot.
                if (end <= pos) {
                    // Interning makes equal table strings share one instance, though the
                    // constructors still compare types with equals.
                    String decoded = new String(buffer).intern();
                    switch (currentMode) {
                        case 0:
                            target[index] = decoded;
                            target = table;
                            index = 2;
                            encoded = "";
                            mode = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = table;
                            index = 3;
                            encoded = "";
                            mode = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = table;
                            index = 4;
                            encoded = "";
                            mode = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = table;
                            index = 5;
                            encoded = "";
                            mode = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = table;
                            index = 6;
                            encoded = "";
                            mode = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            target = table;
                            index = 7;
                            encoded = "";
                            mode = 6;
                            continue decode;
                        case 6:
                            target[index] = decoded;
                            target = table;
                            index = 8;
                            encoded = "";
                            mode = 7;
                            continue decode;
                        case 7:
                            target[index] = decoded;
                            target = table;
                            index = 9;
                            encoded = "";
                            mode = 8;
                            continue decode;
                        case 8:
                            target[index] = decoded;
                            target = table;
                            index = 10;
                            encoded = "";
                            mode = 9;
                            continue decode;
                        case 9:
                            target[index] = decoded;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = table;
                            index = 1;
                            encoded = "";
                            mode = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
        // Published only after all 11 slots are filled, so every constructor sees a complete
        // table.
        stringTable = table;
    }
}
