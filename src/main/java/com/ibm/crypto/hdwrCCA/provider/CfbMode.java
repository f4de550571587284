/*
 * Implements a chaining mode on top of another SymmetricCipher. To encrypt, each plaintext block
 * is XORed with a register and then passed to the underlying cipher's encrypt, and the resulting
 * ciphertext block becomes the next register. Decryption reverses this with the underlying
 * decrypt. setCipher must run first, because it fixes blockSize and allocates the buffer and
 * register arrays that every other method uses. Then initKey or initWithSpec sets iv and loads it
 * into the register, and reset reloads it so a new message starts from the same vector.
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

/**
 * the CfbMode class chains each block with the previous ciphertext block
 * of the underlying cipher.
 */
class CfbMode extends SymmetricCipher implements FeedbackCipher
{

    /**
     * Every trace call is guarded by a null check on this field, so it may be null.
     */
    private static Debug debug;
    private static String className;

    private static final String modeName;
    /**
     * Stays -1 until setCipher succeeds. After that it is the length of every processed block, of
     * buffer and register, and of any generated iv.
     */
    private int blockSize = -1;
    private SymmetricCipher cipher;
    /**
     * Scratch block that holds plaintext XOR register before encryption, or the underlying
     * cipher's decryption output before the XOR.
     */
    private byte[] buffer;
    /**
     * Feedback register: it starts as a copy of iv, and after each block it holds the last
     * ciphertext block processed, in both directions.
     */
    private byte[] register;
    /**
     * Null until initKey or initWithSpec runs. reset copies from it, so an init method must run
     * before reset.
     */
    private byte[] iv = null;

    /**
     * Table of 47 texts that the methods index directly for trace labels and exception messages.
     */
    private static final String[] strings;


    // the mode name of the object
    @Override
    public String getFeedback()
    {
        if (debug != null)
        {
            debug.entry(16384L, className,
                        strings[17]);
        }

        if (debug != null)
        {
            debug.exit(16384L, className,
                       strings[14], strings[16]);
        }

        // Returns the same table entry on every call, whatever the cipher or key.
        return strings[15];
    }


    /*
        set the underlying cipher object which was used to create this mode
        object.
    */
    void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException
    {
        if (debug != null)
        {
            debug.entry(16384L, className,
                        strings[43], cipher);
        }

        // check the cipher is valid
        if ((cipher == null) || ((blockSize = cipher.getBlockSize()) <= 0))
        {
            if (debug != null)
            {
                debug.text(16384L, className,
                           strings[44], strings[46]);
            }

            // Reached for a null cipher or a non-positive block size. For a non-null cipher, the
            // assignment inside the condition has already overwritten blockSize by this point.
            throw new NoSuchAlgorithmException(strings[45]);
        }

        this.cipher = cipher;
        // Both arrays are sized here. Calling setCipher again replaces them, and the new register
        // is all zeros until an init method loads iv into it.
        buffer = new byte[blockSize];
        register = new byte[blockSize];

        if (debug != null)
        {
            debug.exit(16384L, className,
                       strings[42]);
        }
    }


    // get the block length of the underlying cipher
    @Override
    int getBlockSize()
    {
        if (debug != null)
        {
            debug.entry(16384L, className,
                        strings[9]);
        }

        if (debug != null)
        {
            debug.exit(16384L, className,
                       strings[8], new Integer(blockSize));
        }

        // Returns -1 if setCipher has not yet succeeded.
        return blockSize;
    }


    // get the initial vector
    @Override
    public byte[] getIV()
    {
        if (debug != null)
        {
            debug.entry(16384L, className,
                        strings[41]);
        }

        if (debug != null)
        {
            debug.exit(16384L, className,
                       strings[40], iv);
        }

        // Returns the stored array itself, not a copy, and returns null before any init.
        return iv;
    }


