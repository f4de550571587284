package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * This class represents ciphers in Cipher Block Chaining (CBC) mode.
 */
class CipherBlockChaining extends SymmetricCipher implements FeedbackCipher {

    private static final String providerName;

    // current Initialization Vector
    // (NOT necessarily initialized when object is instantiated)
    private byte[] iv = null;

    // (encrypted) chain value
    private byte[] chain;

    // temporary buffer
    private byte[] tempBlock;

    // the block size of the underlying cipher
    private int blockSize = -1;

    // the underlying cipher
    private SymmetricCipher cipher;

    // Trace-related
    private static Debug debug = null;
    private static String className = null;

    // The strings used by this class
    private static final String[] messages = new String[37];

    // static initializer
    static {
        providerName = decode("");
        messages[0] = decode("");
        messages[1] = decode("");
        messages[2] = decode("");
        messages[3] = decode("");
        messages[4] = decode("");
        messages[5] = decode("");
        messages[6] = decode("");
        messages[7] = decode("");
        messages[8] = decode("");
        messages[9] = decode("");
        messages[10] = decode("");
        messages[11] = decode("");
        messages[12] = decode("");
        messages[13] = decode("");
        messages[14] = decode("");
        messages[15] = decode("");
        messages[16] = decode("");
        messages[17] = decode("");
        messages[18] = decode("");
        messages[19] = decode("");
        messages[20] = decode("");
        messages[21] = decode("");
        messages[22] = decode("");
        messages[23] = decode("");
        messages[24] = decode("");
        messages[25] = decode("");
        messages[26] = decode("");
        messages[27] = decode("");
        messages[28] = decode("");
        messages[29] = decode("");
        messages[30] = decode("");
        messages[31] = decode("");
        messages[32] = decode("");
        messages[33] = decode("");
        messages[34] = decode("");
        messages[35] = decode("");
        messages[36] = decode("");
        debug = Debug.getInstance(decode(""));
        className = decode("");
    }

