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
	private static final String[] messages_units = {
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
			  debug.entry(16384L, className, messages_units[35]);
			  debug.exit(16384L, className, messages_units[36]);
		}
	}

	public CipherFeedbackMode(int finalSize_BITS) {
		if(debug != null) {
			debug.entry(16384L, className, messages_units[33], new Integer(finalSize_BITS));
		}
		streamUnitBytes = finalSize_BITS;
		
		if (debug != null) {
			debug.exit(16384L, className, messages_units[34]);
		}
	}

	public String getFeedback() {
		if (debug != null) {
			debug.entry(16384L, className, messages_units[26]);
			debug.exit(16384L, className, messages_units[25], messages_units[24]);
		}
		return messages_units[27];
	}


	void setUnderlyingCipher(SymmetricCipher underlyingCipher_mine) throws NoSuchAlgorithmException {

		if (debug != null) {
			debug.entry(16384L, className, messages_units[29], underlyingCipher_mine);
		}

    if ((underlyingCipher_mine == null) ||
        ((blockSize = underlyingCipher_mine.getBlockSize()) <= 0)) {
			if (debug != null)
       debug.text(16384L, className, messages_units[31], messages_units[32]);
			throw new NoSuchAlgorithmException(messages_units[28]);
    } else {
		this.underlyingCipher = underlyingCipher_mine;
		//INITIALIZE the KeyStream regs. 
		keystream = new byte[blockSize];
		
		feedbackRegister = new byte[blockSize];

		// Upper bound check for the stream unit size
		if (streamUnitBytes > blockSize) {
			streamUnitBytes = blockSize; //Keep equal to block size
		}
	} 

    if (debug != null) {
      debug.exit(16384L, className, messages_units[30]);
    }

	}

	public byte[] getIV() {
		if (debug != null) {
			debug.entry(16384L, className, messages_units[18]);
			debug.exit(16384L, className, messages_units[19], this.iv);
		}
		return this.iv;
	}

	/**
	 *The method gets the block size associated with the underlying cipher.
	 *@return blockSize  Returns the block size.
	 */
	public int getBlockSize() {
		if (debug != null) {
			debug.entry(16384L, className, messages_units[20]);
			debug.exit(16384L, className, messages_units[21], blockSize);
		}
		return blockSize;
	}


	public int getStreamUnitSize() {
		if (debug != null) {
			debug.entry(16384L, className, messages_units[13]);
			debug.exit(16384L, className, messages_units[12], new Integer(streamUnitBytes * 8));
		}
		return (streamUnitBytes * 8);
	}


	//************************************************************************************************
	// Sets the key on the underlying cipher and fills the feedback register with random bytes.
	//************************************************************************************************

	@Override
	void init(Key key_mine) throws InvalidKeyException {

		if (debug != null) {
			debug.entry(16384L, className, messages_units[15], key_mine);
		}
		this.underlyingCipher.init(key_mine); //Set the key on the underlying cipher

    SecureRandom rand =  null;

    try {
      rand = SecureRandom.getInstance(messages_units[17]);
    } catch(NoSuchAlgorithmException nsae) {
      if (debug != null)
        debug.exception(16384L, className, messages_units[14], nsae);
      rand = new SecureRandom();
    }

    this.iv = new byte[blockSize];

    rand.nextBytes(this.iv);
    System.arraycopy(this.iv, 0, this.feedbackRegister, 0, this.blockSize);

    if (debug != null) {
     debug.exit(16384L, className, messages_units[16]);
    }
	}

	//***********************************************************************************************
	// Sets the key on the underlying cipher and loads the feedback register from the IV in the
	// parameters. The IV is required and must be 8 bytes long.
	//***********************************************************************************************

	@Override
	void init(Key key, AlgorithmParameterSpec params_mine) throws InvalidKeyException, InvalidAlgorithmParameterException {

		if (debug != null) {
			debug.entry(16384L, className, messages_units[9], key, params_mine);
		}

		underlyingCipher.init(key); //Set the key on the underlying cipher

		if ((params_mine != null) && (params_mine instanceof IvParameterSpec)) {
			IvParameterSpec iv_m = (IvParameterSpec) params_mine;
			this.iv = iv_m.getIV(); //Set the device_iv with that of the param_spec
			if(iv == null || iv.length != 8) {
				if (debug != null) {
					debug.text(16384L, className, messages_units[5], messages_units[7]);
				}
				throw new InvalidAlgorithmParameterException(messages_units[8]);
			}
			System.arraycopy(iv, 0, this.feedbackRegister, 0, this.feedbackRegister.length);
                        if (debug != null) {
                          debug.exit(16384L, className, messages_units[6]);
                        }
		} 

		else {
			if (debug != null) {
				debug.text(16384L, className, messages_units[11], messages_units[10]);
			}
			throw new InvalidAlgorithmParameterException(messages_units[4]);
		}
	}

	//***********************************************************
	// Reset method for re-initializing internal cipher state.
	//***********************************************************

	public void reset() {
		if (debug != null) {
			debug.entry(16384L, className, messages_units[0]);
		}
		System.arraycopy(iv, 0, feedbackRegister, 0, feedbackRegister.length);
                if (debug != null) {
                  debug.exit(16384L, className, messages_units[1]);
                }
	}

	//***********************************************************************************************
	// Encrypts the input stream unit by stream unit: the feedback register is encrypted with the
	// underlying cipher and the result is xored with the input. It uses the "keystream" field for
	// intermediate storage. Output can be at an arbitrary offset.
	//***********************************************************************************************

	void encrypt(byte[] ibuf, int independent_offset, int remaining_length_mine, byte[] obuf, int final_offs_mine) throws IllegalBlockSizeException {
		int i;
		int shiftAmt = blockSize-streamUnitBytes; //Amt to left-shift the feedback regs....
		int streamUnits = remaining_length_mine/streamUnitBytes;
		int extraBitsUnit = remaining_length_mine%streamUnitBytes;
		if (debug != null) {
			Object[] inputVals = new Object[] {ibuf, new Integer(independent_offset), new Integer(remaining_length_mine), obuf, new Integer(final_offs_mine)};
			debug.entry(16384L, className, messages_units[3], inputVals);
		}
		if(shiftAmt == 0) {
			//If the streamUnit is equal to blockSize.then call the following routine.
			for (; streamUnits > 0; streamUnits--,independent_offset+=streamUnitBytes,final_offs_mine+=streamUnitBytes) {
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
				for (i=0; i < streamUnitBytes; i++) {
					obuf[i+final_offs_mine] = (byte) (keystream[i] ^ ibuf[i+independent_offset]); //xor with the plaintext...
				}
				System.arraycopy(keystream, 0, feedbackRegister, 0, streamUnitBytes);
			}

			if (extraBitsUnit > 0) { //ie. we still have some leftover bytes
				//Encrypt the feedback register once more and xor only the leftover bytes.
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
				for (i=0; i < extraBitsUnit; i++) {
					obuf[i+final_offs_mine] = (byte) (keystream[i] ^ ibuf[i+independent_offset]); //xor with the plaintext...
				}
				System.arraycopy(keystream, 0, feedbackRegister, 0, streamUnitBytes);
			}
		}
		

		else {
			//shiftAmt is the number of feedback bytes kept on each shift

			for (; streamUnits > 0; streamUnits--,independent_offset+=streamUnitBytes,final_offs_mine+=streamUnitBytes) {
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
				for (i=0; i < streamUnitBytes; i++) {
					obuf[i+final_offs_mine] = (byte) (keystream[i] ^ ibuf[i+independent_offset]); //xor with the plaintext...
				}
				 //Shift the feedback register left and append the new unit
				System.arraycopy(feedbackRegister, streamUnitBytes, feedbackRegister, 0, shiftAmt);
				System.arraycopy(keystream, 0, feedbackRegister, shiftAmt, streamUnitBytes);
			}

			if(extraBitsUnit > 0) { //ie. we still have some leftover bytes
				//Encrypt the feedback register once more and xor only the leftover bytes.
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
            	for (i=0; i < extraBitsUnit; i++) {
					obuf[i+final_offs_mine] = (byte) (keystream[i] ^ ibuf[i+independent_offset]); //xor with the plaintext...
				}
				 //Shift the feedback register left and append the new unit
				System.arraycopy(feedbackRegister, streamUnitBytes, feedbackRegister, 0, shiftAmt);
				System.arraycopy(keystream, 0, feedbackRegister, shiftAmt, streamUnitBytes);
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, messages_units[2]);
		}
	}

	//***********************************************************************************************
	// Decrypts the input stream unit by stream unit: the feedback register is encrypted with the
	// underlying cipher and the result is xored with the input. It uses the "keystream" field for
	// intermediate storage. Output can be at an arbitrary offset.
	//***********************************************************************************************

	void decrypt(byte[] ibuf, int independent_offset, int remaining_length, byte[] obuf, int final_offs_mine) throws IllegalBlockSizeException {

		int i;
		int shiftAmt = blockSize-streamUnitBytes; //Amt to left-shift the feedback regs....
		int streamUnits = remaining_length/streamUnitBytes;
		int extraBitsUnit = remaining_length%streamUnitBytes;
		if (debug != null) {
			Object[] inputVals = new Object[] {ibuf, new Integer(independent_offset), new Integer(remaining_length), obuf, new Integer(final_offs_mine)};
			debug.entry(16384L, className, messages_units[22], inputVals);
		}
		if(shiftAmt == 0) {
			//If the streamUnit is equal to blockSize.then call the following routine.
			for (; streamUnits > 0; streamUnits--,final_offs_mine+=streamUnitBytes,independent_offset+=streamUnitBytes) {
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
				for (i=0; i < streamUnitBytes; i++) {
					obuf[i+final_offs_mine] = (byte) (ibuf[i+independent_offset] ^ keystream[i]); //xor with the ciphertext...
				}
				System.arraycopy(keystream, 0, feedbackRegister, 0, streamUnitBytes);
			}

			if (extraBitsUnit > 0) { //ie. we still have some leftover bytes
				//Encrypt the feedback register once more and xor only the leftover bytes.
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
				for (i=0; i < extraBitsUnit; i++) {
					obuf[i+final_offs_mine] = (byte) (ibuf[i+independent_offset] ^ keystream[i]); //xor with the ciphertext...
				}
				System.arraycopy(keystream, 0, feedbackRegister, 0, streamUnitBytes);
			}
		}
		

		else {
			//shiftAmt is the number of feedback bytes kept on each shift

			for (; streamUnits > 0; streamUnits--,final_offs_mine+=streamUnitBytes,independent_offset+=streamUnitBytes) {
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
				for (i=0; i < streamUnitBytes; i++) {
					obuf[i+final_offs_mine] = (byte) (ibuf[i+independent_offset] ^ keystream[i]); //xor with the ciphertext...
				}
				 //Shift the feedback register left and append the new unit
				System.arraycopy(feedbackRegister, streamUnitBytes, feedbackRegister, 0, shiftAmt);
				System.arraycopy(keystream, 0, feedbackRegister, shiftAmt, streamUnitBytes);
			}

			if(extraBitsUnit > 0) { //ie. we still have some leftover bytes
				//Encrypt the feedback register once more and xor only the leftover bytes.
				underlyingCipher.encrypt(feedbackRegister, 0, blockSize, keystream, 0);
            	for (i=0; i < extraBitsUnit; i++) {
					obuf[i+final_offs_mine] = (byte) (ibuf[i+independent_offset] ^ keystream[i]); //xor with the ciphertext...
				}
				 //Shift the feedback register left and append the new unit
				System.arraycopy(feedbackRegister, streamUnitBytes, feedbackRegister, 0, shiftAmt);
				System.arraycopy(keystream, 0, feedbackRegister, shiftAmt, streamUnitBytes);
			}
		}
		if (debug != null) {
			debug.exit(16384L, className, messages_units[23]);
		}
	}

	
}
