/*
 * Runs cipher feedback (CFB) encryption and decryption over another SymmetricCipher, moving a set
 * number of bytes per step through a block-sized shift register. Callers construct it, call
 * setUnderlying to size the register and keystream buffers from the underlying block size, then
 * initKey or initWithSpec to load an IV into the register, and only then encrypt or decrypt. Each
 * step encrypts the register with the underlying cipher, XORs the resulting keystream with the
 * input, and feeds ciphertext back into the register. Both directions therefore call only the
 * underlying encrypt. The register carries over between calls, and reset rewinds it to the stored
 * IV.
 */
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

// Cipher feedback mode over an underlying block cipher; the feedback size is given in bytes.
class CipherFeedbackMode4 extends SymmetricCipher implements FeedbackCipher {
    private static final String LABEL;
    /**
     * Every trace call checks this for null first, so when it is null the methods only do their
     * cipher work.
     */
    private static Debug debug;
    private static String className;
    /**
     * Holds the trace and exception texts, filled by the static initializer. Entry 31 is also what
     * getFeedback returns, and entry 25 is the SecureRandom algorithm name that initKey asks for.
     */
    private static final String[] messages;
    /**
     * Set by initKey or initWithSpec; reset copies it back into shiftRegister, so reset needs a
     * prior init call.
     */
    private byte[] iv = null;
    /**
     * Block size of the underlying cipher in bytes; it stays -1 until setUnderlying reads it.
     */
    private int blockSize = -1;
    /**
     * Bytes consumed and fed back per step, capped at blockSize by setUnderlying. It must be
     * positive, since encrypt and decrypt divide the input length by it.
     */
    private int feedbackSize = 8;
    private SymmetricCipher underlying;
    /**
     * Input to the underlying cipher for the next keystream block. It holds the IV after init and
     * the most recent ciphertext bytes after each step.
     */
    private byte[] shiftRegister = null;
    /**
     * Output of encrypting shiftRegister; each step XORs only its first feedbackSize bytes with
     * data.
     */
    private byte[] keystream;

    CipherFeedbackMode4() {
        if (debug != null) {
            debug.entry(16384L, className, messages[1]);
            debug.exit(16384L, className, messages[0]);
        }
    }

    /**
     * Takes the feedback size in bytes, not bits; getFeedbackSize reports it multiplied by 8.
     */
    CipherFeedbackMode4(final int feedbackSize) {
        if (debug != null) {
            debug.entry(16384L, className, messages[40], new Integer(feedbackSize));
        }
        this.feedbackSize = feedbackSize;
        if (debug != null) {
            debug.exit(16384L, className, messages[39]);
        }
    }

    /**
     * Returns a fixed entry from the message table, whatever the instance state.
     */
    @Override
    public String getFeedback() {
        if (debug != null) {
            debug.entry(16384L, className, messages[30]);
            debug.exit(16384L, className, messages[32], messages[33]);
        }
        return messages[31];
    }

