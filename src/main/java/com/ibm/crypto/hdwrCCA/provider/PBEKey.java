/*
 * Wraps a password as a secret key: the constructor accepts a PBEKeySpec, PKCS5KeySpec or
 * SecretKeySpec, extracts its characters, rejects any outside printable ASCII and stores them one
 * byte per character. getEncoded, hashCode and equals all work from that stored byte array.
 * readObject gives each deserialized object its own copy of the array, and finalize wipes it. Each
 * method writes entry and exit traces through the shared debug instance when it is non-null,
 * taking message text from the string table that the static initializer builds when the class
 * loads.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.UnsupportedEncodingException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

class PBEKey implements SecretKey {
  static final long serialVersionUID = 6550714301310581595L;
  private byte[] key;
  private static Debug debug;
  private static String className;
  private static final String[] stringTable;

  // The trace strings are stored XOR-encoded and decoded once when the class is loaded
  static {
    String[] encodedStrings = {
      "", "", "", "", "", "",
      "", "", "", "", "", "",
      "", "", "", "", "", "",
      "", "", "", "", "", "",
      "", "", "", "", "", "",
      "", "", "", "", "", ""
    };
    String[] strings = new String[36];
    for (int i = 0; i < strings.length; i++) {
      strings[i] = decode(encodedStrings[i]);
    }
    stringTable = strings;
    debug = Debug.getInstance(decode(""));
    className = decode("");
  }

  /**
   * Each character is XORed with a mask chosen by its position modulo 5, so the five masks repeat
   * along the string; interning lets equal results share one instance.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int j = 0;
    while (j < chars.length) {
      int mask;
      switch (j % 5) {
      case 0:
        mask = 68;
        break;
      case 1:
        mask = 72;
        break;
      case 2:
        mask = 82;
        break;
      case 3:
        mask = 119;
        break;
      default:
        mask = 79;
        break;
      }
      chars[j] = (char)(chars[j] ^ mask);
      j++;
    }
    return new String(chars).intern();
  }

  public PBEKey(KeySpec spec)
    throws InvalidKeySpecException
  {
    if (debug != null) {
      debug.entry(16384L, className, 
        stringTable[3], spec);
    }

    char[] password = null;
    if ((!(spec instanceof PBEKeySpec)) && (!(spec instanceof PKCS5KeySpec)) && (!(spec instanceof SecretKeySpec)))
    {
      if (debug != null) {
        debug.text(16384L, className, 
          stringTable[2], stringTable[4]);
      }
      throw new InvalidKeySpecException(stringTable[1]);
    }
    int i;
    // The type checks run one after another, so if a spec matched more than one, the last matching
    // branch sets the password.
    if (spec instanceof PBEKeySpec) {
      password = ((PBEKeySpec)spec).getPassword();
    }
    if (spec instanceof PKCS5KeySpec) {
      password = ((PKCS5KeySpec)spec).getPassword();
    }
    if (spec instanceof SecretKeySpec) {
      try
      {
        byte[] encoded = ((SecretKeySpec)spec).getEncoded();
        // The spec's bytes are turned into characters with the charset named by stringTable[6], so
        // the printable-ASCII check below applies to them just as it does to a real password.
        password = new String(encoded, stringTable[6]).toCharArray();
      }
      catch (UnsupportedEncodingException e)
      {
        if (debug != null) {
          debug.exception(16384L, className, 
            stringTable[8], e);
        }
        throw new RuntimeException(stringTable[10]);
      }
    }
    // Reached only when getPassword returned null; an empty password passes here and becomes an
    // empty key.
    if (password == null) {
      if (debug != null) {
        debug.text(16384L, className, 
          stringTable[12], stringTable[13]);
      }
      throw new InvalidKeySpecException(stringTable[5]);
    }
    // Only printable ASCII characters are accepted
    for (i = 0; i < password.length; i++) {
      if ((password[i] < ' ') || (password[i] > '~')) {
        if (debug != null) {
          debug.text(16384L, className, 
            stringTable[7], stringTable[0]);
        }
        throw new InvalidKeySpecException(stringTable[9]);
      }
    }
    this.key = new byte[password.length];
    for (i = 0; i < password.length; i++) {
      // Every character has already passed the range check, so the 0x7F mask leaves it unchanged;
      // for example, 'A' (65) is stored as byte 65.
      this.key[i] = (byte)(password[i] & 0x7F);
    }
    // The character array is overwritten with spaces so the password does not stay in memory next
    // to the new byte key.
    Arrays.fill(password, ' ');
    if (debug != null)
      debug.exit(16384L, className, 
        stringTable[11]);
  }

  @Override
  public byte[] getEncoded() {
    if (debug != null) {
      debug.entry(16384L, className, 
        stringTable[17]);
      debug.exit(16384L, className, 
        stringTable[16]);
    }
    // A clone is returned so a caller that changes or wipes the array cannot alter this key.
    return this.key.clone();
  }

  @Override
  public String getAlgorithm() {
    if (debug != null) {
      debug.entry(16384L, className, 
        stringTable[25]);
      debug.exit(16384L, className, 
        stringTable[26], stringTable[27]);
    }
    return stringTable[24];
  }

  @Override
  public String getFormat() {
    if (debug != null) {
      debug.entry(16384L, className, 
        stringTable[35]);
      debug.exit(16384L, className, 
        stringTable[34], stringTable[32]);
    }
    return stringTable[33];
  }

  @Override
  public int hashCode() {
    if (debug != null) {
      debug.entry(16384L, className, 
        stringTable[30]);
    }
    int i = 0;
    // Bytes are summed with their index as weight, and index 0 would add zero anyway. For key
    // bytes 65, 66, 67 the sum is 66*1 + 67*2 = 200, which is then XORed with the hash of the
    // lowercase algorithm name.
    for (int j = 1; j < this.key.length; j++)
      i += this.key[j] * j;
    i ^= getAlgorithm().toLowerCase().hashCode();
    if (debug != null) {
      debug.exit(16384L, className, 
        stringTable[31], i);
    }
    return i;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (debug != null) {
      debug.entry(16384L, className, 
        stringTable[20]);
    }
    if (obj == this) {
      if (debug != null)
        debug.exit(16384L, className, 
          stringTable[23], true);
      return true;
    }
    if (!(obj instanceof SecretKey)) {
      if (debug != null)
        debug.exit(16384L, className, 
          stringTable[19], false);
      return false;
    }

    SecretKey otherKey = (SecretKey)obj;
    // A key of another class can be equal to this one if its uppercased algorithm name starts with
    // the expected prefix and its encoded bytes match exactly.
    if (!otherKey.getAlgorithm().toUpperCase().startsWith(stringTable[22])) {
      if (debug != null)
        debug.exit(16384L, className, 
          stringTable[21], false);
      return false;
    }

    byte[] otherEncoded = otherKey.getEncoded();
    boolean equal = Arrays.equals(this.key, otherEncoded);
    // The array returned by the other key is zeroed after the comparison so its secret bytes are
    // not left behind.
    Arrays.fill(otherEncoded, (byte)0);
    if (debug != null) {
      debug.exit(16384L, className, 
        stringTable[18], equal);
    }
    return equal;
  }

  private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException
  {
    if (debug != null) {
      debug.entry(8192L, className, 
        stringTable[29], stream);
    }
    stream.defaultReadObject();
    // Cloning after default deserialization gives this object its own array, so no other reference
    // read from the same stream shares the key bytes.
    this.key = this.key.clone();

    if (debug != null)
      debug.exit(8192L, className, 
        stringTable[28]);
  }

  @Override
  protected void finalize()
  {
    if (debug != null) {
      debug.entry(16384L, className, 
        stringTable[14]);
    }
    // The null check makes a second call harmless; the bytes are zeroed before the reference is
    // dropped.
    if (this.key != null) {
      Arrays.fill(this.key, (byte)0);
      this.key = null;
    }
    if (debug != null)
      debug.exit(16384L, className, 
        stringTable[15]);
  }
}