    /*
            initialise the secret key
    */
    @Override
    void initKey(Key key) throws InvalidKeyException
    {
        if (debug != null)
        {
            debug.entry(16384L, className,
                        strings[4], key);
        }

        // key must be non-null, because getFormat is called without a check. Keys whose format
        // matches either of two table entries are not passed to the underlying cipher. Any other
        // key goes to cipher.initKey, and its InvalidKeyException propagates.
        if (!key.getFormat().equalsIgnoreCase(strings[7]) &&
            !key.getFormat().equalsIgnoreCase(strings[6]))
        {
            cipher.initKey(key);
        }

        // create a random initial vector
        SecureRandom sr;

        try
        {
            // Asks for a named SecureRandom algorithm and falls back to the default SecureRandom
            // if that algorithm is unavailable, so key setup does not fail for this reason.
            sr = SecureRandom.getInstance(strings[3]);
        }
        catch (NoSuchAlgorithmException e)
        {
            if (debug != null)
            {
                debug.exception(16384L, className,
                                strings[5], e);
            }

            sr = new SecureRandom();
        }

        // Each call makes a fresh random one-block iv, so two initKey calls give different
        // vectors. A caller must read it through getIV to decrypt later.
        iv = new byte[blockSize];
        sr.nextBytes(iv);

        // set the initial register
        System.arraycopy(iv, 0, register, 0, blockSize);

        if (debug != null)
        {
            debug.exit(16384L, className,
                       strings[2]);
        }
    }


    /**
     * Like initKey, but takes iv from an IvParameterSpec instead of generating one. A null key
     * gives InvalidKeyException. A null spec or any other spec type gives
     * InvalidAlgorithmParameterException, and only after the key has already been handed to the
     * underlying cipher.
     */
    @Override
    void initWithSpec(Key key,
                      AlgorithmParameterSpec paramSpec)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (debug != null)
        {
            debug.entry(16384L, className,
                        strings[38], key, paramSpec);
        }

        if (key == null)
        {
            if (debug != null)
            {
                debug.text(16384L, className,
                           strings[24], strings[39]);
            }

            throw new InvalidKeyException(strings[20]);
        }


        if (!key.getFormat().equalsIgnoreCase(strings[28]) &&
            !key.getFormat().equalsIgnoreCase(strings[34]))
        {
            cipher.initKey(key);
        }

