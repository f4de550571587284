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

/**
 * This class maintains internal state for CFB mode operations.
 * Here, if feedback size is specified, it is used, otherwise a feedback
 * size of 8 bytes is used. The feedback size never exceeds the block size.
 *
 * @see     SymmetricCipher
 */
class CipherFeedbackMode3 extends SymmetricCipher implements FeedbackCipher {
    private SymmetricCipher cipher;
    private byte[] iv = null;
    private byte[] keystream;
    private byte[] shiftRegister = null;
    private int blockSize = -1;
    private int feedbackSize = 8;

    CipherFeedbackMode3() {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[9]);
        }
        if (debug != null) {
            debug.exit(16384L, debugTag, messages[10]);
        }
    }

    CipherFeedbackMode3(int p_feedbackSize) {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[22], 
             new Integer(p_feedbackSize));
        }
        feedbackSize = p_feedbackSize;
        if (debug != null) {
            debug.exit(16384L, debugTag, messages[21]);
        }
    }

    @Override
    public String getFeedback() {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[18]);
            debug.exit(16384L, debugTag, messages[17], messages[16]);
        }
        return messages[15];
    }

    @Override
    public byte[] getIV() {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[0]);
            debug.exit(16384L, debugTag, messages[1], iv);
        }
        return iv;
    }

    void initCipher(SymmetricCipher p_cipher) throws NoSuchAlgorithmException {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[7], p_cipher);
        }
        if (p_cipher == null || (blockSize = p_cipher.getBlockSize()) <= 0) {
            if (debug != null) {
                debug.text(16384L, debugTag, messages[5], messages[4]);
            }
            throw new NoSuchAlgorithmException(messages[6]);
        }
        cipher = p_cipher;
        keystream = new byte[blockSize];
        shiftRegister = new byte[blockSize];
        if (feedbackSize > blockSize)
            feedbackSize = blockSize;
        if (debug != null) {
            debug.exit(16384L, debugTag, messages[8]);
        }
    }

    @Override
    int getBlockSize() {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[11]);
            debug.exit(16384L, debugTag, messages[12], 
             new Integer(blockSize));
        }
        return blockSize;
    }

    int getFeedbackSize() {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[3]);
            debug.exit(16384L, debugTag, messages[2], 
             new Integer(feedbackSize * 8)); //return value in bits
        }
        return feedbackSize * 8; //return value in bits
    }

    @Override
    void initKey(Key p_key) throws InvalidKeyException {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[49], p_key);
        }

        //--- Pass the key to the underlying cipher, except for one key format.
        if (!p_key.getFormat().equalsIgnoreCase(messages[45]))
        {
            cipher.initKey(p_key);
        }

        //--- Generate a random IV and initialize the shift register to it.
        SecureRandom random = null;
        try {
            random = SecureRandom.getInstance(messages[47]);
        } catch (NoSuchAlgorithmException nsae) {
            if (debug != null) {
                debug.exception(16384L, debugTag, messages[46], nsae);
            }
            random = new SecureRandom();
        }
        iv = new byte[blockSize];
        random.nextBytes(iv);
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);

        if (debug != null) {
            debug.exit(16384L, debugTag, messages[48]);
        }
        return;
    }

    @Override
    void initKeyAndParams(Key p_key, AlgorithmParameterSpec p_params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[37], p_key, p_params);
        }

        //--- Reject a null key; pass the key to the underlying cipher,
        //--- except for two key formats.
        if (p_key == null) {
            if (debug != null) {
                debug.text(16384L, debugTag, messages[42], messages[25]);
            }
            throw new InvalidKeyException(messages[43]);
        }
        if (!p_key.getFormat().equalsIgnoreCase(messages[38])) {
            if (!p_key.getFormat().equalsIgnoreCase(messages[30])) {
                cipher.initKey(p_key);
            }
        }

        //--- The algorithm parameter must be an IvParameterSpec.
        if (p_params != null && p_params instanceof IvParameterSpec) {
            IvParameterSpec ivp = (IvParameterSpec) p_params;
            iv = ivp.getIV();

            //--- Verify the IV is the correct length.
            if (p_key instanceof DESKey || p_key instanceof DESedeKey) {
                if (iv == null || iv.length != 8) {
                    if (debug != null) {
                        if (iv == null)
                            debug.text(16384L, debugTag, messages[35], messages[27]);
                        else
                            debug.text(16384L, debugTag, messages[40], messages[33] + iv.length);
                    }
                    throw new InvalidAlgorithmParameterException(messages[41]);
                }
            }
            //accept 128 bits only
            else if (p_key instanceof AESKey) {
                if (iv == null || iv.length != 16) {
                    if (debug != null) {
                        if (iv == null)
                            debug.text(16384L, debugTag, messages[26], messages[29]);
                        else
                            debug.text(16384L, debugTag, messages[34], messages[36] + iv.length);
                    }
                    throw new InvalidAlgorithmParameterException(messages[44]);
                }
            } else {
                if (debug != null) {
                    debug.text(16384L, debugTag, messages[39], messages[24] + p_key.getAlgorithm());
                }
                if (iv == null || iv.length != blockSize) {
                    throw new InvalidAlgorithmParameterException(messages[44]);
                }
            }

            //--- Initialize the shift register to the IV.
            System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
        } else {
            if (debug != null) {
                debug.text(16384L, debugTag, messages[23], messages[28]);
            }
            throw new InvalidAlgorithmParameterException(messages[32]);
        }
        if (debug != null) {
            debug.exit(16384L, debugTag, messages[31]);
        }
    }

    ///--------------------------------------------------------------------------------------
    ///--------------------------------------------------------------------------------------
    ///-- NOTE: The underlying cipher is always used to encrypt, both for
    ///--       encryption and for decryption.
    ///----------------------------------------------------------------------------
    /// Resets the shift register to the IV.
    //----------------------------------------------------------------------------
    @Override
    public void reset() {
        if (debug != null) {
            debug.entry(16384L, debugTag, messages[20]);
        }

        //--- Initialize the shift register to the IV.
        System.arraycopy(iv, 0, shiftRegister, 0, blockSize);
        if (debug != null) {
            debug.exit(16384L, debugTag, messages[19]);
        }
    }
    
    //================================================================
    //-- Encrypt and decrypt operations.
    //================================================================

    //----------------------------------------------------------------------------
    /// This method is implements the encrypt operation.  Uses
    /// byte array for persistance.
    //----------------------------------------------------------------------------
    @Override
    void encrypt(byte[] p_in, int p_inOfs, int p_inLen, byte[] p_out, int p_outOfs)
            throws IllegalBlockSizeException {
        if (debug != null) {
            final Object[] msgArgs = {p_in, new Integer(p_inOfs),
                    new Integer(p_inLen), p_out, new Integer(p_outOfs)};
            debug.entry(16384L, debugTag, messages[50], msgArgs);
        }

        //-------------------------------------------------------------------------
        // Check the special case where the blocksize and feedback sizes are equal.
        // When they are equal, we don't need to shift data to the shift register.
        // For any other feedback value, place any remaining data after calculating
        // the keystream in in the shiftRegister after processing.
        //-------------------------------------------------------------------------
        int shift = blockSize - feedbackSize;

        int blocks = p_inLen / feedbackSize;
        int remainder = p_inLen % feedbackSize;

        if (shift == 0) {
            while (blocks-- > 0) {
                //-- Calculate the keystream block.
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for (int n = 0; n < blockSize; n++) {
                    //-- Get the output result and feedback value.
                    shiftRegister[n] = p_out[n + p_outOfs] = (byte) (keystream[n] ^ p_in[n + p_inOfs]);
                }
                p_inOfs += feedbackSize;
                p_outOfs += feedbackSize;
            }

            if (remainder > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for (int n = 0; n < remainder; n++) {
                    //-- Get the output result and feedback value.
                    shiftRegister[n] = p_out[n + p_outOfs] = (byte) (keystream[n] ^ p_in[n + p_inOfs]);
                }
            }
        } else {
            while (blocks-- > 0) {
                //-- Calculate the keystream block.
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, shift);
                for (int n = 0; n < feedbackSize; n++) {
                    //-- Get the output result and feedback value.
                    shiftRegister[n + shift] = p_out[n + p_outOfs] = (byte) (keystream[n] ^ p_in[n + p_inOfs]);
                }
                p_inOfs += feedbackSize;
                p_outOfs += feedbackSize;
            }

            if (remainder != 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, shift);
                for (int n = 0; n < remainder; n++) {
                    //-- Get the output result and feedback value.
                    shiftRegister[n + shift] = p_out[n + p_outOfs] = (byte) (keystream[n] ^ p_in[n + p_inOfs]);
                }
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugTag, messages[51]);
        }
        return;
    }

    //----------------------------------------------------------------------------
    /// This method is implements the decrypt operation.  Uses
    /// byte array for persistance.
    //----------------------------------------------------------------------------
    @Override
    void decrypt(byte[] p_in, int p_inOfs, int p_inLen, byte[] p_out, int p_outOfs)
            throws IllegalBlockSizeException {
        if (debug != null) {
            final Object[] msgArgs = {p_in, new Integer(p_inOfs),
                    new Integer(p_inLen), p_out, new Integer(p_outOfs)};
            debug.entry(16384L, debugTag, messages[14], msgArgs);
        }

        //-------------------------------------------------------------------------
        // Check the special case where the blocksize and feedback sizes are equal.
        // When they are equal, we don't need to shift data to the shift register.
        // For any other feedback value, place any remaining data after calculating
        // the keystream in in the shiftRegister after processing.
        //-------------------------------------------------------------------------
        int shift = blockSize - feedbackSize;

        int blocks = p_inLen / feedbackSize;
        int remainder = p_inLen % feedbackSize;

        if (shift == 0) {
            while (blocks-- > 0) {
                //-- Calculate the keystream block.
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for (int n = 0; n < blockSize; n++) {
                    //-- Get the feedback value and output result.
                    shiftRegister[n] = p_in[n + p_inOfs];
                    p_out[n + p_outOfs] = (byte) (p_in[n + p_inOfs] ^ keystream[n]);
                }
                p_outOfs += feedbackSize;
                p_inOfs += feedbackSize;
            }
            if (remainder > 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                for (int n = 0; n < remainder; n++) {
                    //-- Get the feedback value and output result.
                    shiftRegister[n] = p_in[n + p_inOfs];
                    p_out[n + p_outOfs] = (byte) (p_in[n + p_inOfs] ^ keystream[n]);
                }
            }
        } else {
            while (blocks-- > 0) {
                //-- Calculate the keystream block.
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, shift);
                for (int n = 0; n < feedbackSize; n++) {
                    //-- Get the feedback value and output result.
                    shiftRegister[n + shift] = p_in[n + p_inOfs];
                    p_out[n + p_outOfs] = (byte) (p_in[n + p_inOfs] ^ keystream[n]);
                }
                p_outOfs += feedbackSize;
                p_inOfs += feedbackSize;
            }

            if (remainder != 0) {
                cipher.encrypt(shiftRegister, 0, blockSize, keystream, 0);
                System.arraycopy(shiftRegister, feedbackSize, shiftRegister, 0, shift);
                for (int n = 0; n < remainder; n++) {
                    //-- Get the feedback value and output result.
                    shiftRegister[n + shift] = p_in[n + p_inOfs];
                    p_out[n + p_outOfs] = (byte) (p_in[n + p_inOfs] ^ keystream[n]);
                }
            }
        }

        if (debug != null) {
            debug.exit(16384L, debugTag, messages[13]);
        }
        return;
    }

    //----------------------------------------------------------------
    //-- Debug support.
    //----------------------------------------------------------------
    private static String debugTag;
    private static Debug debug;
    private static final String tag;
    private static final String[] messages;

    static {
        // Unmask the stored strings and initialize the trace facility.
        tag = decode("");
        messages = new String[52];
        for (int n = 0; n < messages.length; n++) {
            messages[n] = decode("");
        }
        debug = Debug.getInstance(decode(""));
        debugTag = decode("");
    }

    //----------------------------------------------------------------
    /// XORs each character with a repeating five-value mask.
    //----------------------------------------------------------------
    private static String decode(String p_masked) {
        char[] chars = p_masked.toCharArray();
        int n = 0;
        while (n < chars.length) {
            int mask;
            switch (n % 5) {
                case 0:
                    mask = 88;
                    break;
                case 1:
                    mask = 23;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 126;
                    break;
                default:
                    mask = 64;
                    break;
            }
            chars[n] = (char) (chars[n] ^ mask);
            n++;
        }
        return new String(chars).intern();
    }

}
