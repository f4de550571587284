/*
 * Holds a triple-DES secret key in one of three forms selected by the keyType string: 24 raw key
 * bytes in key, opaque bytes in icsfToken, or opaque bytes in ckdsLabel. The constructors fill
 * exactly one of these arrays and leave the other two null. getEncoded dispatches on keyType to
 * return a copy of whichever array is set, and hashCode and equals are both built on top of
 * getEncoded. deleteCKDSEntry hands the label to SymmetricKeyUtils. readObject re-clones the
 * populated array after default deserialization, and finalize zeroes it. Most methods report entry
 * and exit to a Debug tracer whenever the static initializer obtained one.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

public class DESedeKey implements SecretKey { static final long serialVersionUID = -7197786037005065777L;

  /**
   * Decides which of the three arrays below is meaningful; the one-argument-plus-offset
   * constructor leaves it null.
   */
  private String keyType;
  /**
   * Always 24 bytes when set, so a 16-byte input is stored with its third 8-byte block filled in.
   */
  private byte[] key;
  private byte[] icsfToken;
  private byte[] ckdsLabel;

  /**
   * Stays null unless set by the static initializer; every trace call is guarded by a null check
   * on it.
   */
  private static Debug debug = null;
  private static String className = null;
  /**
   * Table indexed by fixed positions throughout the class for trace messages, exception messages,
   * type names and algorithm names.
   */
  private static final String[] decodedStrings;

  static {
    // Strings are stored XOR-encoded with a repeating five-value key: 78 table entries,
    // then the debug component name, then the class name.
    final String[] s = new String[78];
    // Runs s.length + 2 times, here 80: indexes 0 to 77 fill the table, 78 yields the Debug
    // component name and 79 yields className.
    for (int i = 0; i <= s.length + 1; i++) {
      final char[] c = "".toCharArray();
      for (int q = 0; q < c.length; q++) {
        c[q] = (char)(c[q] ^ ((q % 5) == 0 ? '\165' : ((q % 5) == 1 ? '\161' : ((q % 5) == 2 ? '\145' : ((q % 5) == 3 ? '\005' : '\130')))));
      }
      // Interning lets equal entries share one String instance.
      final String v = new String(c).intern();
      if (i < s.length) {
        s[i] = v;
      } else if (i == s.length) {
        debug = Debug.getInstance(v);
      } else {
        className = v;
      }
    }
    decodedStrings = s;
  }


    DESedeKey(byte keyVal[], int offset) throws InvalidKeyException
    {   if (debug != null) debug.entry(0x4000, className, decodedStrings[7], keyVal, new Integer(offset));
    // Takes 24 bytes if at least 24 remain after offset, else 16 if at least 16 remain, else
    // whatever remains. For example, length 30 with offset 4 leaves 26 and gives 24, length 20
    // with offset 0 gives 16, and length 10 gives 10, which is rejected below.
    final  int len = (keyVal != null ? (keyVal.length - offset >= 24 ? 24 : (keyVal.length - offset >= 16 ? 16 : keyVal.length - offset)) : 0);
                if (keyVal != null && (len == 16 || len == 24)) {
                    icsfToken = null;
                    ckdsLabel = null;
                    this.key = new byte[24];


                    if (len == 24) {

                        // setParityBit is applied to the caller's array at each 8-byte block start
                        // before copying, so the stored key reflects whatever that call changes.
                        DESKeyGenerator.setParityBit(keyVal,offset);
                        DESKeyGenerator.setParityBit(keyVal,offset + 8);
                        DESKeyGenerator.setParityBit(keyVal,offset + 16);
                        System.arraycopy(keyVal, offset, this.key, 0, len);
                    } else {
                        DESKeyGenerator.setParityBit(keyVal,offset);
                        DESKeyGenerator.setParityBit(keyVal,offset + 8);
                        System.arraycopy(keyVal, offset, this.key, 0, len);

                        // Two-key triple DES: the third key block repeats the first
                        System.arraycopy(this.key,0,this.key,16,8);
                    }

                    if (debug != null) debug.exit(0x4000, className, decodedStrings[10]);
                    return;
                }
                else {
                    if (debug != null) debug.text(0x4000, className, decodedStrings[9], decodedStrings[11]);
                    if (debug != null) debug.exit(0x4000, className, decodedStrings[12]);
                    // Reached for a null array or for fewer than 16 usable bytes; no field has
                    // been assigned yet.
                    throw new InvalidKeyException(decodedStrings[8]);
                }
    }

    /**
     * keyType is set only after this(bytes, 0) has validated and copied the key. The delegated
     * constructor never sets it, so without the assignment getEncoded would match no branch and
     * return null.
     */
    DESedeKey(byte bytes[]) throws InvalidKeyException {
        this(bytes, 0);
        if (debug != null) debug.entry(0x4000, className, decodedStrings[49], bytes);
        keyType = decodedStrings[48];
        if (debug != null) debug.exit(0x4000, className, decodedStrings[47]);
    }

    /**
     * keyType is assigned before validation, and the chosen branch determines which single array
     * is filled.
     */
    DESedeKey(String iKeyType, byte keyVal[]) throws InvalidKeyException {
                if (debug != null) debug.entry(0x4000, className, decodedStrings[22], iKeyType, keyVal);
                this.keyType = iKeyType;

                if (decodedStrings[18].equals(this.keyType)) {
                   final int len = (keyVal != null ? keyVal.length : 0);
                   // Unlike the offset constructor, this checks the whole array length, so a
                   // 20-byte array is rejected here instead of being truncated to 16.
                   if ((keyVal != null && (len == 16 || len == 24))) {
                        icsfToken = null;
                        ckdsLabel = null;
                        this.key = new byte[24];


                        if (len == 24)    {
                         DESKeyGenerator.setParityBit(keyVal, 0);
                         DESKeyGenerator.setParityBit(keyVal, 8);
                         DESKeyGenerator.setParityBit(keyVal, 16);
                         System.arraycopy(keyVal, 0, this.key, 0, len);
                        } else {
                          DESKeyGenerator.setParityBit(keyVal, 0);
                          DESKeyGenerator.setParityBit(keyVal, 8);
                          System.arraycopy(keyVal, 0, this.key, 0, len);

                          // Two-key triple DES: the third key block repeats the first
                          System.arraycopy(this.key,0,this.key,16,8);
                        }
                     }
                    else {
                        if (debug != null) debug.text(0x4000, className, decodedStrings[29], decodedStrings[25]);
                        if (debug != null) debug.exit(0x4000, className, decodedStrings[32]);
                        throw new InvalidKeyException(decodedStrings[15]);
                    }
                }
        else if (decodedStrings[16].equals(this.keyType)) {
                                // Any non-empty array is accepted as a token. Cloning keeps later
                                // changes to the caller's array out of this key.
                                if(keyVal != null && keyVal.length != 0)
                                {
                                  this.key = null;
                        this.icsfToken = keyVal.clone();
                        this.ckdsLabel = null;
                    }
                                else
                                {if (debug != null) debug.text(0x4000, className, decodedStrings[19], decodedStrings[20]);
                    if (debug != null) debug.exit(0x4000, className, decodedStrings[33]);
                    throw new InvalidKeyException(decodedStrings[28]);

                                }
                 }
        else if (decodedStrings[21].equals(this.keyType))
                 {
                    // Same rule as the token branch, but the copy is stored as the label.
                    if(keyVal != null && keyVal.length != 0)
                                {
                                  this.key = null;
                        this.icsfToken = null;
                        this.ckdsLabel = keyVal.clone();
                    }
                                else
                                {
                                  if (debug != null) debug.text(0x4000, className, decodedStrings[17], decodedStrings[23]);
                    if (debug != null) debug.exit(0x4000, className, decodedStrings[27]);
                    throw new InvalidKeyException(decodedStrings[30]);
                                 }

                         }
                else {
                    // Any keyType other than the three table names is rejected, so no instance
                    // exists without a recognized type from this constructor.
                    if (debug != null) debug.text(0x4000, className, decodedStrings[31], decodedStrings[26]);
                    if (debug != null) debug.exit(0x4000, className, decodedStrings[35]);
                                  throw new InvalidKeyException(decodedStrings[34]);
        }
        if (debug != null) debug.exit(0x4000, className, decodedStrings[24]);
        return;
        }

         /**
          * Returns null when keyType matches none of the three names, and also when getToken or
          * getLabel throws, since those exceptions are swallowed.
          */
         public byte[] getEncoded() {
                byte[] keycode = null;

                        if (debug != null) debug.entry(0x4000, className, decodedStrings[42]);

        if (decodedStrings[43].equals(this.keyType)) {
            // Returns a copy, so callers cannot alter the stored key bytes through the result.
            keycode = key.clone();
        } else if (decodedStrings[44].equals(this.keyType)) {
            try {
            keycode = getToken();}
            catch(Exception e)
            { keycode = null;}
        }
        else if (decodedStrings[41].equals(this.keyType)) {
            try {
            keycode = getLabel();}
                        catch(Exception e)
            { keycode = null;}
        }


                        return keycode;
         }

        /**
         * Only valid for the token form; any other keyType throws InvalidKeyException. Each call
         * returns a fresh copy, and the traced value is a separate copy of its own.
         */
        public byte[] getToken()
                throws InvalidKeyException
                {
                if (debug != null) debug.entry(0x4000, className, decodedStrings[1]);
                        if(!decodedStrings[5].equals(this.keyType))
                         {
                             if (debug != null) debug.text(0x4000, className, decodedStrings[6], decodedStrings[4]);
                 if (debug != null) debug.exit(0x4000, className, decodedStrings[3]);
                        throw new InvalidKeyException(decodedStrings[0]);
                        }
                        if (debug != null) debug.exit(0x4000, className, decodedStrings[2], icsfToken.clone());
                    return icsfToken.clone();
                }

        /**
         * Mirrors getToken for the label form: it throws for other key types and otherwise returns
         * a copy of ckdsLabel.
         */
        public byte[] getLabel()
                throws InvalidKeyException
                {
                if (debug != null) debug.entry(0x4000, className, decodedStrings[59]);
                        if(!decodedStrings[58].equals(this.keyType))
                         {
                             if (debug != null) debug.text(0x4000, className, decodedStrings[61], decodedStrings[60]);
                 if (debug != null) debug.exit(0x4000, className, decodedStrings[57]);
                        throw new InvalidKeyException(decodedStrings[62]);
                        }
                        if (debug != null) debug.exit(0x4000, className, decodedStrings[63], ckdsLabel.clone());
                    return ckdsLabel.clone();
                }
        public void deleteCKDSEntry() throws InvalidKeyException
        {
                if (debug != null) debug.entry(0x4000, className, decodedStrings[13]);
                // Calling getLabel first makes a non-label key throw before any SymmetricKeyUtils
                // instance is created.
                byte[] label = this.getLabel();
                SymmetricKeyUtils desUtil = new SymmetricKeyUtils();
                desUtil.deleteCKDSRecord(label);
                if (debug != null) debug.exit(0x4000, className, decodedStrings[14]);
        }




        /**
         * Returns a fixed table name whatever the key form, and both the trace and the return
         * value come from the table.
         */
        public String getAlgorithm() {

        if (debug != null) debug.entry(0x4000, className, decodedStrings[52]);
        if (debug != null) debug.exit(0x4000, className, decodedStrings[51], decodedStrings[50]);

        return decodedStrings[53];
        }

        /**
         * Returns keyType itself, so the format is null for a key built only through the offset
         * constructor.
         */
        public String getFormat() {
        if (debug != null) debug.entry(0x4000, className, decodedStrings[76]);
        if (debug != null) debug.exit(0x4000, className, decodedStrings[77], keyType);
        return keyType;
        }

        public int hashCode() {

            if (debug != null) debug.entry(0x4000, className, decodedStrings[56]);
            int i, keyCode = 0;
            byte[] enc;
            enc = getEncoded();
            // Starts at index 1, so byte 0 never contributes. For bytes {5, 3, -2} the sum is 3*1
            // + (-2)*2 = -1.
            for (i = 1; i < enc.length; i++)
                 keyCode += enc[i] * i;
            // Mixes in the hash of a fixed table string so the result does not depend on the key
            // bytes alone.
            keyCode = keyCode ^ decodedStrings[54].hashCode();

            if (debug != null) debug.exit(0x4000, className, decodedStrings[55], keyCode);
            return keyCode;
        }

        /**
         * Checks run cheapest first: identity, then class, then algorithm name, then format, and
         * finally the encoded bytes.
         */
        public boolean equals( Object another ) {

        if (debug != null) debug.entry(0x4000, className, decodedStrings[71], another);

                if (this == another) {
                if (debug != null) debug.exit(0x4000, className, decodedStrings[65], true);
                return true;
        }

        if (!(another instanceof DESedeKey)) {
                if (debug != null) debug.exit(0x4000, className, decodedStrings[69], false);
                return false;
        }

        String otherAlg = ((SecretKey)another).getAlgorithm();
        // Two algorithm names are accepted, compared ignoring case.
        if ((!otherAlg.equalsIgnoreCase(decodedStrings[68])) && (!otherAlg.equalsIgnoreCase(decodedStrings[74])))       {
                if (debug != null) debug.exit(0x4000, className, decodedStrings[75], false);
                return false;
        }

                String otherFmt = ((DESedeKey)another).getFormat();
                // Formats must match exactly, so keys holding the same bytes in different forms
                // are unequal.
                if (!(otherFmt.equals(this.keyType))) {
                 if (debug != null) debug.exit(0x4000, className, decodedStrings[66], false);

                return false;
        }



        byte[] thisEncoded = null;
        try {
                thisEncoded = this.getEncoded();
        } catch (Exception ex) {
                if (debug != null) debug.exception(0x4000, className, decodedStrings[67], ex);
                if (debug != null) debug.exit(0x4000, className, decodedStrings[64], false);

                return false;
        }

        byte[] anotherEncoded = null;
        try {
                anotherEncoded = ((DESedeKey)another).getEncoded();
        } catch (Exception ex) {
                if (debug != null) debug.exception(0x4000, className, decodedStrings[73], ex);
                if (debug != null) debug.exit(0x4000, className, decodedStrings[70], false);

                return false;
        }

        // Arrays.equals treats two null encodings as equal, for example two keys of the same form
        // whose getEncoded both return null.
        boolean rc = Arrays.equals(thisEncoded, anotherEncoded);

        // Clears only the copy returned by the other key's getEncoded after comparing; the other
        // key's own field is left intact.
        Arrays.fill(anotherEncoded, (byte)0);

        if (debug != null) debug.exit(0x4000, className, decodedStrings[72], rc);

        return rc;
        }

         /**
          * After default deserialization, the populated array is replaced by its clone and the
          * other two are forced to null, restoring the one-array rule. If keyType matches no known
          * name, the fields stay as they were read.
          */
         private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException
         {
         if (debug != null) debug.entry(0x2000, className, decodedStrings[40], in);
        in.defaultReadObject();
        if (decodedStrings[39].equals(keyType)) {
            key = key.clone();
            icsfToken = null;
            ckdsLabel = null;
        }
        else if (decodedStrings[36].equals(keyType)) {
            key = null;
            icsfToken = icsfToken.clone();
            ckdsLabel = null;
        }
        else if (decodedStrings[38].equals(keyType)) {
            key = null;
            icsfToken = null;
            ckdsLabel = ckdsLabel.clone();
        }
        if (debug != null) debug.exit(0x2000, className, decodedStrings[37]);
    }

    /**
     * Zeroes only the first non-null array in the order key, icsfToken, ckdsLabel. Since the
     * constructors set just one of them, that is the populated array.
     */
    protected void finalize() {
        if (debug != null) debug.entry(0x4000, className, decodedStrings[45]);

        if (this.key != null ) {
           Arrays.fill(this.key, (byte)0);
                   this.key = null;
        } else if ( this.icsfToken != null) {
           Arrays.fill(this.icsfToken, (byte)0);
                   this.icsfToken = null;
        } else if ( this.ckdsLabel != null) {
           Arrays.fill(this.ckdsLabel, (byte)0);
                   this.ckdsLabel = null;
        }

        if (debug != null) debug.exit(0x4000, className, decodedStrings[46]);
        return;
    }
}
