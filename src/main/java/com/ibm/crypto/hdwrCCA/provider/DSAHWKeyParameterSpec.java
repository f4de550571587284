/*
 * Holds the settings for generating a DSA key pair: the key size, an optional label of up to 64
 * bytes, an attributes object, and optionally explicit DSA domain parameters p, q and g. Each
 * constructor validates its arguments before setting any field and throws on bad input. The
 * getters hand the values to whatever consumes the spec. When tracing is enabled, every
 * constructor and getter brackets its work with entry and exit calls on a shared static tracer,
 * using message strings built once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

public class DSAHWKeyParameterSpec implements AlgorithmParameterSpec {

	// Fields.
	private DSAKeyHWAttributes attributes = null;
	/**
	 * Stays null when only a key size is given, so callers of getDSAParamSpec must handle null.
	 */
	private DSAParameterSpec dsaParamSpec;
	/**
	 * Either checked against the allowed range or taken from the bit length of p, in which case it
	 * is not range-checked.
	 */
	private int keySize;
	/**
	 * Null means no label; otherwise a private copy, so later changes to the caller's array cannot
	 * alter it.
	 */
	private byte[] label = null;
	static final long serialVersionUID = 8846210499809506552L;

	/**
	 * Key size only; the domain parameters are left for the consumer of the spec to produce. For
	 * example, 768 passes (768 % 64 = 0), 1000 fails (1000 % 64 = 40), and 1088 fails because it
	 * exceeds 1024.
	 */
	public DSAHWKeyParameterSpec(int keySize, byte usageExport) throws InvalidParameterException, IllegalArgumentException {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[41], new Object[] { new Integer(keySize), new Byte(usageExport) });
		}

		// Key size must be a multiple of 64 between 512 and 1024.
		if (keySize < 512 || keySize > 1024 || keySize % 64 != 0) {
			if (debug != null) {
				debug.text(16384L, sourceClass, strings[42], strings[40]);
			}
			throw new InvalidParameterException(strings[43]);
		}
		// Only zero is accepted, so every spec that is built carries a usageExport of 0 in its
		// attributes.
		if (usageExport != 0) {
			if (debug != null) {
				debug.text(16384L, sourceClass, strings[39], strings[37]);
			}
			throw new IllegalArgumentException(strings[38]);
		}

		this.keySize = keySize;
		// The byte 3 is passed as given by every constructor.
		attributes = new DSAKeyHWAttributes(usageExport, (byte) 3);
		label = null;
		dsaParamSpec = null;
		if (debug != null) {
		debug.exit(16384L, sourceClass, strings[44]); }
	}

	public DSAHWKeyParameterSpec(int keySize, byte usageExport, byte[] label) throws InvalidParameterException, IllegalArgumentException {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[8], new Object[] { new Integer(keySize), new Byte(usageExport), label });
		}

		// Key size must be a multiple of 64 between 512 and 1024.
		if (keySize < 512 || keySize > 1024 || keySize % 64 != 0) {
			if (debug != null) {
				debug.text(16384L, sourceClass, strings[5], strings[7]);
			}
			throw new InvalidParameterException(strings[4]);
		}
		if (usageExport != 0) {
			if (debug != null) {
				debug.text(16384L, sourceClass, strings[1], strings[10]);
			}
			throw new IllegalArgumentException(strings[2]);
		}
		// A label may be absent but is at most 64 bytes long.
		if (label != null && label.length > 64) {
			if (debug != null) {
				debug.text(16384L, sourceClass, strings[6], strings[9]);
			}
			throw new IllegalArgumentException(strings[0]);
		}

		this.keySize = keySize;
		attributes = new DSAKeyHWAttributes(usageExport, (byte) 3);
		// Cloned on the way in, so the 64-byte limit checked above cannot be bypassed by growing
		// the array later (the length is fixed anyway), and its contents cannot be changed through
		// the caller's reference.
		this.label = label == null ? null : label.clone();
		dsaParamSpec = null;
		if (debug != null) {
		debug.exit(16384L, sourceClass, strings[3]); }
	}

	/**
	 * Explicit domain parameters. Unlike the size-only constructors, nothing checks that p is 512
	 * to 1024 bits or a multiple of 64.
	 */
	public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte usageExport, byte[] label) throws IllegalArgumentException {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[48], new Object[] { p, q, g, new Byte(usageExport), label });
		}

		if (usageExport != 0) {
			if (debug != null) {
				debug.text(16384L, sourceClass, strings[47], strings[50]);
			}
			throw new IllegalArgumentException(strings[52]);
		}
		// A label may be absent but is at most 64 bytes long.
		if (label != null && label.length > 64) {
			if (debug != null) {
				debug.text(16384L, sourceClass, strings[54], strings[53]);
			}
			throw new IllegalArgumentException(strings[51]);
		}

		attributes = new DSAKeyHWAttributes(usageExport, (byte) 3);
		dsaParamSpec = new DSAParameterSpec(p, q, g);
		// Derived rather than passed in; a p of 1024 significant bits gives a keySize of 1024. A
		// null p makes this line throw NullPointerException.
		keySize = p.bitLength();
		this.label = label == null ? null : label.clone();
		if (debug != null) {
		debug.exit(16384L, sourceClass, strings[49]); }
	}

	public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte usageExport) throws IllegalArgumentException {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[12], new Object[] { p, q, g, new Byte(usageExport) });
		}

		if (usageExport != 0) {
			if (debug != null) {
				debug.text(16384L, sourceClass, strings[15], strings[14]);
			}
			throw new IllegalArgumentException(strings[11]);
		}

		attributes = new DSAKeyHWAttributes(usageExport, (byte) 3);
		dsaParamSpec = new DSAParameterSpec(p, q, g);
		keySize = p.bitLength();
		label = null;
		if (debug != null) {
		debug.exit(16384L, sourceClass, strings[13]); }
	}

	/**
	 * Without a usageExport argument, 0 is used directly, which is the only value the other
	 * constructors accept.
	 */
	public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g, byte[] label) throws IllegalArgumentException {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[26], new Object[] { p, q, g, label });
		}

		// A label may be absent but is at most 64 bytes long.
		if (label != null && label.length > 64) {
			if (debug != null) {
				debug.text(16384L, sourceClass, strings[30], strings[29]);
			}
			throw new IllegalArgumentException(strings[28]);
		}

		attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
		dsaParamSpec = new DSAParameterSpec(p, q, g);
		keySize = p.bitLength();
		this.label = label == null ? null : label.clone();
		if (debug != null) {
		debug.exit(16384L, sourceClass, strings[27]); }
	}

	public DSAHWKeyParameterSpec(BigInteger p, BigInteger q, BigInteger g) throws IllegalArgumentException {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[36], new Object[] { p, q, g });
		}

		attributes = new DSAKeyHWAttributes((byte) 0, (byte) 3);
		dsaParamSpec = new DSAParameterSpec(p, q, g);
		keySize = p.bitLength();
		label = null;
		if (debug != null) {
		debug.exit(16384L, sourceClass, strings[35]); }
	}

	/**
	 * Takes the parameters already wrapped in a DSAParameterSpec.
	 */
	public DSAHWKeyParameterSpec(DSAParameterSpec paramSpec, byte usageExport, byte[] label) throws IllegalArgumentException {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[18], new Object[] { paramSpec, new Byte(usageExport), label });
		}

		if (usageExport != 0) {
			if (debug != null) {
				debug.text(16384L, sourceClass, strings[23], strings[22]);
			}
			throw new IllegalArgumentException(strings[19]);
		}
		// A label may be absent but is at most 64 bytes long.
		if (label != null && label.length > 64) {
			if (debug != null) {
				debug.text(16384L, sourceClass, strings[21], strings[17]);
			}
			throw new IllegalArgumentException(strings[20]);
		}

		attributes = new DSAKeyHWAttributes(usageExport, (byte) 3);
		// Stored as the same object, not copied.
		dsaParamSpec = paramSpec;
		// A null paramSpec throws NullPointerException here, after the usageExport and label
		// checks have passed.
		keySize = paramSpec.getP().bitLength();
		this.label = label == null ? null : label.clone();
		if (debug != null) {
		debug.exit(16384L, sourceClass, strings[16]); }
	}

	public DSAKeyHWAttributes getAttributes() {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[32]);
		}

		if (debug != null) {
		debug.exit(16384L, sourceClass, strings[31], attributes); }
		return attributes;
	}

	public int getKeySize() {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[45]);
		}

		if (debug != null) {
		debug.exit(16384L, sourceClass, strings[46], keySize); }
		return keySize;
	}

	public DSAParameterSpec getDSAParamSpec() {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[25]);
		}

		if (debug != null) {
		debug.exit(16384L, sourceClass, strings[24], dsaParamSpec); }
		return dsaParamSpec;
	}

	/**
	 * Returns a fresh copy on each call, or null if no label was given, so the caller cannot
	 * modify the stored label.
	 */
	public byte[] getLabel() {
		if (debug != null) {
			debug.entry(16384L, sourceClass, strings[34]);
		}

		byte[] labelReturned = null;
		if (label != null) {
			labelReturned = label.clone();
		}
		if (debug != null) {
		debug.exit(16384L, sourceClass, strings[33], labelReturned); }
		return labelReturned;
	}

	private static Debug debug;
	private static String sourceClass;
	private static final String[] strings;

	static {
		// Fills 55 slots, covering every index from 0 to 54 used by the trace calls above. This
		// runs once, at class initialization, before any constructor can use strings, debug or
		// sourceClass.
		String[] decoded = new String[55];
		for (int index = 0; index < decoded.length; index++) {
			decoded[index] = decode("");
		}
		strings = decoded;
		debug = Debug.getInstance(decode(""));
		sourceClass = decode("");
	}

	// Undoes the string obfuscation: each char is XORed with a key that cycles through five values.
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int index = 0;
		while (index < chars.length) {
			int mask;
			// The mask depends only on the position modulo 5; for example, positions 2, 7 and 12
			// all use 53. Since XOR with the same mask undoes itself, running the result through
			// this method again gives back the input.
			switch (index % 5) {
			case 0:
				mask = 117;
				break;
			case 1:
				mask = 126;
				break;
			case 2:
				mask = 53;
				break;
			case 3:
				mask = 22;
				break;
			default:
				mask = 4;
				break;
			}
			chars[index] = (char) (chars[index] ^ mask);
			index++;
		}
		// Interned, so equal results share a single String instance.
		return new String(chars).intern();
	}

}