        // are we init from a parameter specification class?
        if ((paramSpec != null) &&
                 (paramSpec instanceof IvParameterSpec))
        {
            IvParameterSpec cfbSpec = (IvParameterSpec)paramSpec;

            // get the initial vector from the param spec
            iv = cfbSpec.getIV();

            // check the initial vector
            if ((key instanceof DESKey) || (key instanceof DESedeKey))
            {
                // DES and DESede keys need an iv of exactly 8 bytes. For example, a 16-byte vector
                // is rejected here even though it is a valid AES length.
                if ((iv == null) || (iv.length != 8))
                {
                    if (debug != null)
                    {
                        if (iv == null)
                        {
                            debug.text(16384L, className,
                                       strings[29], strings[21]);
                        }
                        else
                        {
                            debug.text(16384L, className,
                                       strings[35], strings[26] + iv.length);
                        }
                    }

                    throw new InvalidAlgorithmParameterException(strings[31]);
                }
            }
            // check the initial vector
            else if (key instanceof AESKey)
            {
                // AES keys need an iv of exactly 16 bytes. A null iv or any other length is
                // rejected before the register is touched.
                if ((iv == null) || (iv.length != 16))
                {
                    if (debug != null)
                    {
                        if (iv == null)
                        {
                            debug.text(16384L, className,
                                       strings[22], strings[27]);
                        }
                        else
                        {
                            debug.text(16384L, className,
                                       strings[25], strings[32] + iv.length);
                        }
                    }

                    throw new InvalidAlgorithmParameterException(strings[33]);
                }
            }
            else
            {
                if (debug != null)
                {
                    debug.text(16384L, className,
                               strings[30], strings[37] + key.getAlgorithm());
                }

                // Any other key type needs an iv exactly one underlying block long.
                if ((iv == null) || (iv.length != blockSize))
                {
                    throw new InvalidAlgorithmParameterException(strings[33]);
                }
            }

            // set the initial register
            System.arraycopy(iv, 0, register, 0, blockSize);

            // At this point the register holds the first blockSize bytes of the supplied iv, and
            // iv is kept for later reset calls.
            if (debug != null)
            {
                debug.exit(16384L, className,
                           strings[23]);
            }
        }
        else
        {
            if (debug != null)
            {
                debug.text(16384L, className,
                           strings[36], strings[19]);
            }

            throw new InvalidAlgorithmParameterException(strings[18]);
        }
    }


    // reset any internal and cipher parameters
    @Override
    public void reset()
    {
        // Copies iv back into the register so the next encrypt or decrypt restarts the chain.
        // System.arraycopy throws NullPointerException if no init method has set iv yet.
        if (debug != null)
        {
            debug.entry(16384L, className,
                        strings[12]);
        }

        // set the initial register
        System.arraycopy(iv, 0, register, 0, blockSize);

        if (debug != null)
        {
            debug.exit(16384L, className,
                       strings[13]);
        }
    }


    /*
        encrypt len bytes of data
    */
    @Override
    void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
    throws IllegalBlockSizeException
    {
        if (debug != null)
        {
            Object[] objs = new Object[] {in, new Integer(inOfs), new Integer(len),
                                          out, new Integer(outOfs),
                                         };

            debug.entry(16384L, className,
                        strings[11], objs);
        }

        // encrypt one block at a time
        for (int i = inOfs, j = inOfs + len; i < j;
             i += blockSize, outOfs += blockSize)
        {
            // XOR the data with the register
            for (int loop = 0; loop < blockSize; loop++)
            {
                // len must be a whole multiple of blockSize, because each pass reads a full block.
                // For example, with blockSize 8, inOfs 0 and len 16, passes run at i = 0 and i =
                // 8. Each encrypted block is then copied from out into the register, so the next
                // block chains off that ciphertext.
                buffer[loop] = (byte)(in[i + loop] ^ register[loop]);
            }

            // encrypt the chained block
            cipher.encrypt(buffer, 0, blockSize, out, outOfs);

            // update the shift register (feedback)
            System.arraycopy(out, outOfs, register, 0, blockSize);
        }

        if (debug != null)
        {
            debug.exit(16384L, className,
                       strings[10]);
        }
    }


    /*
            decrypt len bytes of data
    */
    @Override
    void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs)
    throws IllegalBlockSizeException
    {
        // The end offset is fixed before inOfs advances in the loop. len must be a whole multiple
        // of blockSize.
        int endOfs = inOfs + len;

        if (debug != null)
        {
            Object[] objs = new Object[] {in, new Integer(inOfs), new Integer(len),
                                          out, new Integer(outOfs),
                                         };

            debug.entry(16384L, className,
                        strings[1], objs);
        }

        byte[] tmp = null;

        // if in buffer is out buffer check if the data overwrites
        if ((in == out) && (inOfs >= outOfs) &&
            ((inOfs - outOfs) < blockSize))
        {
            // When in and out are the same array and the output starts less than one block before
            // the input, writing plaintext overwrites ciphertext that the register still needs.
            // For example, with blockSize 8 and inOfs equal to outOfs, block 0's plaintext lands
            // on in[0..7] before those bytes are copied into the register. The clone keeps the
            // original ciphertext.
            tmp = in.clone();
        }

        // decrypt one block at a time
        while (inOfs < endOfs)
        {
            // decrypt the ciphertext block
            cipher.decrypt(in, inOfs, blockSize, buffer, 0);

            // XOR the data with the register producing the plaintext
            for (int loop = 0; loop < blockSize; loop++)
            {
                // Plaintext is written before the register update. That ordering is why the
                // register is read from tmp whenever the overlap above was detected.
                out[loop + outOfs] = (byte)(buffer[loop] ^ register[loop]);
            }

            // update the shift register (feedback)

            if (tmp == null)
            {
                // The register takes the ciphertext block, not the plaintext, mirroring encrypt,
                // so the next block is decrypted against the same value that encrypted it.
                System.arraycopy(in, inOfs, register, 0, blockSize);
            }
            else
            {
                System.arraycopy(tmp, inOfs, register, 0, blockSize);
            }

            inOfs += blockSize;
            outOfs += blockSize;
        }

        if (debug != null)
        {
            debug.exit(16384L, className,
                       strings[0]);
        }
    }


    // XOR-decode an encoded string constant
    private static String decode(String encoded)
    {
        // The key for each character is chosen by its position modulo 5, so positions 0, 5 and 10
        // share one key. XOR is its own inverse, so the same routine both encodes and decodes.
        char[] chars = encoded.toCharArray();

        for (int pos = 0; pos < chars.length; pos++)
        {
            chars[pos] = (char)(chars[pos] ^ ((pos % 5 == 0) ? 36 : (pos % 5 == 1) ? 7 : (pos % 5 == 2) ? 57 : (pos % 5 == 3) ? 63 : 50));
        }

        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }


    static
    {
        // Runs once when the class loads. It builds the 47-entry table that every method indexes,
        // then obtains the Debug instance that the null-checked trace calls use.
        modeName = decode("");

        String[] decoded = new String[47];

        for (int k = 0; k < decoded.length; k++)
        {
            decoded[k] = decode("");
        }

        strings = decoded;

        debug = Debug.getInstance(decode(""));
        className = decode("");
    }


}