    /**
     * Returns the held array itself, so a caller who changes it also changes what reset later
     * restores.
     */
    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(16384L, className, messages[21]);
            debug.exit(16384L, className, messages[20], this.iv);
        }
        return this.iv;
    }

    /**
     * Must run before any key setup, because it allocates the register and keystream that the init
     * methods fill. A null cipher, or one reporting a non-positive block size, raises
     * NoSuchAlgorithmException.
     */
    void setUnderlying(final SymmetricCipher underlying) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L, className, messages[34], underlying);
        }
        // The assignment sits inside the condition, so blockSize takes the reported value even
        // when that value then causes the exception.
        if (underlying != null && (this.blockSize = underlying.getBlockSize()) > 0) {
            this.underlying = underlying;
            this.keystream = new byte[this.blockSize];
            this.shiftRegister = new byte[this.blockSize];
            // With an 8-byte block and a feedback size of 16 given to the constructor, the
            // feedback becomes 8, and encrypt then takes its full-block path.
            if (this.feedbackSize > this.blockSize) {
                this.feedbackSize = this.blockSize;
            }
            if (debug != null) {
                debug.entry(16384L, className, messages[35]);
            }
            return;
        }
        if (debug != null) {
            debug.text(16384L, className, messages[36], messages[37]);
        }
        throw new NoSuchAlgorithmException(messages[38]);
    }

    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(16384L, className, messages[17]);
            debug.exit(16384L, className, messages[16], new Integer(this.blockSize));
        }
        return this.blockSize;
    }

    /**
     * Converts the stored byte count to bits, so the default of 8 bytes reports 64.
     */
    int getFeedbackSize() {
        if (debug != null) {
            debug.entry(16384L, className, messages[43]);
            debug.exit(16384L, className, messages[44], new Integer(this.feedbackSize * 8));
        }
        return this.feedbackSize * 8;
    }

    /**
     * Keys the underlying cipher, then makes a fresh random IV of blockSize bytes. setUnderlying
     * must already have run, and each call replaces the previous IV.
     */
    @Override
    void initKey(final Key key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, className, messages[22], key);
        }
        this.underlying.initKey(key);
        SecureRandom random;
        try {
            // If the named generator is unavailable, it traces the exception and falls back to the
            // default SecureRandom constructor.
            random = SecureRandom.getInstance(messages[25]);
        }
        catch (NoSuchAlgorithmException ex) {
            if (debug != null) {
                debug.exception(16384L, className, messages[24], ex);
            }
            random = new SecureRandom();
        }
        this.iv = new byte[this.blockSize];
        random.nextBytes(this.iv);
        System.arraycopy(this.iv, 0, this.shiftRegister, 0, this.blockSize);
        if (debug != null) {
            debug.exit(16384L, className, messages[23]);
        }
    }

    /**
     * Accepts three spec types. An IvParameterSpec must carry exactly blockSize bytes, and the
     * underlying cipher then gets only the key. An RC5ParameterSpec or RC2ParameterSpec must carry
     * an 8-byte IV and is passed on whole to the underlying cipher. Null or any other spec type
     * raises InvalidAlgorithmParameterException.
     */
    @Override
    void initWithSpec(final Key key, final AlgorithmParameterSpec algorithmParameterSpec) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(16384L, className, messages[2], key, algorithmParameterSpec);
        }
        if (algorithmParameterSpec != null && algorithmParameterSpec instanceof IvParameterSpec) {
            final IvParameterSpec ivParameterSpec = (IvParameterSpec)algorithmParameterSpec;
            // The field is set before the length check, so after a rejected spec it holds that
            // spec's IV or null, not the previous one.
            this.iv = ivParameterSpec.getIV();
            if (this.iv != null && this.iv.length == this.blockSize) {
                System.arraycopy(this.iv, 0, this.shiftRegister, 0, this.blockSize);
                // The key is set only after the IV passes, so a rejected IV leaves the underlying
                // cipher unkeyed by this call.
                this.underlying.initKey(key);
            }
            else {
                if (debug != null) {
                    debug.text(16384L, className, messages[7], messages[4]);
                }
                throw new InvalidAlgorithmParameterException(messages[12]);
            }
        }
        else if (algorithmParameterSpec != null && algorithmParameterSpec instanceof RC5ParameterSpec) {
            this.iv = ((RC5ParameterSpec)algorithmParameterSpec).getIV();
            if (this.iv != null && this.iv.length == 8) {
                System.arraycopy(this.iv, 0, this.shiftRegister, 0, this.blockSize);
                this.underlying.initWithSpec(key, algorithmParameterSpec);
            }
            else {
                if (debug != null) {
                    debug.text(16384L, className, messages[8], messages[10]);
                }
                throw new InvalidAlgorithmParameterException(messages[9]);
            }
        }
        else {
            if (algorithmParameterSpec == null || !(algorithmParameterSpec instanceof RC2ParameterSpec)) {
                if (debug != null) {
                    debug.text(16384L, className, messages[3], messages[14]);
                }
                throw new InvalidAlgorithmParameterException(messages[11]);
            }
            this.iv = ((RC2ParameterSpec)algorithmParameterSpec).getIV();
            if (this.iv != null && this.iv.length == 8) {
                System.arraycopy(this.iv, 0, this.shiftRegister, 0, this.blockSize);
                this.underlying.initWithSpec(key, algorithmParameterSpec);
            }
            else {
                if (debug != null) {
                    debug.text(16384L, className, messages[13], messages[15]);
                }
                throw new InvalidAlgorithmParameterException(messages[5]);
            }
        }
        if (debug != null) {
            debug.exit(16384L, className, messages[6]);
        }
    }

    /**
     * Rewinds the stream without rekeying, so encrypting the same data again yields the same
     * ciphertext.
     */
    @Override
    public void reset() {
        if (debug != null) {
            debug.entry(16384L, className, messages[19]);
        }
        System.arraycopy(this.iv, 0, this.shiftRegister, 0, this.blockSize);
        if (debug != null) {
            debug.exit(16384L, className, messages[18]);
        }
    }

    /**
     * Processes length bytes as full feedbackSize steps, then one partial step for any leftover.
     * For blockSize 8, feedbackSize 2 and length 5, that gives retained 6, two full steps and a
     * remainder of 1. The register is not reset afterwards, so the next call continues the same
     * stream. A length of 0 writes nothing and leaves the register unchanged.
     */
    @Override
    void encrypt(final byte[] input, int inputOffset, final int length, final byte[] output, int outputOffset) throws IllegalBlockSizeException {
        if (debug != null) {
            final Object[] args = { input, new Integer(inputOffset), new Integer(length), output, new Integer(outputOffset) };
            debug.entry(16384L, className, messages[41], args);
        }
        // Bytes of the old register that survive each shift. Zero means each step replaces the
        // whole register, which the else branch handles without copying.
        final int retained = this.blockSize - this.feedbackSize;
        int blocks = length / this.feedbackSize;
        final int remainder = length % this.feedbackSize;
        if (retained != 0) {
            while (blocks > 0) {
                this.underlying.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
                // Slides the register left by feedbackSize, dropping the oldest bytes. It must
                // come after the underlying encrypt, which reads the register before the shift.
                System.arraycopy(this.shiftRegister, this.feedbackSize, this.shiftRegister, 0, retained);
                for (int j = 0; j < this.feedbackSize; ++j) {
                    // Ciphertext goes both to the output and into the vacated tail of the
                    // register; this feedback is what defines the mode.
                    this.shiftRegister[j + retained] = (byte)(input[j + inputOffset] ^ this.keystream[j]);
                    output[j + outputOffset] = this.shiftRegister[j + retained];
                }
                inputOffset += this.feedbackSize;
                outputOffset += this.feedbackSize;
                --blocks;
            }
            // The partial step still shifts by a full feedbackSize but writes only remainder
            // bytes. The last feedbackSize minus remainder positions keep the values they held
            // before this step.
            if (remainder != 0) {
                this.underlying.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
                System.arraycopy(this.shiftRegister, this.feedbackSize, this.shiftRegister, 0, retained);
                for (int k = 0; k < remainder; ++k) {
                    this.shiftRegister[k + retained] = (byte)(input[k + inputOffset] ^ this.keystream[k]);
                    output[k + outputOffset] = this.shiftRegister[k + retained];
                }
            }
        }
        else {
            // Here feedbackSize equals blockSize, so each new ciphertext block becomes the whole
            // register with no shift.
            while (blocks > 0) {
                this.underlying.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
                for (int l = 0; l < this.blockSize; ++l) {
                    this.shiftRegister[l] = (byte)(input[l + inputOffset] ^ this.keystream[l]);
                    output[l + outputOffset] = this.shiftRegister[l];
                }
                inputOffset += this.feedbackSize;
                outputOffset += this.feedbackSize;
                --blocks;
            }
            // Only the first remainder register bytes are overwritten; the rest keep the previous
            // ciphertext block.
            if (remainder > 0) {
                this.underlying.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
                for (int m = 0; m < remainder; ++m) {
                    this.shiftRegister[m] = (byte)(input[m + inputOffset] ^ this.keystream[m]);
                    output[m + outputOffset] = this.shiftRegister[m];
                }
            }
        }
        if (debug != null) {
            debug.exit(16384L, className, messages[42]);
        }
    }

    /**
     * Mirrors encrypt, including its calls to the underlying encrypt, because CFB decryption
     * rebuilds the same keystream from the same register contents.
     */
    @Override
    void decrypt(final byte[] input, int inputOffset, final int length, final byte[] output, int outputOffset) throws IllegalBlockSizeException {
        if (debug != null) {
            final Object[] args = { input, new Integer(inputOffset), new Integer(length), output, new Integer(outputOffset) };
            debug.entry(16384L, className, messages[27], args);
        }
        final int retained = this.blockSize - this.feedbackSize;
        int blocks = length / this.feedbackSize;
        final int remainder = length % this.feedbackSize;
        if (retained != 0) {
            while (blocks > 0) {
                this.underlying.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
                System.arraycopy(this.shiftRegister, this.feedbackSize, this.shiftRegister, 0, retained);
                for (int j = 0; j < this.feedbackSize; ++j) {
                    // The register takes the incoming ciphertext, not the recovered plaintext, so
                    // the keystream matches the one encrypt produced at this position.
                    this.shiftRegister[j + retained] = input[j + inputOffset];
                    output[j + outputOffset] = (byte)(input[j + inputOffset] ^ this.keystream[j]);
                }
                outputOffset += this.feedbackSize;
                inputOffset += this.feedbackSize;
                --blocks;
            }
            if (remainder != 0) {
                // Same partial step as in encrypt, so after a short tail the register state agrees
                // in both directions.
                this.underlying.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
                System.arraycopy(this.shiftRegister, this.feedbackSize, this.shiftRegister, 0, retained);
                for (int k = 0; k < remainder; ++k) {
                    this.shiftRegister[k + retained] = input[k + inputOffset];
                    output[k + outputOffset] = (byte)(input[k + inputOffset] ^ this.keystream[k]);
                }
            }
        }
        else {
            while (blocks > 0) {
                this.underlying.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
                for (int l = 0; l < this.blockSize; ++l) {
                    this.shiftRegister[l] = input[l + inputOffset];
                    output[l + outputOffset] = (byte)(input[l + inputOffset] ^ this.keystream[l]);
                }
                outputOffset += this.feedbackSize;
                inputOffset += this.feedbackSize;
                --blocks;
            }
            if (remainder > 0) {
                this.underlying.encrypt(this.shiftRegister, 0, this.blockSize, this.keystream, 0);
                for (int m = 0; m < remainder; ++m) {
                    this.shiftRegister[m] = input[m + inputOffset];
                    output[m + outputOffset] = (byte)(input[m + inputOffset] ^ this.keystream[m]);
                }
            }
        }
        if (debug != null) {
            debug.text(16384L, className, messages[26], messages[28] + output.toString());
            debug.exit(16384L, className, messages[29]);
        }
    }

    // Strings are stored masked by XOR with a five-value cycling key.
    private static String decode(final String encoded) {
        // Each character is XORed with one of five fixed values chosen by its index modulo 5, so
        // applying this twice returns the input; interning then makes equal results share one
        // instance.
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; ++index) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 29;
                    break;
                default:
                    key = 94;
                    break;
            }
            chars[index] = (char)(chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Runs once at class load, filling the table before any constructor or method traces with
        // it.
        LABEL = decode("");
        messages = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
        // The tracer is looked up only once; if this yields null, tracing stays off for every
        // instance.
        debug = Debug.getInstance(decode(""));
        className = decode("");
    }
}
