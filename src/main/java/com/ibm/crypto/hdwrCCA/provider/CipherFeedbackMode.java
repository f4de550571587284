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

class CipherFeedbackMode extends SymmetricCipher implements FeedbackCipher {

	private static final String modeLabel = decode("");
	private static final String[] messages = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode("")
	};
	private static Debug debug = Debug.getInstance(decode(""));
	private static String className = decode("");

	private SymmetricCipher underlyingCipher;

	private byte[] iv = null;
	private byte[] feedbackRegister = null;

	private byte[] keystream; //holds the underlying cipher's output for the current unit

	private int blockSize = -1;                  //block size
	private int streamUnitBytes = 8; //Default stream unit size in bytes

	// Reverses the XOR masking applied to the embedded strings.
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 5) {
				case 0:
					mask = 14;
					break;
				case 1:
					mask = 54;
					break;
				case 2:
					mask = 23;
					break;
				case 3:
					mask = 95;
					break;
				default:
					mask = 22;
					break;
			}
			chars[k] = (char) (chars[k] ^ mask);
		}
		return new String(chars).intern();
	}

	public CipherFeedbackMode() {
		if (debug != null) {
			  debug.entry(16384L, className, messages[35]);
			  debug.exit(16384L, className, messages[36]);
		}
	}

	public CipherFeedbackMode(int streamUnitBytes) {
		if(debug != null) {
			debug.entry(16384L, className, messages[33], new Integer(streamUnitBytes));
		}
		this.streamUnitBytes = streamUnitBytes;
		
		if (debug != null) {
			debug.exit(16384L, className, messages[34]);
		}
	}

	public String getFeedback() {
		if (debug != null) {
			debug.entry(16384L, className, messages[26]);
			debug.exit(16384L, className, messages[25], messages[24]);
		}
		return messages[27];
	}


	void setUnderlyingCipher(SymmetricCipher underlyingCipher) throws NoSuchAlgorithmException {

		if (debug != null) {
			debug.entry(16384L, className, messages[29], underlyingCipher);
		}

    if ((underlyingCipher == null) ||
        ((blockSize = underlyingCipher.getBlockSize()) <= 0)) {
			if (debug != null)
       debug.text(16384L, className, messages[31], messages[32]);
			throw new NoSuchAlgorithmException(messages[28]);
    } else {
		this.underlyingCipher = underlyingCipher;
		//INITIALIZE the KeyStream regs. 
		keystream = new byte[blockSize];
		
		feedbackRegister = new byte[blockSize];

		// Upper bound check for the stream unit size
		if (streamUnitBytes > blockSize) {
			streamUnitBytes = blockSize; //Keep equal to block size
		}
	} 

    if (debug != null) {
      debug.exit(16384L, className, messages[30]);
    }

	}

	public byte[] getIV() {
		if (debug != null) {
			debug.entry(16384L, className, messages[18]);
			debug.exit(16384L, className, messages[19], this.iv);
		}
		return this.iv;
	}

	/**
	 *The method gets the block size associated with the underlying cipher.
	 *@return blockSize  Returns the block size.
	 */
	public int getBlockSize() {
		if (debug != null) {
			debug.entry(16384L, className, messages[20]);
			debug.exit(16384L, className, messages[21], blockSize);
		}
		return blockSize;
	}


	public int getStreamUnitSize() {
		if (debug != null) {
			debug.entry(16384L, className, messages[13]);
			debug.exit(16384L, className, messages[12], new Integer(streamUnitBytes * 8));
		}
		return (streamUnitBytes * 8);
	}


	//************************************************************************************************
	// Sets the key on the underlying cipher and fills the feedback register with random bytes.
	//************************************************************************************************

	@Override
	void init(Key key) throws InvalidKeyException {

		if (debug != null) {
			debug.entry(16384L, className, messages[15], key);
		}
		this.underlyingCipher.init(key); //Set the key on the underlying cipher

    SecureRandom rand =  null;

    try {
      rand = SecureRandom.getInstance(messages[17]);
    } catch(NoSuchAlgorithmException nsae) {
      if (debug != null)
        debug.exception(16384L, className, messages[14], nsae);
      rand = new SecureRandom();
    }

    this.iv = new byte[blockSize];

    rand.nextBytes(this.iv);
    System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);

    if (debug != null) {
     debug.exit(16384L, className, messages[16]);
    }
	}

	//***********************************************************************************************
	// Sets the key on the underlying cipher and loads the feedback register from the IV in the
	// parameters. The IV is required and must be 8 bytes long.
	//***********************************************************************************************

	@Override
	void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {

		if (debug != null) {
			debug.entry(16384L, className, messages[9], key, params);
		}

		underlyingCipher.init(key); //Set the key on the underlying cipher

		if ((params != null) && (params instanceof IvParameterSpec)) {
			IvParameterSpec ivSpec = (IvParameterSpec) params;
			this.iv = ivSpec.getIV(); //Set the device_iv with that of the param_spec
			if(iv == null || iv.length != 8) {
				if (debug != null) {
					debug.text(16384L, className, messages[5], messages[7]);
				}
				throw new InvalidAlgorithmParameterException(messages[8]);
			}
			System.arraycopy(iv, 0, this.feedbackRegister, 0, this.feedbackRegister.length);
                        if (debug != null) {
                          debug.exit(16384L, className, messages[6]);
                        }
		} 

		else {
			if (debug != null) {
				debug.text(16384L, className, messages[11], messages[10]);
			}
			throw new InvalidAlgorithmParameterException(messages[4]);
		}
	}

	//***********************************************************
	// Reset method for re-initializing internal cipher state.
	//***********************************************************

	public void reset() {
		if (debug != null) {
			debug.entry(16384L, className, messages[0]);
		}
		System.arraycopy(iv, 0, feedbackRegister, 0, feedbackRegister.length);
                if (debug != null) {
                  debug.exit(16384L, className, messages[1]);
                }
	}

	//***********************************************************************************************
	// Encrypts the input stream unit by stream unit: the feedback register is encrypted with the
	// underlying cipher and the result is xored with the input. It uses the "keystream" field for
	// intermediate storage. Output can be at an arbitrary offset.
	//***********************************************************************************************

	void encrypt(byte[] ibuf, int inOffset, int length, byte[] obuf, int outOffset) throws IllegalBlockSizeException {
		int i;
		int shiftAmt = blockSize-streamUnitBytes; //Amt to left-shift the feedback regs....
		int streamUnits = length/streamUnitBytes;
		int extraBytes = length%streamUnitBytes;
		if (debug != null) {
			Object[] inputVals = new Object[] {ibuf, new Integer(inOffset), new Integer(length), obuf, new Integer(outOffset)};
			debug.entry(16384L, className, messages[3], inputVals);
		}
		if(shiftAmt == 0) {
			//If the streamUnit is equal to blockSize.then call the following routine.
			for (; streamUnits > 0; streamUnits--,inOffset+=streamUnitBytes,outOffset+=streamUnitBytes) {
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
				for (i=0; i < streamUnitBytes; i++) {
					obuf[i+outOffset] = (byte) (keystream[i] ^ ibuf[i+inOffset]); //xor with the plaintext...
				}
				System.arraycopy(keystream, 0, feedbackRegister, 0, streamUnitBytes);
			}

			if (extraBytes > 0) { //ie. we still have some leftover bytes
				//Encrypt the feedback register once more and xor only the leftover bytes.
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
				for (i=0; i < extraBytes; i++) {
					obuf[i+outOffset] = (byte) (keystream[i] ^ ibuf[i+inOffset]); //xor with the plaintext...
				}
				System.arraycopy(keystream, 0, feedbackRegister, 0, streamUnitBytes);
			}
		}
		

		else {
			//shiftAmt is the number of feedback bytes kept on each shift

			for (; streamUnits > 0; streamUnits--,inOffset+=streamUnitBytes,outOffset+=streamUnitBytes) {
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
				for (i=0; i < streamUnitBytes; i++) {
					obuf[i+outOffset] = (byte) (keystream[i] ^ ibuf[i+inOffset]); //xor with the plaintext...
				}
				 //Shift the feedback register left and append the new unit
				System.arraycopy(feedbackRegister, streamUnitBytes, feedbackRegister, 0, shiftAmt);
				System.arraycopy(keystream, 0, feedbackRegister, shiftAmt, streamUnitBytes);
			}

			if(extraBytes > 0) { //ie. we still have some leftover bytes
				//Encrypt the feedback register once more and xor only the leftover bytes.
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
            	for (i=0; i < extraBytes; i++) {
					obuf[i+outOffset] = (byte) (keystream[i] ^ ibuf[i+inOffset]); //xor with the plaintext...
				}
				 //Shift the feedback register left and append the new unit
				System.arraycopy(feedbackRegister, streamUnitBytes, feedbackRegister, 0, shiftAmt);
				System.arraycopy(keystream, 0, feedbackRegister, shiftAmt, streamUnitBytes);
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, messages[2]);
		}
	}

	//***********************************************************************************************
	// Decrypts the input stream unit by stream unit: the feedback register is encrypted with the
	// underlying cipher and the result is xored with the input. It uses the "keystream" field for
	// intermediate storage. Output can be at an arbitrary offset.
	//***********************************************************************************************

	void decrypt(byte[] ibuf, int inOffset, int length, byte[] obuf, int outOffset) throws IllegalBlockSizeException {

		int i;
		int shiftAmt = blockSize-streamUnitBytes; //Amt to left-shift the feedback regs....
		int streamUnits = length/streamUnitBytes;
		int extraBytes = length%streamUnitBytes;
		if (debug != null) {
			Object[] inputVals = new Object[] {ibuf, new Integer(inOffset), new Integer(length), obuf, new Integer(outOffset)};
			debug.entry(16384L, className, messages[22], inputVals);
		}
		if(shiftAmt == 0) {
			//If the streamUnit is equal to blockSize.then call the following routine.
			for (; streamUnits > 0; streamUnits--,outOffset+=streamUnitBytes,inOffset+=streamUnitBytes) {
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
				for (i=0; i < streamUnitBytes; i++) {
					obuf[i+outOffset] = (byte) (ibuf[i+inOffset] ^ keystream[i]); //xor with the ciphertext...
				}
				System.arraycopy(keystream, 0, feedbackRegister, 0, streamUnitBytes);
			}

			if (extraBytes > 0) { //ie. we still have some leftover bytes
				//Encrypt the feedback register once more and xor only the leftover bytes.
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
				for (i=0; i < extraBytes; i++) {
					obuf[i+outOffset] = (byte) (ibuf[i+inOffset] ^ keystream[i]); //xor with the ciphertext...
				}
				System.arraycopy(keystream, 0, feedbackRegister, 0, streamUnitBytes);
			}
		}
		

		else {
			//shiftAmt is the number of feedback bytes kept on each shift

			for (; streamUnits > 0; streamUnits--,outOffset+=streamUnitBytes,inOffset+=streamUnitBytes) {
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
				for (i=0; i < streamUnitBytes; i++) {
					obuf[i+outOffset] = (byte) (ibuf[i+inOffset] ^ keystream[i]); //xor with the ciphertext...
				}
				 //Shift the feedback register left and append the new unit
				System.arraycopy(feedbackRegister, streamUnitBytes, feedbackRegister, 0, shiftAmt);
				System.arraycopy(keystream, 0, feedbackRegister, shiftAmt, streamUnitBytes);
			}

			if(extraBytes > 0) { //ie. we still have some leftover bytes
				//Encrypt the feedback register once more and xor only the leftover bytes.
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
            	for (i=0; i < extraBytes; i++) {
					obuf[i+outOffset] = (byte) (ibuf[i+inOffset] ^ keystream[i]); //xor with the ciphertext...
				}
				 //Shift the feedback register left and append the new unit
				System.arraycopy(feedbackRegister, streamUnitBytes, feedbackRegister, 0, shiftAmt);
				System.arraycopy(keystream, 0, feedbackRegister, shiftAmt, streamUnitBytes);
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, messages[23]);
		}
	}

	
}
