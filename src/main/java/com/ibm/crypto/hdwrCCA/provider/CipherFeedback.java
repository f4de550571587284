/*
 * Encrypts and decrypts whole blocks in propagating cipher block chaining (PCBC) mode on top of
 * another SymmetricCipher that does the single-block work. setCipher must run first, because it
 * fixes blockSize and allocates the register. Then initRandomIV or initWithSpec sets the IV and
 * loads it into the register. encrypt and decrypt chain each block through that register, which
 * after every block holds plaintext XOR ciphertext. reset reloads the IV into the register to
 * start a new chain.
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

class CipherFeedback extends SymmetricCipher implements FeedbackCipher
{
  /**
   * Set only by initRandomIV or initWithSpec and null before that; reset copies from it, and getIV
   * returns this same array.
   */
  private byte[] iv = null;
  /**
   * Chaining value of blockSize bytes, allocated by setCipher; it holds the IV right after init
   * and the plaintext XOR ciphertext of the last processed block afterwards.
   */
  private byte[] register;
  private SymmetricCipher underlyingCipher;
  /**
   * Stays -1 until setCipher succeeds; the IV length checks and every block loop use it.
   */
  private int blockSize = -1;

  private static final String algorithmName = decode("");

  /**
   * Trace labels, exception messages and the SecureRandom algorithm name, each picked by its index
   * at the point of use.
   */
  private static final String[] stringTable = {
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
    decode(""),
  };

  /**
   * Tracing calls throughout the class run only when this is non-null.
   */
  private static Debug debug = Debug.getInstance(decode(""));

  private static String debugClassName = decode("");

  /**
   * Reverses the XOR masking applied to the stored string constants.
   */
  private static String decode(String masked)
  {
    // Each character is XORed with one of five masks chosen by its position mod 5, so positions 0,
    // 5 and 10 share a mask; applying the same pass twice gives the input back.
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++)
      {
        int mask;
        switch (i % 5)
          {
          case 0:
            mask = 78;
            break;
          case 1:
            mask = 106;
            break;
          case 2:
            mask = 15;
            break;
          case 3:
            mask = 70;
            break;
          default:
            mask = 100;
            break;
          }
        chars[i] = (char)(chars[i] ^ mask);
      }
    // Interning lets equal constants share one String instance.
    return new String(chars).intern();
  }

  @Override
  public String getFeedback()
  {
    if ( debug != null )
      {
        debug.entry(16384L, debugClassName, stringTable[18]);
        debug.exit(16384L, debugClassName, stringTable[16], stringTable[15]);
      }
    return stringTable[17];
  }

  void setCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException
  {
    if ( debug != null )
      debug.entry(16384L, debugClassName, stringTable[10], cipher);
    // The assignment inside the condition stores the cipher's block size even when it is rejected;
    // a null cipher short-circuits and leaves blockSize unchanged, while a size of 0 or less
    // throws.
    if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
      {
        if ( debug != null )
          debug.text(16384L, debugClassName, stringTable[11], stringTable[13]);
        throw new NoSuchAlgorithmException(stringTable[12]);
      }

    underlyingCipher = cipher;
    // A fresh register sized to the block discards any previous chain, so init must follow
    // setCipher.
    register = new byte[blockSize];
    if ( debug != null )
      debug.exit(16384L, debugClassName, stringTable[14]);
  }

  @Override
  int getBlockSize()
  {
    if ( debug != null )
      debug.entry(16384L, debugClassName, stringTable[5]);
    
    if ( debug != null )
      debug.exit(16384L, debugClassName, stringTable[4], blockSize);
    return blockSize;
  }

  /**
   * @return the IV for this cipher.
   */
  @Override
  public byte[] getIV()
  {
    if ( debug != null )
      debug.entry(16384L, debugClassName, stringTable[9]);
    
    if ( debug != null )
      debug.exit(16384L, debugClassName, stringTable[8], iv);
    return iv;
  }

  @Override
  void initRandomIV(Key key) throws InvalidKeyException
  {
    if ( debug != null )
      debug.entry(16384L, debugClassName, stringTable[36], key);
    
    // The key goes to the underlying cipher first, so the block encryptions below use it; this
    // class creates its own IV separately.
    underlyingCipher.initRandomIV(key);

    SecureRandom rand;

    try
      {
        // This asks for a named generator and falls back to the default SecureRandom if that
        // algorithm is unavailable.
        rand = SecureRandom.getInstance(stringTable[34]);
      }
    catch (NoSuchAlgorithmException e)
      {
        if ( debug != null )
          debug.exception(16384L, debugClassName, stringTable[35], e);
        rand = new SecureRandom();
      }

    iv = new byte[blockSize];
    rand.nextBytes(iv);

    // Loading the IV into the register makes the first block compute E(IV XOR P1).
    System.arraycopy(iv, 0, register, 0, blockSize);
    if ( debug != null )
      debug.exit(16384L, debugClassName, stringTable[33]);
  }

  @Override
  void initWithSpec(Key key,
                           AlgorithmParameterSpec spec)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if ( debug != null )
      debug.entry(16384L, debugClassName, stringTable[28], key, spec);
    // A null spec fails every branch and ends in the final else, which throws.
    if (spec != null && spec instanceof IvParameterSpec)
      {
        IvParameterSpec ivSpec = (IvParameterSpec)spec;

        // The IV length must equal blockSize exactly, so an 8-byte block cipher needs an 8-byte
        // IV.
        if (((iv = ivSpec.getIV()) == null) ||
            iv.length != blockSize)
          {
            if ( debug != null )
              debug.text(16384L, debugClassName, stringTable[32], stringTable[25]);
            throw new InvalidAlgorithmParameterException(stringTable[26]);
          }

        System.arraycopy(iv, 0, register, 0, blockSize);

        // Only the key is passed down here; the IV stays in this class's register, because this
        // class does all the chaining.
        underlyingCipher.initRandomIV(key);
      }
    else if (spec != null && spec instanceof RC5ParameterSpec)
      {
        // The IV must be exactly 8 bytes; the whole spec is then passed down so the underlying
        // cipher also receives its other parameters.
        if (((iv = ((RC5ParameterSpec)spec).getIV()) == null) ||
            iv.length != 8)
          {
            if ( debug != null )
              debug.text(16384L, debugClassName, stringTable[23], stringTable[29]);
            throw new InvalidAlgorithmParameterException(stringTable[30]);
          }

        System.arraycopy(iv, 0, register, 0, blockSize);

        underlyingCipher.initWithSpec(key, spec);
      }
    else if (spec != null && spec instanceof RC2ParameterSpec)
      {
        // The same 8-byte IV rule applies here, and again the spec is forwarded to the underlying
        // cipher.
        if (((iv = ((RC2ParameterSpec)spec).getIV()) == null) ||
            iv.length != 8)
          {
            if ( debug != null )
              debug.text(16384L, debugClassName, stringTable[27], stringTable[19]);
            throw new InvalidAlgorithmParameterException(stringTable[22]);
          }

        System.arraycopy(iv, 0, register, 0, blockSize);

        underlyingCipher.initWithSpec(key, spec);
        }
    else
      {
        // Any other parameter type is rejected, and the underlying cipher is left uninitialized by
        // this call.
        if ( debug != null )
          debug.text(16384L, debugClassName, stringTable[31], stringTable[20]);
        throw new InvalidAlgorithmParameterException(stringTable[24]);
      }
    if ( debug != null )
      debug.exit(16384L, debugClassName, stringTable[21]);
  }

  /**
   * Restores the feedback register to the IV.
   */ 
  @Override
  public void reset()
  {
    if ( debug != null )
      debug.entry(16384L, debugClassName, stringTable[3]);
    
    // Reloading the IV makes the next encrypt or decrypt begin a new chain; iv must already be set
    // by an init method.
    System.arraycopy(iv, 0, register, 0, blockSize);
    if ( debug != null )
      debug.exit(16384L, debugClassName, stringTable[2]);
  }

  /**
   * @param in Input buffer
   * @param inOffset Offset in buffer
   * @param len Length of the input data to be enciphered
   * @param out Output buffer
   * @param outOffset Offset in output buffer
   * @exception IllegalBlockSizeException Thrown by the underlying cipher
   */
  @Override
  public void encrypt(byte[] in, int inOffset, int len, byte out[],
                      int outOffset) throws IllegalBlockSizeException
  {

    // Exclusive end of the input, used to stop the block loop.
    int finalOffset = inOffset + len;

    if ( debug != null )
      {
        Object[] args = {
          in,
          new Integer(inOffset),
          new Integer(len),
          out,
          new Integer(outOffset)
        };
        debug.entry(16384L, debugClassName, stringTable[1], args);
      }
    // Each pass handles one whole block. With blockSize 8 and len 16 it runs twice: C1 = E(IV^P1),
    // then the register becomes P1^C1 and C2 = E(P1^C1^P2).
    while (inOffset < finalOffset)
      {
        // Mixes this plaintext block into the chaining value before encryption.
        for (int i = 0; i < blockSize; i++)
          register[i] ^= in[i + inOffset];

        // The encrypted register is written straight to out as this block's ciphertext.
        underlyingCipher.encrypt(register, 0, blockSize, out, outOffset);

        // next register is plaintext XOR ciphertext of this block
        for (int i = 0; i < blockSize; i++)
          register[i] = (byte)(in[i + inOffset] ^ out[i + outOffset]);

        // Both offsets advance by one block, so input and output stay aligned.
        inOffset += blockSize;
        outOffset += blockSize;

      }
    if ( debug != null )
      debug.exit(16384L, debugClassName, stringTable[0]);
    
  }

  /**
   * @param in Input buffer
   * @param inOffset Offset in buffer
   * @param len Length of the input data to be deciphered
   * @param out Output buffer
   * @param outOffset Offset in output buffer
   * @exception IllegalBlockSizeException Thrown by the underlying cipher
   */
  @Override
  public void decrypt(byte[] in, int inOffset, int len, byte[] out,
                      int outOffset) throws IllegalBlockSizeException
  {


    // Exclusive end of the ciphertext, used to stop the block loop.
    int finalOffset = inOffset + len;
    if ( debug != null )
      {
        Object[] args = {
          in,
          new Integer(inOffset),
          new Integer(len),
          out,
          new Integer(outOffset)
        };
        debug.entry(16384L, debugClassName, stringTable[6], args);
      }
    // This mirrors encrypt: with register = IV, P1 = D(C1)^IV, then the register becomes P1^C1 for
    // the next block.
    while (inOffset < finalOffset)
      {
        // The raw block decryption goes straight into out, and the next loop turns it into
        // plaintext in place.
        underlyingCipher.decrypt(in, inOffset, blockSize, out, outOffset);

        for (int i = 0; i < blockSize; i++)
          out[i + outOffset] ^= register[i];

        // next register is plaintext XOR ciphertext of this block
        for (int i = 0; i < blockSize; i++)
          register[i] = (byte)(out[i + outOffset] ^ in[i + inOffset]);


        // Offsets move by a whole block, matching the one-block steps of encrypt.
        inOffset += blockSize;
        outOffset += blockSize;
      }
    if ( debug != null )
      debug.exit(16384L, debugClassName, stringTable[7]);
    
  }
}
