/*
 * Implements the DES block transform on single 8-byte blocks using lookup tables. At class load, a
 * static initializer decodes the trace and message strings. It then unpacks bit-packed data into
 * two 256-entry round tables and a 512-entry key-schedule table, which all instances share. The
 * required call order is init, then initRoundKeys, then encrypt or decrypt. init checks and copies
 * an 8-byte key. initRoundKeys expands it into 32 round-key words, and the order of those words
 * fixes the direction. encrypt and decrypt check the length and pass one block to cryptBlocks.
 * Tracing goes through a static Debug instance and is skipped whenever that instance is null.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

class DESCipher extends SymmetricCipher implements DESConstants {
    
    /**
     * Holds two words per round, so 32 for an 8-byte key. It stays null until initRoundKeys runs,
     * and cryptBlocks reads it without a null check.
     */
    protected int[] roundKeys = null;
    /**
     * This instance's own copy of the 8 encoded key bytes, taken by init; expandKey reads it.
     */
    byte[] keyBytes = null;
    /**
     * Set by initRoundKeys, encrypt and decrypt; cryptBlocks receives its negation but only uses
     * it in the trace.
     */
    protected boolean decrypting = false;
    
    /**
     * Trace method names and exception texts, looked up by position; filled at class load before
     * any traced method can run.
     */
    private static final String[] strings;
    
    static {
        String[] xorEncodedStrings = {
/* 0*/            
            "",
/* 1*/            
                        "",
/* 2*/            
                        "",
/* 3*/            
                        "",
/* 4*/            
                        "",
/* 5*/            
                        "",
/* 6*/            
                        "",
/* 7*/            
                        "",
/* 8*/            
                        "",
/* 9*/            
                        "",
/*10*/            
                        "",
/*11*/            
                        "",
/*12*/            
                        "",
/*13*/            
                        "",
/*14*/            
                        "",
/*15*/            
                        "",
/*16*/            
                        "",
/*17*/            
                        "",
/*18*/            
                        "",
/*19*/            
                        "",
/*20*/            
                        "",
/*21*/            
                        "",
/*22*/            
                        "",
/*23*/            
                        "",
/*24*/            
                        "",
/*25*/            
                        "",
/*26*/            
                        "",
/*27*/            
                        "",
/*28*/            
                        "",
/*29*/            
                        "",
/*30*/            
                        "",
/*31*/            
                        "",
/*32*/            
                        "",
/*33*/            
                        "",
/*34*/            
                        "",
/*35*/            
                        "",
/*36*/            
                        "",
/*37*/            
                        "",
/*38*/            
                        "",
/*39*/            
                        "",
/*40*/            
                        "",
/*41*/            
                        "",
/*42*/            
                        "",
/*43*/            
                        "",
/*44*/            
                        "",
/*45*/            
                        "",
/*46*/            
                        "",
/*47*/            
                        "",
/*48*/            
                        "",
/*49*/            
                        "" };
        
        // These strings must be filled first, because extractBits, used below, indexes them in its
        // trace calls.
        strings = new String[xorEncodedStrings.length];
        for(int i=0; i<xorEncodedStrings.length; i++) {
            strings[i] = decodeString(xorDecodeChars(xorEncodedStrings[i]));
        }

        // debug and className are set here, before the table builds, because extractBits traces
        // through them. Their declarations at the end of the class carry no initializers, so these
        // values stand; an initializer added there would run later and overwrite them.
        debug = Debug.getInstance(decodeString(xorDecodeChars("")));
        className = decodeString(xorDecodeChars(""));
        
        // Each table has four 64-entry quarters, and cryptBlocks picks the quarter through the
        // high bits it forces into each index byte.
        spTableF = new int[64 * 4];
        spTableG = new int[64 * 4];

        // The S-box/permutation tables are stored bit-packed in these strings:
        // a value byte followed by a 64-bit mask of the entries it is merged into.
        String spDataF = decodeString(xorDecodeChars(""));
        String spDataG = decodeString(xorDecodeChars(""));
        int[] spTable = DESCipher.spTableF;
        String spData = spDataF;
        // The body runs twice: first it fills spTableF from spDataF, then spTableG from spDataG,
        // after which the identity check breaks out.
        while (true) {
            int sPtr = 0;
            int k = 63;
            int mask2 = 0;
            int state = 0;
            long mask = 0L;
            // bytePos counts 3 down to 0, so four sweeps each fill one byte lane of all 256
            // entries, starting with the top lane.
            int bytePos = 3;
            do {
                int dPtr = 0;
                do {
                    // A zero mask means the last 64 bits are used up, so a new record is read: a
                    // value byte, then eight bytes joined big-endian into the mask.
                    if (mask == 0L) {
                        // Masking with 0xff is needed because extractBits returns a signed byte,
                        // so 8-bit codes of 0x80 or more would otherwise compare and shift as
                        // negative ints.
                        state = extractBits(spData, sPtr, 8) & 0xff;
                        if (state == 0) {
                            // no value for the next 64 entries
                            sPtr += 8;
                            dPtr += 64;
                            continue;
                        }
                        sPtr += 8;
                        if (state == 0xff) {
                            // the next entries are filled over several passes
                            mask2 = 2;
                            continue;
                        }
                        mask = 0L;
                        for (int j = 0; j < 8; j++) {
                            mask = (mask << 8) | (extractBits(spData, sPtr, 8) & 0xff);
                            sPtr += 8;
                        }
                    }
                    // Mask bits are taken from bit 63 down, and a set bit ORs the value into lane
                    // bytePos of entry dPtr. For example, value 0x12 in lane 3 with bit 63 set ORs
                    // 0x12000000 into the first entry of the block.
                    if ((mask & (1L << k)) != 0L) {
                        spTable[dPtr] |= state << (bytePos * 8);
                    }
                    dPtr++;
                    if (--k < 0) {
                        k = 63;
                        mask = 0L;
                        // After the marker sets mask2 to 2, the next two spent masks rewind dPtr,
                        // so three value/mask records are merged into the same 64 entries before
                        // the sweep moves on.
                        if (mask2 > 0) {
                            mask2--;
                            dPtr -= 64; //reset dPtr back to start of this block
                        }
                    }
                } while (dPtr < 256);
            } while (--bytePos >= 0);
            if (spTable != DESCipher.spTableF) {
                break;
            }
            spTable = DESCipher.spTableG;
            spData = spDataG;
        }

        // Eight 64-entry sub-tables, each mapping one 6-bit slice of a key half to the round-key
        // bits it feeds, so four lookups per half replace a bitwise permutation.
        keyScheduleTable = new int[64 * 8];
        String keyScheduleData = decodeString(xorDecodeChars(""));
        int keyProd = 0, base = 0;

        int i = 0;
        do {
            // Each 6-bit code names a target bit z. Code 32 is skipped without advancing keyProd.
            byte z = extractBits(keyScheduleData, i*6, 6);
            if (z!=32) {
                int tmp = 0;
                do {
                    // Bit z is ORed into every index tmp whose bit keyProd is set. For example,
                    // with keyProd 2, indices 4–7, 12–15 and so on up to 63 receive it.
                    if (((1 << keyProd) & tmp) != 0)
                        DESCipher.keyScheduleTable[base + tmp] |= (1 << z);
                } while (++tmp < 64);
           
                // keyProd cycles through 0..5, so every sixth accepted code moves base to the next
                // 64-entry sub-table.
                if ((keyProd = (keyProd + 1) % 6) == 0) {
                    base += 64;
                }
            }
        } while (++i < 56);

    }
    
    @Override
    int getBlockSize() {
        if (DESCipher.debug != null) {
            DESCipher.debug.entry(
                16384L, 
                className, 
                DESCipher.strings[0]);
            DESCipher.debug.exit(
                16384L, 
                className, 
                DESCipher.strings[1], 8);
        }
        // The block size is a constant 8 bytes, matching the length that encrypt and decrypt
        // demand.
        return 8;
    }
    
    @Override
    void init(Key key) throws InvalidKeyException {
        if (DESCipher.debug != null) {
            DESCipher.debug.entry(
                16384L, 
                className, 
                DESCipher.strings[12],
                key);
        }
        // The checks run in a fixed order: null key, algorithm name, format, null encoding, then
        // length. Each failure is traced and throws InvalidKeyException with its own message.
        if (key == null) {
            if (DESCipher.debug != null) {
                DESCipher.debug.text(
                    16384L, 
                    className, 
                    DESCipher.strings[3], 
                    DESCipher.strings[20]);
            }
            throw new InvalidKeyException(DESCipher.strings[13]);
        }
        if (!key.getAlgorithm().equalsIgnoreCase(DESCipher.strings[17])) {
            if (DESCipher.debug != null) {
                DESCipher.debug.text(
                    16384L, 
                    className, 
                    DESCipher.strings[9], 
                    DESCipher.strings[4]);
            }
            throw new InvalidKeyException(DESCipher.strings[18]);
        }
        if (!key.getFormat().equalsIgnoreCase(DESCipher.strings[8])) {
            if (DESCipher.debug != null) {
                DESCipher.debug.text(
                    16384L, 
                    className, 
                    DESCipher.strings[2], 
                    DESCipher.strings[10]);
            }
            throw new InvalidKeyException(DESCipher.strings[5]);
        }
        byte[] tmpKeyBytes = key.getEncoded();
        if (tmpKeyBytes == null) {
            if (DESCipher.debug != null) {
                DESCipher.debug.text(
                    16384L, 
                    className, 
                    DESCipher.strings[7], 
                    DESCipher.strings[15]);
            }
            throw new InvalidKeyException(DESCipher.strings[6]);
        }
        // Only an 8-byte encoding passes, so expandKey later sees kSize 8 and makes one pass that
        // yields 32 words.
        if (tmpKeyBytes.length != 8) {
            if (DESCipher.debug != null) {
                DESCipher.debug.text(
                    16384L, 
                    className, 
                    DESCipher.strings[14], 
                    DESCipher.strings[16]);
            }
            throw new InvalidKeyException(DESCipher.strings[11]);
        }
        // The encoded bytes are copied into an array this instance owns. roundKeys is left
        // unchanged here, so initRoundKeys must run before any block is processed.
        keyBytes = new byte[tmpKeyBytes.length];
        System.arraycopy(tmpKeyBytes, 0, keyBytes, 0, tmpKeyBytes.length);
        
        if (DESCipher.debug != null) {
            DESCipher.debug.exit(
                16384L, 
                className, 
                DESCipher.strings[19]);
        }
    }
    
    @Override
    void init(Key key, AlgorithmParameterSpec params) 
            throws InvalidKeyException {
        if (DESCipher.debug != null) {
            DESCipher.debug.entry(
                16384L, 
                className, 
                DESCipher.strings[24],
                key, 
                params);
        }
        // params is only traced; validation and the key copy are delegated to init(Key).
        init(key);
        if (DESCipher.debug != null) {
            DESCipher.debug.exit(
                16384L, 
                className, 
                DESCipher.strings[23]);
        }
    }
    
    @Override
    void encrypt(byte[] input, int inOfs, int inLen, byte[] output, int outOfs) 
            throws IllegalBlockSizeException {
        decrypting = false;
        if (DESCipher.debug != null) {
            Object[] debugParams = new Object[] {
                input, 
                new Integer(inOfs), 
                new Integer(inLen), 
                output, 
                new Integer(outOfs) };
            DESCipher.debug.entry(
                16384L, 
                className, 
                DESCipher.strings[49], 
                debugParams);
        }
        // Each call takes exactly one 8-byte block. Any other length, zero included, is traced and
        // raises IllegalBlockSizeException with the length appended.
        if (inLen != 8) {
            if (DESCipher.debug != null) {
                DESCipher.debug.text(
                    16384L, 
                    className, 
                    DESCipher.strings[48], 
                    DESCipher.strings[46] + inLen);
            }
            throw new IllegalBlockSizeException(DESCipher.strings[47] + inLen);
        }
        // The transform applied follows from the order that initRoundKeys gave roundKeys; the flag
        // passed here only appears in the trace.
        cryptBlocks(!decrypting, input, inOfs, output, outOfs);
        if (DESCipher.debug != null) {
            DESCipher.debug.exit(
                16384L, 
                className, 
                DESCipher.strings[45]);
        }
    }
    
    @Override
    void decrypt(byte[] input, int inOfs, int inLen, byte[] output, int outOfs) 
            throws IllegalBlockSizeException {    
        // This overwrites the value initRoundKeys stored but does not reorder roundKeys.
        decrypting = true;
        if (DESCipher.debug != null) {
            Object[] debugParams = new Object[] {
                input, new Integer(inOfs), 
                new Integer(inLen), 
                output, 
                new Integer(outOfs) };
            DESCipher.debug.entry(
                16384L, 
                className, 
                DESCipher.strings[34], 
                debugParams);
        }
        // Same one-block rule as encrypt, with its own trace and message strings.
        if (inLen != 8) {
            if (DESCipher.debug != null) {
                DESCipher.debug.text(
                    16384L, 
                    className, 
                    DESCipher.strings[36], 
                    DESCipher.strings[35] + inLen);
            }
            throw new IllegalBlockSizeException(DESCipher.strings[32] + inLen);
        }
        // As in encrypt, the word order in roundKeys, not this flag, decides what the rounds
        // compute.
        cryptBlocks(!decrypting, input, inOfs, output, outOfs);
        if (DESCipher.debug != null) {
            DESCipher.debug.exit(
                16384L, 
                className, 
                DESCipher.strings[33]);
        }
    }
    
    private void cryptBlocks(boolean encrypting, byte[] input, int inOfs, 
            byte[] output, int outOfs) {
        try {
            // Locals cache the shared tables and the key words. A null roundKeys fails at the
            // length read below with a NullPointerException, which the catch traces and rethrows.
            int[] spFt = spTableF;
            int[] spGt = spTableG;
            int[] subKeys = roundKeys;
            // With a 32-word key array, the outer do-loop below makes exactly one pass.
            int endloop = subKeys.length;
            int blockLength = 8;
            if (DESCipher.debug != null) {
                Object[] debugParams = new Object[] {
                    new Boolean(encrypting), 
                    input, 
                    new Integer(inOfs), 
                    output, 
                    new Integer(outOfs) };
                DESCipher.debug.entry(
                    8192L, 
                    className, 
                    DESCipher.strings[30], 
                    debugParams);
            }
            // i marks the end of the single block, so the loop runs once and advances inOfs by 8.
            for (int i=blockLength+inOfs; inOfs < i; ) {
                int l, r, t, u;
                // The block is read as two little-endian 32-bit halves, with the first four bytes
                // going into l.
                l = lsbf(input, inOfs);
                r = lsbf(input, inOfs + 4);
                inOfs += blockLength;
                // one pass of 16 rounds per 32 subkey words
                int i2 = 32;
                do {
                    // initial permutation
                    l ^= t = ((r >>> 4) ^ l) & 0x0f0f0f0f;
                    r ^= t << 4;
                    r ^= t = ((l >>> 16) ^ r) & 0x0000ffff;
                    l ^= t << 16;
                    l ^= t = ((r >>> 2) ^ l) & 0x33333333;
                    r ^= t << 2;
                    r ^= t = ((l >>> 8) ^ r) & 0x00ff00ff;
                    l ^= t << 8;
                    l ^= t = ((r >>> 1) ^ l) & 0x55555555;
                    r ^= t << 1;

                    // swap the halves, each rotated left by one bit
                    t = r << 1 | r >>> 31;
                    r = l << 1 | l >>> 31;
                    l = t;

                    // ikey steps through 0, 4, ..., 28 within the pass. Each step runs two rounds
                    // using four words, so eight steps give 16 rounds.
                    int ikey = i2 - 32;
                    do {
                        t = r ^ subKeys[ikey + 1];
                        // The second word of each pair was rotated left by 4 in expandKey, and
                        // rotating right here realigns it. OR-ing 0xc040c040 pins the index bytes
                        // to fixed quarters: u & 0x7F lands in 64–127 and (u >>> 8) & 0xFF in
                        // 192–255, and likewise for the G lookups.
                        u = t >>> 4 | t << 28 | 0xc040c040;
                        // OR-ing 0x80008000 places t & 0x3F in 0–63 and (t >>> 8) & 0xBF in
                        // 128–191, so the eight lookups together cover every quarter of both
                        // tables.
                        t = r ^ subKeys[ikey] | 0x80008000;
                        l ^= spFt[u & 0x7F] | 
                            spFt[(u >>> 8) & 0xFF] |
                            spGt[(u >>> 16) & 0x7F] | 
                            spGt[u >>> 24] |
                            spFt[t & 0x3F] |
                            spFt[(t >>> 8) & 0xBF] | 
                            spGt[(t >>> 16) & 0x3F] | 
                            spGt[(t >>> 24) & 0xBF];
                        // The second round of the pair feeds the updated l through words ikey+2
                        // and ikey+3 into r.
                        t = l ^ subKeys[ikey + 3];
                        u = t >>> 4 | t << 28 | 0xc040c040;
                        t = l ^ subKeys[ikey + 2] | 0x80008000;
                        r ^= spFt[u & 0x7F] | 
                            spFt[(u >>> 8) & 0xFF] |
                            spGt[(u >>> 16) & 0x7F] | 
                            spGt[u >>> 24] |
                            spFt[t & 0x3F] |
                            spFt[(t >>> 8) & 0xBF] | 
                            spGt[(t >>> 16) & 0x3F] | 
                            spGt[(t >>> 24) & 0xBF];
                    } while ( (ikey += 4) < i2 );
                    
                    // undo the rotation, then the final permutation
                    l = l >>> 1 | l << 31;
                    r = r >>> 1 | r << 31;
                    l ^= t = (r >>> 1 ^ l) & 0x55555555;
                    r ^= t << 1;
                    r ^= t = (l >>> 8 ^ r) & 0x00ff00ff;
                    l ^= t << 8;
                    l ^= t = (r >>> 2 ^ l) & 0x33333333;
                    r ^= t << 2;
                    r ^= t = (l >>> 16 ^ r) & 0x0000ffff;
                    l ^= t << 16;
                    l ^= t = (r >>> 4 ^ l) & 0x0f0f0f0f;
                    r ^= t << 4;
                    // Every further 32 words in roundKeys would trigger another full pass,
                    // including both permutations.
                    i2 += 32;
                } while (i2 <= endloop);
    
                // With a null output the block is computed but not stored, and outOfs is left
                // unchanged.
                if (output != null) {
                    // The halves are written back little-endian, mirroring how they were read.
                    lsbf(l, output, outOfs, 4);
                    lsbf(r, output, outOfs + 4, 4);
                    outOfs += 8;
                }
            }
        } catch (Exception e) {
            // Any exception is traced and rethrown unchanged, and in that case the exit trace is
            // skipped.
            if (DESCipher.debug != null)
                DESCipher.debug.exception(
                    8192L, 
                    className, 
                    DESCipher.strings[29], e);
            throw e;
        }
        if (DESCipher.debug != null) {
            DESCipher.debug.exit(
                8192L, 
                className, 
                DESCipher.strings[31]);
        }    
    }
    
    protected void initRoundKeys(boolean encrypting) {
        if (DESCipher.debug != null) {
            DESCipher.debug.entry(
                16384L, 
                className, 
                DESCipher.strings[28], 
                new Boolean(encrypting));
        }
        // roundKeys is replaced as a whole array. Its word order carries the direction, and
        // decrypting is set to match it.
        roundKeys = expandKey(encrypting);
        decrypting = !encrypting;
        if (DESCipher.debug != null) {
            DESCipher.debug.exit(16384L, 
                className, 
                DESCipher.strings[27]);
        }    
    }
    
    private int[] expandKey(boolean encrypting) {
        int[] spktable = keyScheduleTable;
        // kSize comes from keyBytes, which init must have set; otherwise this line throws a
        // NullPointerException.
        int kSize = keyBytes.length;
        // Four words per key byte, so 8 bytes give 32 words, which is 16 rounds of two.
        int[] keyArray = new int[kSize * 4]; 
        int i = 0;
        boolean forward = encrypting;
        if (DESCipher.debug != null) {
            DESCipher.debug.entry(
                8192L, 
                className, 
                DESCipher.strings[38], 
                new Boolean(encrypting));
        }
        do {
            int t, ik, jk, C, D;
            int L = lsbf(keyBytes, i);
            int R = lsbf(keyBytes, i + 4);
            
            // These bit swaps rearrange the 56 key bits so that the two 28-bit halves can be cut
            // out below.
            L ^= t = ((R >>> 4) ^ L) & 0x0f0f0f0f;
            R ^= t << 4;
            L ^= (t = ((L << 18) ^ L) & 0xcccc0000) ^ (t >>> 18);
            R ^= (t = ((R << 18) ^ R) & 0xcccc0000) ^ (t >>> 18);
            L ^= t = ((R >>> 1) ^ L) & 0x55555555;
            R ^= t << 1;
            R ^= t = ((L >>> 8) ^ R) & 0x00ff00ff;
            L ^= t << 8;
            L ^= t = ((R >>> 1) ^ L) & 0x55555555;
            R ^= t << 1;
            // split into the 28-bit halves C and D
            D = (R << 16 & 0xff0000) | (R & 0x0000ff00) |
                    ((R >> 16) & 0x000000ff) | ((L >> 4) & 0x0f000000);
            C = L & 0x0fffffff;
            
            int b = 0;
            do {
                // rotate by one bit in rounds 1, 2, 9 and 16, else by two
                int bitPos = ((32508 >> b) & 1) == 1 ? 2 : 1;
                // This is a rotation within 28 bits: the mask drops anything shifted above bit 27.
                C = (C >>> bitPos | C << (28 - bitPos)) & 0x0fffffff;
                // Four slices of C use sub-tables 0–3 (bases 0x00–0xC0), and D uses sub-tables 4–7
                // (bases 0x100–0x1C0).
                ik = spktable[C & 0x3f] |
                      spktable[0x40 | (C >> 6 & 0x03) | C >> 7 & 0x3c] |
                      spktable[0x80 | C >> 13 & 0x0f | C >> 14 & 0x30] |
                      spktable[0xc0 | C >> 20 & 0x01 | C >> 21 & 0x06 | C >> 22 & 0x38];
                D = (D >>> bitPos | D << (28 - bitPos)) & 0x0fffffff;
                jk = spktable[0x100 | (D & 0x3f)] |
                       spktable[0x140 | (D >> 7 & 0x03) | D >> 8 & 0x3c] |
                       spktable[0x180 | D >> 15 & 0x3f] |
                       spktable[0x1c0 | D >> 21 & 0x0f | D >> 22 & 0x30];
                
                // decryption stores the blocks and the rounds in reverse order
                int pos = (encrypting ? i : kSize - i - 8) * 4
                        + (forward ? b : 15 - b) * 2;
                // The first word packs the low halves of ik and jk. The second packs their high
                // halves, rotated left by 4 so that cryptBlocks can rotate right by 4 before
                // indexing.
                keyArray[pos] = jk << 16 | ik & 0xffff;
                t = ik >>> 16 | jk & ~0xffff;
                keyArray[pos + 1] = t << 4 | t >>> 28;
            } while (++b < 16);
            // successive key blocks alternate direction
            forward = !forward;
            i += 8;
        } while (i < kSize);
        if (DESCipher.debug != null) {
            DESCipher.debug.exit(
                8192L, 
                className, 
                DESCipher.strings[37], 
                keyArray);
        }    
        return keyArray;
    }

    /**
     * Reads number bits, most significant first, from a string whose characters each carry 7 bits.
     * Results of 8 bits may come back negative, so callers mask them with 0xff.
     */
    private static byte extractBits(String boolStr, int bOffset, int number) {
        if (DESCipher.debug != null) {
            DESCipher.debug.entry(8192L, 
                className, 
                DESCipher.strings[41], 
                new Object[] {boolStr.getBytes(), new Integer(bOffset), 
                new Integer(number)});
        }    
        // each character carries 7 bits
        int slot = bOffset/7;
        int rel = bOffset%7;
        // 127 >>> rel keeps the low 7 − rel bits, which are the bits still unread in this
        // character; for example, rel 3 gives mask 15.
        byte ret = (byte)((byte)(boolStr.charAt(slot)) & 127 >>> rel);
        // If the field runs into the next character, the kept bits shift left and its top bits
        // fill the gap. For example, bOffset 10 and number 8 give 4 bits from character 1, then
        // character 2 >>> 3. Requests of at most 8 bits never need a third character.
        if (number - (7 - rel) > 0) {
            ret <<= (number - (7 - rel));
            ret |= (byte)(boolStr.charAt(slot + 1)) >>> (7 - (number - (7 - rel)));
            if (DESCipher.debug != null) {
                DESCipher.debug.exit(
                    8192L, 
                    className, 
                    DESCipher.strings[40], ret);
            }    
            return ret;
        }
        // When fewer bits are wanted than remain, the surplus low bits are dropped; for example,
        // bOffset 0 and number 6 shift right by 1.
        if (number - (7 - rel) < 0) {
            ret >>>= -1 * (number - (7 - rel));
            if (DESCipher.debug != null) {
                DESCipher.debug.exit(
                    8192L, 
                    className, 
                    DESCipher.strings[39], ret);
            }    
            return ret;
        } else {
            if (DESCipher.debug != null) {
                DESCipher.debug.exit(
                    8192L, 
                    className, 
                    DESCipher.strings[42], ret);
            }    
            return ret;
        }
    }
    
    /**
     * Reads a 32-bit integer in little-endian order (LSB first).
     */
    public static int lsbf(byte buf[], int offset) {
        if (DESCipher.debug != null) {
            DESCipher.debug.entry(
                16384L, 
                className, 
                DESCipher.strings[26],
                buf, 
                new Integer(offset));
        }
        // Worked example: bytes 01 02 03 04 give 0x04030201.
        int ret = (buf[offset] & 0xff)
          | ((buf[offset + 1] & 0xff) << 8)
          | ((buf[offset + 2] & 0xff) << 16)
          | ((buf[offset + 3] & 0xff) << 24);
        if (DESCipher.debug != null) {
            DESCipher.debug.exit(
                16384L, 
                className, 
                DESCipher.strings[25], ret);
        }    
        return ret;
    }
    
      /**
       * Writes a 32-bit integer in little-endian order (LSB first).
       */
    public static void lsbf(int value, byte buf[], int offset, 
            int size) {
        int i = 0;
        if (DESCipher.debug != null) {
            Object[] debugParams = new Object[] {
                new Integer(value), 
                buf, 
                new Integer(offset), 
                new Integer(size) };
            DESCipher.debug.entry(
                16384L, 
                className, 
                DESCipher.strings[43], 
                debugParams);
        }
        // Writes the low size bytes, lowest first. The do-while always writes at least one byte,
        // and size 4 writes the whole int.
        do {
            buf[offset + i] = (byte) (value >>> (i * 8));
        } while (++i < size);
        if (DESCipher.debug != null) {
            DESCipher.debug.exit(
                16384L, 
                className, 
                DESCipher.strings[44]);
        }    
    }
    
    @Override
    public byte[] getIV() {
        if (DESCipher.debug != null) {
            DESCipher.debug.entry(
                16384L, 
                className, 
                DESCipher.strings[21]);
            DESCipher.debug.exit(
                16384L, 
                className, 
                DESCipher.strings[22], null);
        }    
        // No IV exists: each call transforms one block on its own, with no chaining.
        return null;
    }
    
    private static String decodeString (char[] encodedChars) {
        int i = 0;
        do {
            int key;
            // The key cycles through five values by position mod 5. The result is interned, so
            // equal decoded strings share one instance.
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 73;
                    break;
                default:
                    key = 62;
                    break;
            }
            encodedChars[i] = (char) (encodedChars[i] ^ key);
        } while (++i < encodedChars.length);
        return new String(encodedChars).intern();
    }
    private static char[] xorDecodeChars (String encodedString) {
        char[] src = encodedString.toCharArray();
        int len;
        do {
            len = src.length;
            // Any length other than one comes back unchanged, so the body runs only once.
            if (len != 1) {
                return src;
            }
        } while (len == 0);
        // a single character is masked separately
        src[0] ^= 0x3e;
        return src;
    }
    
    /**
     * Assigned only in the static initializer; a null value turns every trace call in the class
     * into a no-op.
     */
    private static Debug debug;
    private static String className;
    /**
     * Filled once at class load with 256 entries each, then only read by cryptBlocks.
     */
    private static int[] spTableF;
    private static int[] spTableG;
    /**
     * 512 entries built at class load and read by expandKey for every key expansion.
     */
    private static int[] keyScheduleTable;
}