    // XOR each character with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int k;
            switch (n % 5) {
                case 0:
                    k = 63;
                    break;
                case 1:
                    k = 11;
                    break;
                case 2:
                    k = 90;
                    break;
                case 3:
                    k = 47;
                    break;
                default:
                    k = 126;
                    break;
            }
            chars[n] = (char) (chars[n] ^ k);
        }
        return new String(chars).intern();
    }

    // get the feedback mode
    @Override
    public String  getFeedback() {

        // debug message
        if (debug != null) {
            debug.entry(16384L, className, messages[11]);
        }

        // return the mode of operation
        String ret = messages[10];

        // debug message
        if (debug != null) {
            debug.exit(16384L, className, messages[9], messages[8]);
        }
        return ret;
    }

    /**
     * Sets the underlying cipher to be the one given to this object.
     * Also allocates the temporary buffer based on the cipher's block
     * size.
     *
     * @param cipher the underlying cipher
     * @exception NoSuchAlgorithmException if the cipher is null or its
     *            block size is not positive
     */
    void setUnderlyingCipher(SymmetricCipher cipher)
    throws NoSuchAlgorithmException {

        // debug message
        if (debug != null) {
            debug.entry(16384L, className, messages[16], cipher);
        }

        // If getting cipher fails branch to exit with error
        if ((cipher == null) || ((blockSize = cipher.getBlockSize()) <= 0)) {

            // debug message
            if (debug != null) {
                debug.text(16384L, className, messages[17], messages[18]);
            }

            // produce error message and exit
            throw new NoSuchAlgorithmException(messages[15]);
        }

        // remember the cipher
        this.cipher = cipher;

        // allocate the temp buffer and the chaining buffer
        tempBlock = new byte[blockSize];
        chain = new byte[blockSize];

        // debug message
        if (debug != null) {
            debug.exit(16384L, className, messages[14]);
        }
    }

    // return the block size
    @Override
    int getBlockSize() {

        // debug message
        if (debug != null) {
            debug.entry(16384L, className, messages[1]);
        }

        if (debug != null) {
            debug.exit(16384L, className, messages[0],
                    new Integer(blockSize));
        }
        return this.blockSize;
    }

    // get the Initialization Vector
    @Override
    public byte[] getIV() {

        // debug message
        if (debug != null) {
            debug.entry(16384L, className, messages[2]);
        }

        // debug message
        if (debug != null) {
            debug.exit(16384L, className, messages[3], iv);
        }

        return this.iv;
    }

    // initialize the object
    @Override
    void init(Key key) throws InvalidKeyException {

        // debug message
        if (debug != null) {
            debug.entry(16384L, className, messages[7], key);
        }

        // initialize the underlying cipher
        cipher.init(key);

        // before we can start en/decrypting, we must set up
        // the chain vector
        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance(messages[5]);
        } catch (NoSuchAlgorithmException ex) {

            // debug message
            if (debug != null) {
                debug.exception(16384L, className, messages[4], ex);
            }

            // fall back to the default generator
            random = new SecureRandom();
        }

        iv = new byte[blockSize];
        random.nextBytes(iv);

        // initialize the internal variable for chaining
        System.arraycopy(iv, 0, chain, 0, blockSize);

        // debug message
        if (debug != null) {
            debug.exit(16384L, className, messages[6]);
        }
    }

    // initialize the object
    @Override
    void init(Key key, AlgorithmParameterSpec spec)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

        // debug message
        if (debug != null) {
            debug.entry(16384L, className, messages[27], key, spec);
        }

        if (spec instanceof IvParameterSpec) {

            // an IvParameterSpec must carry an IV of the block size
            iv = ((IvParameterSpec) spec).getIV();
            if (iv == null || iv.length != blockSize) {
                if (debug != null) {
                    debug.text(16384L, className, messages[31], messages[23]);
                }
                throw new InvalidAlgorithmParameterException(messages[20]);
            }

            // initialize the internal variable for chaining
            System.arraycopy(iv, 0, chain, 0, blockSize);

            // initialize the underlying cipher
            cipher.init(key);

            // check if cipher is RC5 which should be passed an RC5ParameterSpec
        } else if (spec instanceof RC5ParameterSpec) {
            iv = ((RC5ParameterSpec) spec).getIV();
            if (iv == null || iv.length != 8) {
                if (debug != null) {
                    debug.text(16384L, className, messages[22],
                        messages[28]);
                }
                throw new InvalidAlgorithmParameterException(messages[30]);
            }

            // initialize the internal variable for chaining
            System.arraycopy(iv, 0, chain, 0, blockSize);

            // initialize the underlying cipher
            cipher.init(key, spec);

            // check if cipher is RC2 which should be passed an
            // RC2ParameterSpec
        } else if (spec instanceof RC2ParameterSpec) {

            // get IV from the specified AlgorithmParameterSpec
            iv = ((RC2ParameterSpec) spec).getIV();
            if (iv == null || iv.length != 8) {
                if (debug != null) {
                    debug.text(16384L, className, messages[26],
                        messages[32]);
                }
                throw new InvalidAlgorithmParameterException(messages[21]);
            }

            // initialize the internal variable for chaining
            System.arraycopy(iv, 0, chain, 0, blockSize);

            // initialize the underlying cipher
            cipher.init(key, spec);
        } else {
            if (debug != null) {
                debug.text(16384L, className, messages[25],
                    messages[19]);
            }
            throw new InvalidAlgorithmParameterException(messages[24]);
        }

        // debug message
        if (debug != null) {
            debug.exit(16384L, className, messages[29]);
        }
    }

    // reset the object
    @Override
    public void reset() {

        // debug message
        if (debug != null) {
            debug.entry(16384L, className, messages[33]);
        }

        System.arraycopy(iv, 0, chain, 0, blockSize);

        // debug message
        if (debug != null) {
            debug.exit(16384L, className, messages[34]);
        }
    }

    /**
     * Encrypt data in CBC mode.
     * There are three conditions to be met.
     * Len must be an integral multiple of the cipher's block size.
     * 0 <= inOff < inOff + len <= in.length
     * 0 <= outOff < outOff + len <= out.length.
     *
     * @param in the buffer for the data to be encrypted
     * @param inOff the start offset in <code>in</code>
     * @param len the number of bytes to be encrypted
     * @param out the buffer for the result
     * @param outOff the start offset in <code>out</code>
     */
    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
    throws IllegalBlockSizeException {

        int IBlimit = inOff + len;

        // debug message
        if (debug != null) {
            Object[] args = {in, new Integer(inOff), new Integer(len),
                out, new Integer(outOff)};
            debug.entry(16384L, className, messages[36], args);
        }

        // encrypt the data, block after block
        while(inOff < IBlimit) {

            // do the exclusive-or thing
            for (int i = 0; i < blockSize; i++) {
                tempBlock[i] = (byte)(in[i + inOff] ^ chain[i]);
            }

            // encrypt to the output first
            this.cipher.encrypt(tempBlock, 0, blockSize, out, outOff);

            // save the chaining value for the next encryption
            System.arraycopy(out, outOff, chain, 0, blockSize);

            inOff += blockSize;
            outOff += blockSize;
        }

        // debug message
        if (debug != null) {
            debug.exit(16384L, className, messages[35]);
        }
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
    throws IllegalBlockSizeException {

        // If the input and output byte arrays are the same and the
        // input starts at or less than one block after the output start,
        // the output would overwrite input still needed for chaining,
        // so a copy of the input data is used.
        byte[] tempCopy = null;

        int IBlimit = inOff + len;

        // debug message
        if (debug != null) {
            Object[] args = {in, new Integer(inOff), new Integer(len), out,
                new Integer(outOff)};
            debug.entry(16384L, className, messages[12], args);
        }

        if (in == out && inOff >= outOff && inOff - outOff < blockSize) {
            tempCopy = in.clone();
        }

        while(inOff < IBlimit) {

            // decrypt first
            this.cipher.decrypt(in, inOff, blockSize, tempBlock, 0);

            // do the xor step
            for (int i = 0; i < blockSize; i++) {
                out[i + outOff] = (byte)(tempBlock[i] ^ chain[i]);
            }

            // save the chain value for the next decryption
            if (tempCopy == null) {
                System.arraycopy(in, inOff, chain, 0, blockSize);
            } else {
                System.arraycopy(tempCopy, inOff, chain, 0, blockSize);
            }

            inOff += blockSize;
            outOff += blockSize;
        }

        // debug message
        if (debug != null) {
            debug.exit(16384L, className, messages[13]);
        }
    }
}
