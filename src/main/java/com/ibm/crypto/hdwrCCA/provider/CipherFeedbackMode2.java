/*
 * Wraps a block cipher so that it processes data in segments of segmentBytes rather than whole
 * blocks. attachCipher must run first: it records the block size, allocates the keystream buffer
 * and the register, and clamps the segment size. init then keys the wrapped cipher and loads the
 * register from a random or supplied IV. encrypt and decrypt both run the wrapped cipher's encrypt
 * on the register, XOR the leading bytes with the data and shift those cipher bytes into the
 * register, so both directions produce the same keystream. reset reloads the register from the
 * stored IV.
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

// Feedback mode with a configurable segment size (8 bytes by default); the
// underlying cipher's output is fed back into the register and XORed with the data.
class CipherFeedbackMode2 extends SymmetricCipher implements FeedbackCipher {

  /**
   * Not read anywhere below; the labels and messages used by the methods all come from strings.
   */
  private static final String cipherName;
  /**
   * The block cipher whose encrypt produces each keystream block; it stays null until attachCipher
   * succeeds.
   */
  private SymmetricCipher cipher;
  /**
   * Holds one block of the wrapped cipher's output, sized to blockSize in attachCipher and
   * overwritten on every segment.
   */
  private byte keyStream[];
  /**
   * The IV that was last set by init, kept so that reset can rebuild the register; it stays null
   * until init runs.
   */
  private byte iv[] = null;
  private byte feedbackRegister[] = null;
  /**
   * Stays -1 until attachCipher reads the wrapped cipher's block size.
   */
  private int blockSize = -1;
  /**
   * The segment length in bytes, which attachCipher clamps so it never exceeds blockSize.
   */
  private int segmentBytes = 8;
 /**
  * Every trace call checks this for null first, so the class works with no debug instance.
  */
 static private Debug debug = null;
 static private String sourceName = null;
private static final String[] strings;
 static {
  cipherName = decode("");
  // Methods use these decoded entries by index, so reordering or removing one would change which
  // label or message each call uses.
  String[] tmp = new String[] {
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", "",
    "", "", ""
  };
  for (int k = 0; k < tmp.length; k++)
   tmp[k] = decode(tmp[k]);
  strings = tmp;
  debug = Debug.getInstance(decode(""));
  sourceName = decode("");
 }

  // Decodes a string of the static table: each char is XORed with a repeating five-value key
  private static String decode(String encoded) {
   char ch[] = encoded.toCharArray();
   int k = 0;
   while (k < ch.length) {
    ch[k]=(char)(ch[k]^(k%5==0?127:k%5==1?24:k%5==2?109:k%5==3?114:10));
    k++;
   }
   // Interning makes equal decoded strings share one instance.
   return new String(ch).intern();
  }

     public CipherFeedbackMode2() {  
    if(debug!=null) { debug.entry(16384L,                                sourceName    ,strings[39]); debug.exit(16384L,sourceName,strings[40]);      
}
  }
  public CipherFeedbackMode2(int segmentSizeInBytes) {

    if(debug!=null) { debug.entry(16384L,                                sourceName    ,strings[6], new Integer(segmentSizeInBytes)); debug.exit(16384L,sourceName,strings[5]);      
}

    // The value is not checked here; attachCipher lowers it to the block size, but zero or a
    // negative value would reach the division in encrypt and decrypt.
    this.segmentBytes = segmentSizeInBytes;
  }
  @Override
  public String getFeedback() {
    if(debug!=null) { debug.entry(16384L,                                sourceName    ,strings[35]); debug.exit(16384L,sourceName,strings[38],strings[37]);      
}
    return strings[36];
  }

  void attachCipher(SymmetricCipher cipher) throws NoSuchAlgorithmException {
    if(debug!=null) {debug.entry(16384L,sourceName,strings[3],cipher);};
    // The assignment inside the test stores the block size even when it is not positive and the
    // method then throws.
    if (cipher == null || (this.blockSize=cipher.getBlockSize()) <= 0) { 
     if(debug!=null) {debug.text(16384L,sourceName, strings[4],strings[0]);}; throw new NoSuchAlgorithmException(strings[1]);
    }
    this.cipher = cipher;
    this.keyStream = new byte[blockSize];
    this.feedbackRegister = new byte[blockSize];
    // For example, asking for 16-byte segments over an 8-byte block cipher gives 8-byte segments.
    if (segmentBytes > blockSize){
      segmentBytes = blockSize;
    }
    if(debug!=null) {debug.exit(16384L,sourceName,strings[2]);};
  }
  @Override
  public byte[] getIV() {
    if(debug!=null) {debug.entry(16384L,sourceName,strings[8]);};
if(debug!=null) {debug.exit(16384L,sourceName,strings[7],iv);};
return this.iv;
  }

  @Override
  public int getBlockSize() {
    if(debug!=null) {debug.entry(16384L,sourceName,strings[17]);};
if(debug!=null) {debug.exit(16384L,sourceName,strings[18],blockSize);};
return this.blockSize;
  }

  public int getStreamUnitSize(){
    if(debug!=null) {debug.entry(16384L,sourceName,strings[16]);};
if(debug!=null) {debug.exit(16384L,sourceName,strings[15],segmentBytes*8);};
// Reports bits, not bytes: the default of 8 bytes gives 64.
return segmentBytes*8;
  }

  @Override
  void init (Key key) throws InvalidKeyException{
    if(debug!=null) {debug.entry(16384L,                                sourceName    ,strings[11],key);};
    // The wrapped cipher is keyed before the IV exists, and feedbackRegister must already be
    // allocated by attachCipher.
    cipher.init(key);
    SecureRandom srand = null;
    try{
      // If the named generator is missing, the exception is traced and the platform default
      // SecureRandom is used instead.
      srand = SecureRandom.getInstance(strings[10]);
    }catch(NoSuchAlgorithmException e){
      if(debug!=null) {debug.exception(16384L,sourceName,strings[12],e);};
      srand = new SecureRandom ();
    }
    // A fresh random IV of one block is made on every call, and the caller can read it back
    // through getIV.
    iv = new byte[blockSize];
    srand.nextBytes (iv);
    System.arraycopy (iv, 0, feedbackRegister, 0, blockSize);
    if(debug!=null) {debug.exit(16384L,                                sourceName    ,strings[9]);};
  }

  @Override
  void init (Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
    if(debug!=null) {debug.entry(16384L,                                sourceName    ,strings[21],key,params);};
      if (params instanceof IvParameterSpec) {
	 iv = ((IvParameterSpec) params).getIV ();
	 if (iv == null) {
           if(debug!=null) {debug.text(16384L,sourceName,strings[26],strings[33]);};
           throw new InvalidAlgorithmParameterException(strings[29]);
         }
         // A plain IV is accepted only when it is exactly one block long, and the wrapped cipher
         // is keyed only after this check passes.
         if (iv.length == blockSize) {
	    System.arraycopy (iv, 0, feedbackRegister, 0, feedbackRegister.length);
         } else {
           if(debug!=null) {debug.text(16384L,sourceName,strings[26],strings[33]);};
           throw new InvalidAlgorithmParameterException(strings[29]);
         }
         cipher.init(key);
      } else if (params instanceof RC5ParameterSpec) {
	 iv = ((RC5ParameterSpec) params).getIV ();
	 if (iv == null) {
           if(debug!=null) {debug.text(16384L,sourceName,strings[30],strings[22]);};
           throw new InvalidAlgorithmParameterException(strings[34]);
         }
         // RC5 and RC2 IVs are accepted only at 8 bytes, and their full spec goes to the wrapped
         // cipher so that its own parameters also apply.
         if (iv.length == 8){
	    System.arraycopy (iv, 0, feedbackRegister, 0, blockSize);
         } else {
           if(debug!=null) {debug.text(16384L,sourceName,strings[30],strings[22]);};
           throw new InvalidAlgorithmParameterException(strings[34]);
         }
         cipher.init(key, params);
      } else if (params instanceof RC2ParameterSpec) {
        iv = ((RC2ParameterSpec)params).getIV();
	if (iv == null) {
           if(debug!=null) {debug.text(16384L,sourceName,strings[31],strings[24]);};
           throw new InvalidAlgorithmParameterException(strings[28]);
	}
        if(iv.length != 8) {
           if(debug!=null) {debug.text(16384L,sourceName,strings[31],strings[24]);};
           throw new InvalidAlgorithmParameterException(strings[28]);
        }
        System.arraycopy (iv, 0, feedbackRegister, 0, blockSize);
	cipher.init(key,params);
      } else {
         if(debug!=null) {debug.text(16384L,sourceName,strings[23],strings[27]);};
         throw new InvalidAlgorithmParameterException (strings[32]);
      }
    if(debug!=null) {debug.exit(16384L,                                sourceName    ,strings[25]);};
  }

  @Override
  public void reset () {
    if(debug!=null) {debug.entry(16384L,sourceName,strings[20]);};
    // Depends on init having set iv; before that, iv is null.
    System.arraycopy (iv, 0, feedbackRegister, 0, feedbackRegister.length);
    if(debug!=null) {debug.exit(16384L,sourceName,strings[19]);};
  }

  @Override
  void encrypt(byte[] data, int offset, int len, byte[] out, int outOff)
       throws IllegalBlockSizeException {
    // For example, an 8-byte block with 4-byte segments gives a complement of 4. A len of 10 then
    // gives two full segments and 2 extra bytes.
    int complement = blockSize-segmentBytes;
    int cipherBlocks = len/segmentBytes;
    int extraBytes = len%segmentBytes;

    if(debug!=null) {debug.entry(16384L,sourceName,strings[42],

                                new Object[]{data,new Integer(offset),

                                new Integer(len),out,new Integer(outOff)});}
    // When the segment fills the whole block, the new keystream simply replaces the register and
    // no shift is needed.
    if (complement == 0)
      for (int i=0; i < cipherBlocks; i++) {
        cipher.encrypt (feedbackRegister, 0, blockSize, keyStream, 0);
        for (int j=0; j < segmentBytes; j++)
           out[j+outOff] = (byte) (keyStream[j] ^ data[j+offset]);
        System.arraycopy (keyStream, 0, feedbackRegister, 0, segmentBytes);
        offset += segmentBytes;
        outOff += segmentBytes;
      }
    else
      for (int i=0; i < cipherBlocks; i++) {
        cipher.encrypt (feedbackRegister, 0, blockSize, keyStream, 0);
        for (int j=0; j < segmentBytes; j++)
           out[j+outOff] = (byte) (keyStream[j] ^ data[j+offset]);
        // Shifts the register left by one segment and then appends the first segmentBytes of
        // keystream. With a 1-byte segment, seven old bytes move forward and one new byte fills
        // the last slot.
        System.arraycopy (feedbackRegister, segmentBytes, feedbackRegister, 0, complement);
        System.arraycopy (keyStream, 0, feedbackRegister, complement, segmentBytes);
        offset += segmentBytes;
        outOff += segmentBytes;
      }

    // The trailing partial segment uses only extraBytes of keystream, but the register still
    // advances by a full segment. A following call therefore does not continue inside that
    // segment.
    if (extraBytes > 0) {
      cipher.encrypt (feedbackRegister, 0, blockSize, keyStream, 0);
      for (int j=0; j < extraBytes; j++)
         out[j+outOff] = (byte) (keyStream[j] ^ data[j+offset]);
      if (complement == 0) {
        System.arraycopy (keyStream, 0, feedbackRegister, 0, segmentBytes);
      } else {
        System.arraycopy (feedbackRegister, segmentBytes, feedbackRegister, 0, complement);
        System.arraycopy (keyStream, 0, feedbackRegister, complement, segmentBytes);
      }
    }
    if(debug!=null) {debug.exit(16384L,                                sourceName    ,strings[41]);}

  }

  @Override
  void decrypt(byte[] data, int offset, int len, byte[] out, int outOff)
       throws IllegalBlockSizeException {
    // The arithmetic matches encrypt, so the same length splits into the same segments and extra
    // bytes.
    int complement = blockSize-segmentBytes;
    int cipherBlocks = len/segmentBytes;
    int extraBytes = len%segmentBytes;

    if(debug!=null) {debug.entry(16384L,sourceName,strings[14],

                                new Object[]{data,new Integer(offset),

                                new Integer(len),out,new Integer(outOff)});}
    if (complement == 0)
      for (int i=0; i < cipherBlocks; i++) {
        // Decryption also calls the wrapped cipher's encrypt. The keystream depends only on the
        // register, so XOR with the same bytes undoes encryption.
        cipher.encrypt (feedbackRegister, 0, blockSize, keyStream, 0);
        for (int j=0; j < segmentBytes; j++)
           out[j+outOff] = (byte) (data[j+offset] ^ keyStream[j]);
        // The register takes the keystream, not the input data, in the same way as in encrypt.
        // This keeps the two directions in step when they start from the same IV.
        System.arraycopy (keyStream, 0, feedbackRegister, 0, segmentBytes);
        outOff += segmentBytes;
        offset += segmentBytes;
      }
    else
      for (int i=0; i < cipherBlocks; i++) {
        cipher.encrypt (feedbackRegister, 0, blockSize, keyStream, 0);
        for (int j=0; j < segmentBytes; j++)
           out[j+outOff] = (byte) (data[j+offset] ^ keyStream[j]);
        System.arraycopy (feedbackRegister, segmentBytes, feedbackRegister, 0, complement);
        System.arraycopy (keyStream, 0, feedbackRegister, complement, segmentBytes);
        outOff += segmentBytes;
        offset += segmentBytes;
      }

    // As in encrypt, a partial tail still shifts the register by a whole segment.
    if (extraBytes > 0) {
      cipher.encrypt (feedbackRegister, 0, blockSize, keyStream, 0);
      for (int j=0; j < extraBytes; j++)
         out[j+outOff] = (byte) (data[j+offset] ^ keyStream[j]);
      if (complement == 0) {
        System.arraycopy (keyStream, 0, feedbackRegister, 0, segmentBytes);
      } else {
        System.arraycopy (feedbackRegister, segmentBytes, feedbackRegister, 0, complement);
        System.arraycopy (keyStream, 0, feedbackRegister, complement, segmentBytes);
      }
    }
    if(debug!=null) {debug.exit(16384L,                                sourceName    ,strings[13]);}

  }
}
