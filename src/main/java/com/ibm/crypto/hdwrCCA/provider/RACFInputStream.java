/*
 * Builds an in-memory serialized keystore image from certificates and keys fetched through RACF,
 * then serves that image as an InputStream. The constructor asks loadEntries for the entries.
 * loadEntries calls getEntry once for each alias that RACF returns, which turns it into a
 * TrustedCertEntryRACF or an HWKeyEntryRACF, and then rebuilds each key entry's certificate chain
 * from the certificates collected. The entries are written with ObjectOutputStream behind a
 * password-seeded digest from createDigest, and the bytes end up in ba. The read methods then walk
 * ba using the current offset. The debug and className statics gate and tag every trace call.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class RACFInputStream extends InputStream
{

  // ---------------------------
  // CONSTANTS
  // ---------------------------
  private static final int JCERACFKS_MAGIC = 306006735;
  private static final String EYE_CATCHER;
  /**
   * Format version written right after the magic number.
   */
  private static final int VERSION_1 = 1;

  // ---------------------------
  // VARIABLES
  // ---------------------------
  Vector entries = null;
  ByteArrayOutputStream baos = null;
  ObjectOutputStream oos = null;
  /**
   * Finished image that every read method serves. It is set only at the end of a successful
   * constructor run, so a constructed object always has it.
   */
  byte[] ba = null;
  /**
   * Offset of the next unread byte in ba. It runs from 0 to ba.length and only grows.
   */
  int current = 0;
  /**
   * Certificate factory created in the constructor before loadEntries runs. getEntry parses every
   * RACF certificate with it, so getEntry depends on the constructor having set it.
   */
  CertificateFactory cf = null;
  private static Debug debug;
  private static String className;
  /**
   * Text table filled by the static initializer through decode. Indexes 0 to 136 are used as trace
   * tags, messages, algorithm and provider names.
   */
  private static final String[] STRINGS;

  // Strings are stored scrambled and restored when the class is loaded
  static {
    EYE_CATCHER = decode("");
    // The size 137 matches the highest index used anywhere in the class (136) plus one.
    String[] strings = new String[137];
    strings[0] = decode("");
    strings[1] = decode("");
    strings[2] = decode("");
    strings[3] = decode("");
    strings[4] = decode("");
    strings[5] = decode("");
    strings[6] = decode("");
    strings[7] = decode("");
    strings[8] = decode("");
    strings[9] = decode("");
    strings[10] = decode("");
    strings[11] = decode("");
    strings[12] = decode("");
    strings[13] = decode("");
    strings[14] = decode("");
    strings[15] = decode("");
    strings[16] = decode("");
    strings[17] = decode("");
    strings[18] = decode("");
    strings[19] = decode("");
    strings[20] = decode("");
    strings[21] = decode("");
    strings[22] = decode("");
    strings[23] = decode("");
    strings[24] = decode("");
    strings[25] = decode("");
    strings[26] = decode("");
    strings[27] = decode("");
    strings[28] = decode("");
    strings[29] = decode("");
    strings[30] = decode("");
    strings[31] = decode("");
    strings[32] = decode("");
    strings[33] = decode("");
    strings[34] = decode("");
    strings[35] = decode("");
    strings[36] = decode("");
    strings[37] = decode("");
    strings[38] = decode("");
    strings[39] = decode("");
    strings[40] = decode("");
    strings[41] = decode("");
    strings[42] = decode("");
    strings[43] = decode("");
    strings[44] = decode("");
    strings[45] = decode("");
    strings[46] = decode("");
    strings[47] = decode("");
    strings[48] = decode("");
    strings[49] = decode("");
    strings[50] = decode("");
    strings[51] = decode("");
    strings[52] = decode("");
    strings[53] = decode("");
    strings[54] = decode("");
    strings[55] = decode("");
    strings[56] = decode("");
    strings[57] = decode("");
    strings[58] = decode("");
    strings[59] = decode("");
    strings[60] = decode("");
    strings[61] = decode("");
    strings[62] = decode("");
    strings[63] = decode("");
    strings[64] = decode("");
    strings[65] = decode("");
    strings[66] = decode("");
    strings[67] = decode("");
    strings[68] = decode("");
    strings[69] = decode("");
    strings[70] = decode("");
    strings[71] = decode("");
    strings[72] = decode("");
    strings[73] = decode("");
    strings[74] = decode("");
    strings[75] = decode("");
    strings[76] = decode("");
    strings[77] = decode("");
    strings[78] = decode("");
    strings[79] = decode("");
    strings[80] = decode("");
    strings[81] = decode("");
    strings[82] = decode("");
    strings[83] = decode("");
    strings[84] = decode("");
    strings[85] = decode("");
    strings[86] = decode("");
    strings[87] = decode("");
    strings[88] = decode("");
    strings[89] = decode("");
    strings[90] = decode("");
    strings[91] = decode("");
    strings[92] = decode("");
    strings[93] = decode("");
    strings[94] = decode("");
    strings[95] = decode("");
    strings[96] = decode("");
    strings[97] = decode("");
    strings[98] = decode("");
    strings[99] = decode("");
    strings[100] = decode("");
    strings[101] = decode("");
    strings[102] = decode("");
    strings[103] = decode("");
    strings[104] = decode("");
    strings[105] = decode("");
    strings[106] = decode("");
    strings[107] = decode("");
    strings[108] = decode("");
    strings[109] = decode("");
    strings[110] = decode("");
    strings[111] = decode("");
    strings[112] = decode("");
    strings[113] = decode("");
    strings[114] = decode("");
    strings[115] = decode("");
    strings[116] = decode("");
    strings[117] = decode("");
    strings[118] = decode("");
    strings[119] = decode("");
    strings[120] = decode("");
    strings[121] = decode("");
    strings[122] = decode("");
    strings[123] = decode("");
    strings[124] = decode("");
    strings[125] = decode("");
    strings[126] = decode("");
    strings[127] = decode("");
    strings[128] = decode("");
    strings[129] = decode("");
    strings[130] = decode("");
    strings[131] = decode("");
    strings[132] = decode("");
    strings[133] = decode("");
    strings[134] = decode("");
    strings[135] = decode("");
    strings[136] = decode("");
    STRINGS = strings;
    // When Debug.getInstance returns null, every trace call in the class is skipped by its null
    // check.
    debug = Debug.getInstance(decode(""));
    className = decode("");
  }

  // XORs each character with a repeating five-value key
  private static String decode(String s)
  {
    // Works on a copy of the characters, so the argument string is left unchanged. The key for a
    // position is chosen by the position mod 5; for example, index 7 gives 7 % 5 = 2 and uses 68.
    // Because XOR undoes itself, applying decode twice returns the original text.
    char[] chars = s.toCharArray();
    int i = 0;
    while (i < chars.length) {
      int key;
      switch (i % 5) {
        case 0:
          key = 48;
          break;
        case 1:
          key = 85;
          break;
        case 2:
          key = 68;
          break;
        case 3:
          key = 120;
          break;
        default:
          key = 61;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
      i++;
    }
    // Interning returns the canonical String instance for these constants.
    return new String(chars).intern();
  }


  // ---------------------------
  // CONSTRUCTORS
  // ---------------------------
  public RACFInputStream(String profile, String password, char[] savePassword) throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, className, STRINGS[117], profile);
    }
    // Both branches below set protection, so the image is always wrapped with a digest and the
    // digest is appended.
    boolean protection = false;
    char[] search = null;
    // With no save password, a fixed text from STRINGS stands in. That text seeds the digest and
    // is passed down to getEntry as the KeyProtector password.
    if (savePassword == null) {
      protection = true;
      search = STRINGS[116].toCharArray();
    } else {
      protection = true;
      // The clone gives this object its own array, so later changes to the caller's array do not
      // affect the digest or the key protection.
      search = savePassword.clone();
    }
    MessageDigest md = null;
    String profileUpper = null;
    if (profile != null) {
      // The profile name is upper-cased before it is sent to RACF. A null profile is passed on as
      // null.
      profileUpper = profile.toUpperCase();
    }

    // Certificate factory handle is kept globally, as one
    // initialization is sufficient
    if (password != null) {
        baos = new ByteArrayOutputStream();
        if (protection) {
            try {
                // The digest is seeded with the password before any image bytes pass through it.
                // Any failure here, such as a missing algorithm, becomes an IOException.
                md = createDigest(search);
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, className, STRINGS[115], e);
                }
                throw new IOException(e.getMessage());
            }
        }
        try {
            cf = CertificateFactory.getInstance(STRINGS[112]);
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, className, STRINGS[111], e);
            }
            throw new IOException(e.getMessage());
        }
        if (protection) {
            // Every byte the ObjectOutputStream emits passes through the DigestOutputStream into
            // baos. The digest therefore follows the serialized image.
            oos = new ObjectOutputStream(new DigestOutputStream(baos, md));
        } else {
            oos = new ObjectOutputStream(baos);
        }
        // Fetch certificates and keys from RACF
        entries = loadEntries(profileUpper, password, search);
        // Image layout: a string object, then the magic int, the version int, the entry count, one
        // serialized object per entry in Vector order, and finally the raw digest bytes.
        oos.writeObject(STRINGS[109]);
        oos.writeInt(JCERACFKS_MAGIC);
        oos.writeInt(VERSION_1);
        oos.writeInt(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            oos.writeObject(entries.elementAt(i));
        }
        if (protection) {
            // digest() finishes the hash and resets md. The result is written through the same
            // stream as raw bytes after the last entry.
            byte digest[] = md.digest();
            oos.write(digest);
        }
        oos.flush();
        // The stream is flushed before the byte array is taken, so any buffered serialization data
        // is included in ba.
        ba = baos.toByteArray();
        oos.close();
    }
    // This only happens when password was null. Every other path either sets ba or has already
    // thrown.
    if (ba == null) {
        if (debug != null) {
            debug.text(16384L, className, STRINGS[114], STRINGS[108]);
        }
        throw new IOException(STRINGS[113]);
    }
    if (debug != null) {
        debug.exit(16384L, className, STRINGS[110]);
    }
  }


  // ---------------------------
  // READING CONTENT
  // ---------------------------

  /**
   * Reads some bytes from an input stream.
   */
  @Override
  public int read(byte b[]) throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, className, STRINGS[122], new Object[] {b});
    }
    // Delegates with the whole array. A null array therefore throws before anything is read.
    return read(b, 0, b.length);
  }

  /**
   * Reads up to <code>len</code> bytes of data from the input stream into an array of bytes.
   */
  @Override
  public int read(byte b[], int off, int len) throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, className, STRINGS[119], new Object[] {b, new Integer(off), new Integer(len)});
    }
    // Returns -1 both when len is larger than the array and when all of ba has been read. If bytes
    // remain, a len of 0 falls through and returns 0.
    if (b.length < len || ba.length <= current) {
      return -1;
    }
    // The count is cut to what is left. For example, with ba.length 100, current 90 and len 32,
    // this copies 10 bytes and sets current to 100, and the next call returns -1.
    len = Math.min(len, ba.length - current);
    System.arraycopy(ba, current, b, off, len);
    current += len;
    if (debug != null) {
      debug.exit(16384L, className, STRINGS[118], len);
    }
    return len;
  }

  /**
   * Reads the next byte from the input stream, or -1 at the end of the data.
   */
  @Override
  public int read() throws IOException
  {
    if (debug != null) {
      debug.entry(16384L, className, STRINGS[121]);
    }
    if (ba.length <= current) {
      return -1;
    }
    // Masking maps bytes to the range 0..255; for example, byte -1 becomes 255. A data byte
    // therefore never looks like the -1 end marker.
    int val = (ba[current] & 0xff);
    current++;
    if (debug != null) {
      debug.exit(16384L, className, STRINGS[120], val);
    }
    return val;
  }

  /**
   * Returns the number of bytes that can be read after this operation.
   */
  @Override
  public int available()
  {

    // Remaining unread bytes of ba. This is 0 once the reads reach the end.
    return (ba.length - current);

  }

  /**
   * Returns false.
   */
  @Override
  public boolean markSupported()
  {
    return false;
  }

  /**
   * Closes this input stream and releases any system resources associated with this stream.
   */
  @Override
  public void close() throws IOException
  {
    // Only the internal ByteArrayOutputStream is closed, which has no effect on data already held.
    // ba and current are kept, so read calls still return data afterwards.
    baos.close();

  }

  /**
   * Not Implemented
   */
  @Override
  public synchronized void mark(int readlimit)
  {
  }

  /**
   * Not Implemented
   */
  @Override
  public synchronized void reset() throws IOException
  {
    // Always throws, which matches markSupported returning false.
    throw new IOException(STRINGS[123]);
  }


  // ----------------------------------
  // loadEntries: calls racf and populates Vector with elements of
  // TrustedCertEntryRACF and HWKeyEntryRACF
  // ----------------------------------

  private Vector loadEntries(String profile, String password, char[] savePassword) throws IOException {
      // This local Vector holds every converted entry. The constructor stores the returned
      // filteredentries in its entries field.
      Vector entries = new Vector();
      Vector filteredentries =new Vector();
      String certApplid = STRINGS[16];
      String user = profile;

      if (debug != null) {
        debug.entry(16384L, className, STRINGS[35], profile);
      }
      // Get certificates from RACF
      RACF racf = new RACF();
      if (debug != null) {
        racf.setDebug(true);
      }
      int retCode = 0;
      try {
        // Fetches the profile's records from RACF. Any exception from the call is turned into an
        // IOException carrying its message.
        retCode = racf.getRecords(user, certApplid, password);
      }
      catch (Exception e) {
        if (debug != null) {
          debug.exception(16384L, className, STRINGS[23], e);
        }
        throw new IOException(e.getMessage());
      }
      // Results are read only when the return code is 8 or less. Any higher code leaves entries
      // empty, and the method then returns an empty Vector.
      if (retCode <= 8) {
        // Retrieve certificates and cast to appropriate object
        Hashtable ht = racf.getRACFHashtable();
        // Hashtable key order is not defined, so the order of entries in the image is not fixed
        // either.
        Enumeration enums = ht.keys();
        while (enums.hasMoreElements()) {
          String alias = (String) enums.nextElement();

          if (debug != null) {
            debug.text(16384L, className, STRINGS[9], STRINGS[11] + alias);
          }
          // A null result means the alias had no record or no certificate. Such aliases are traced
          // and left out.
          Object entry = getEntry(ht, alias, savePassword);
          if (entry != null) {
            entries.addElement(entry);
          } else {
            if (debug != null) {
              debug.text(16384L, className, STRINGS[33], STRINGS[0] + alias + STRINGS[24]);
            }
          }
        }
      }

   try {
       // First pass: it gathers the pool of candidate certificates for chain building. Each key
       // entry contributes its leaf certificate, and each trusted entry contributes its
       // certificate and also a TrustAnchor with no name constraints.
       ArrayList certList = new ArrayList();
       HashSet trustAnchors = new HashSet();
       Object trustedentry;
       X509Certificate trustedCertificate;
      for(Enumeration e=entries.elements();e.hasMoreElements();){
         trustedentry=e.nextElement();

         if(trustedentry instanceof HWKeyEntryRACF){
      		 if(debug != null){
      			 debug.text(16384L, className, STRINGS[22], STRINGS[5] + ((HWKeyEntryRACF) trustedentry).chain[0].getClass().getName());
                 debug.text(16384L, className, STRINGS[8], STRINGS[17] + ((HWKeyEntryRACF) trustedentry).alias);
      		 }
      		 // At this point chain holds only the leaf certificate that getEntry set.
      		 certList.add(((HWKeyEntryRACF) trustedentry).chain[0]);
         }else if(trustedentry instanceof TrustedCertEntryRACF){
      	     if(debug != null){
                 debug.text(16384L, className, STRINGS[32], STRINGS[14] + ((TrustedCertEntryRACF) trustedentry).cert.getClass().getName());
                 debug.text(16384L, className, STRINGS[21], STRINGS[1] + ((TrustedCertEntryRACF) trustedentry).alias);
             }
             trustedCertificate=(X509Certificate)((TrustedCertEntryRACF)trustedentry).cert;
             trustAnchors.add(new TrustAnchor(trustedCertificate, null));
             certList.add(((TrustedCertEntryRACF) trustedentry).cert);
         }else{
      	 continue;
        }
     }
     // Second pass: every key entry and every trusted entry is copied to filteredentries. Key
     // entries first get their chain rebuilt.
     for (Enumeration e=entries.elements(); e.hasMoreElements(); ) {
    	 Object entry = e.nextElement();
    	 if (entry instanceof HWKeyEntryRACF) {
             if (debug != null) {
                 debug.text(16384L, className, STRINGS[6], STRINGS[12]
                      + ((HWKeyEntryRACF) entry).alias);
             }
             try
             {
                 X509Certificate certToVerify = (X509Certificate) ((HWKeyEntryRACF) entry).chain[0];
                 CertChainValidator certChainValidator = new CertChainValidator();
                 // The chain is built from the leaf up through certList, the pool collected in the
                 // first pass, which can include the leaf itself.
                 certChainValidator.setCertificateChain(certToVerify, certList);
                 if (certChainValidator!=null) {
                     // Sort cert chain and find locally trusted root CA
                 	if(entry instanceof HWKeyEntryRACF)
                    {
                 		// The new chain array has one slot more than the ordered list, and the
                 		// root certificate goes in that last slot. For example, an ordered list of
                 		// 2 certificates gives an array of 3, with the root at index 2.
                 		List orderedCertificateChainList = certChainValidator.getCertificateChain();
                 		int sCount = 0;
                 		((HWKeyEntryRACF) entry).chain = new X509Certificate[orderedCertificateChainList.size()+1];
						for (Iterator it = orderedCertificateChainList.iterator(); it.hasNext(); ) {
							((HWKeyEntryRACF) entry).chain[sCount++] =(X509Certificate)it.next();
						}
						((HWKeyEntryRACF) entry).chain[sCount] =certChainValidator.getRootCertificate();
                    }
                 	if(debug != null){
                        debug.text(16384L, className, STRINGS[30], STRINGS[26] + ((HWKeyEntryRACF) entry).alias);
                    }
                    // The entry is added after its chain has been replaced.
                    filteredentries.addElement(entry);
                 }else {
                     if (debug != null) {
                         debug.text(16384L, className, STRINGS[18], STRINGS[25] + ((HWKeyEntryRACF) entry).alias);
                     }
                     filteredentries.addElement(entry);
                 }
	             }
	             catch (CertificateException e1)
	             {
	                 if (debug != null)
	                 {
	                     debug.exception(16384L, className, STRINGS[2], e1);
	                     debug.text(16384L, className, STRINGS[28], STRINGS[10] + e1.getMessage());
	                 }
	                 if (debug != null)
	                 {
	                     debug.text(16384L, className, STRINGS[27], STRINGS[20] + ((HWKeyEntryRACF) entry).alias);
	                 }
	                 // If chain building throws a CertificateException, the entry is still kept.
	                 // Its chain stays as it was when the exception was raised.
	                 filteredentries.addElement(entry);
	             }
         }
         else if (entry instanceof TrustedCertEntryRACF)
         {
             if (debug != null)
             {
                 debug.text(16384L, className, STRINGS[15], STRINGS[13] + ((TrustedCertEntryRACF) entry).alias);
             }
             // Trusted certificate entries are passed through unchanged.
             filteredentries.addElement(entry);
         }
     }
   } catch (InvalidAlgorithmParameterException e1) {
       if (debug != null) {
           debug.exception(16384L, className, STRINGS[7], e1);
           debug.text(16384L, className, STRINGS[31], STRINGS[34]);
       }
       // An InvalidAlgorithmParameterException from either pass ends the whole load with a fixed
       // message from STRINGS.
       throw new IOException(STRINGS[4]);
   } catch (Exception e1) {
       if (debug != null) {
           debug.exception(16384L, className, STRINGS[19], e1);
           debug.text(16384L, className, STRINGS[3], e1.getMessage());
       }
       // Any other exception aborts the load with an IOException carrying the cause's message.
       throw new IOException(e1.getMessage());
   }

  if (debug != null) {
      debug.exit(16384L, className, STRINGS[29], filteredentries);
  }
  // Holds only TrustedCertEntryRACF and HWKeyEntryRACF objects, because every branch that adds an
  // entry has checked for one of these two types.
  return filteredentries;
  }

// --------------------------------
// Utility routine to dump bytes in Hex and ASCII
// --------------------------------
String toHexDump(byte[] b)
{
   // Formats bytes 16 to a line: the hex values, then the text of the same bytes decoded with a
   // named charset. It opens with a header that includes the byte count.
   StringBuffer buf = new StringBuffer(b.length + 100);
   String blank = STRINGS[128];
   buf.append(STRINGS[129] + b.length + STRINGS[134]
         + STRINGS[136]);
   // Each byte adds its hex value. Every 16th byte closes a line, the last byte pads and closes a
   // partial line, and every 4th byte adds a group space.
   for (int i = 0; i < b.length; i++)
   {
      int val = b[i] & 0xFF;
      if (val < 16)
      {
         buf.append("");
      }
      buf.append(Integer.toHexString(val));
      try
      {
         if (i % 16 == 15)
         {
            // After byte 15 of a line, the 16 bytes ending at i are decoded with the charset named
            // in STRINGS[133].
            buf.append(STRINGS[132]
                  + new String(b, i - 15, 16, STRINGS[133]) + STRINGS[127]);
         } else if (((i + 1) == b.length))
         {
            // Pads a short last line by taking a tail of blank. For example, if the last byte is
            // at i % 16 = 5, the offset is 5 * 2 + 5 / 4 = 11.
            buf.append(blank.substring((i % 16) * 2 + (i % 16) / 4));
            buf.append(new String(b, i - (i % 16), (i % 16) + 1, STRINGS[130])
                  + STRINGS[135]);
         } else if (i % 4 == 3)
         {
            // A space after bytes 3, 7 and 11 of each line groups the hex into fours.
            buf.append(" ");
         }

      } catch (Exception e)
      {
         // A decoding failure, for example an unsupported charset name, is traced, and the dump
         // goes on without that text.
         if (debug != null)
          {
             debug.exception(16384L, className, STRINGS[131], e);
          }
      }
   }

   return buf.toString();


}


// ----------------------------------
// getEntry: sets up RACF data received from certificates in
// TrustedCertEntryRACF and HWKeyEntryRACF objects
// ----------------------------------
public Object getEntry(Hashtable racfResults, String alias, char[] savePassword)
   throws IOException
{
   if (debug != null) {
     debug.entry(16384L, className, STRINGS[90], racfResults, alias);
   }

   // Password for KeyProtector: a fixed text from STRINGS when no save password is given. The
   // caller's array is used as is, not copied.
   char key[] = null;
   if (savePassword == null) {
     key = STRINGS[44].toCharArray();
   } else {
     key = savePassword;
   }
   X509Certificate cer = null;
   TrustedCertEntryRACF tce = null;
   HWKeyEntryRACF hce = null;



  // The cast assumes every value in the RACF hashtable is a RACFObject.
  RACFObject ro = (RACFObject)racfResults.get(alias);
   if (ro == null)
   {
      if (debug != null) {
        debug.text(16384L, className, STRINGS[103], STRINGS[63] + alias);
        debug.exit(16384L, className, STRINGS[82], null);
      }
      return null;
   }
   // A record without certificate bytes yields null instead of an error, so loadEntries simply
   // skips it.
   if (ro.getCert() == null)
   {
      if (debug != null) {
        debug.text(16384L, className, STRINGS[58], STRINGS[66] + alias);
        debug.exit(16384L, className, STRINGS[83], null);
      }
      return null;
   }

   try
   {
      // Needs cf to have been set by the constructor. A certificate that fails to parse aborts the
      // whole load with an IOException.
      cer = (X509Certificate) cf
            .generateCertificate(new ByteArrayInputStream(ro
                  .getCert()));
   } catch (Exception cfe)
   {
      if (debug != null) {
        debug.text(16384L, className, STRINGS[84], STRINGS[93] + cfe.toString()
               + STRINGS[48]);
        debug.exception(16384L, className, STRINGS[102], cfe);
      }
      throw new IOException(cfe.getMessage());
   }

   if (debug != null) {
     debug.text(16384L, className, STRINGS[57], STRINGS[56] + alias + STRINGS[70]);
     debug.text(16384L, className, STRINGS[81], STRINGS[80] + alias
         + STRINGS[89] + ro.getUsage());
   }
   // Usage 2: trusted certificate entry
   if (ro.getUsage() == 2)
   {
      if (debug != null) {
        debug.text(16384L, className, STRINGS[101], STRINGS[100] + alias
            + STRINGS[54]);
      }
      // The entry date is when the stream was built, not anything read from RACF.
      tce = new TrustedCertEntryRACF();
      tce.alias = new String(alias);
      tce.certOwner = ro.getCertOwner();
      tce.date = new Date();
      tce.cert = cer;
      if (debug != null) {
        debug.exit(16384L, className, STRINGS[92], tce);
      }
      return tce;

   }
   // Usage 8: private key entry
   if (ro.getUsage() == 8)
   {
      // A private key record with a key length of 0 is an error for the whole load, not a skip.
      if (ro.getKeyLength() == 0) {
        if (debug != null) {
          debug.text(16384L, className, STRINGS[53], STRINGS[65] + alias
                + STRINGS[46]);
        }
        throw new IOException(STRINGS[69] + alias
              + STRINGS[104]);
      }
      if (debug != null) {
        debug.text(16384L, className, STRINGS[78], STRINGS[55] + alias
            + STRINGS[68]);
      }
      // Key types 2 and 3 turn the RACF key bytes straight into a hardware key through
      // RSAPrivateHWKeySpec.
      if (ro.getKeyType() == 2 || ro.getKeyType() == 3) {

        if (debug != null) {
          debug.text(16384L, className, STRINGS[98], STRINGS[79] + alias
               + STRINGS[105] + ro.getKeyType() + STRINGS[51]);
        }
        hce = new HWKeyEntryRACF();
        hce.date = new Date();
        hce.alias = new String(alias);
        hce.certOwner = ro.getCertOwner();
        hce.chain = new X509Certificate[1];
        hce.chain[0] = cer;
        hce.keyType = ro.getKeyType();
        // Generate PrivateKey
        try
        {
            byte [] keyBytes=ro.getKey();
            RSAPrivateHWKeySpec privKeySpec=new RSAPrivateHWKeySpec(keyBytes,(byte)0);
            // The KeyFactory's algorithm and provider names depend on whether the provider named
            // by STRINGS[73] is installed.
            KeyFactory keyfac = Security.getProvider(STRINGS[73]) == null ? KeyFactory
                  .getInstance(STRINGS[59], STRINGS[75]) :KeyFactory.getInstance(STRINGS[60], STRINGS[61]);
            RSAPrivateHWKey privateKey = (RSAPrivateHWKey) keyfac
                  .generatePrivate(privKeySpec);
            // Store Private Key
            hce.encToken = new KeyProtector(key).protect(privateKey.getToken());
            // Only the protected token and the key attributes are stored for these types. The
            // external token and encoded key fields are set to null.
            hce.keyAttribs = new RSAKeyHWAttributes(privateKey.getType(),privateKey.getUsage());
            hce.externalKeyToken = null;
            hce.encodedPrivateKey = null;
        }
        catch (Exception e) {
          if (debug != null) {
            debug.exception(16384L, className, STRINGS[52], e);
          }
          throw new IOException(e.getMessage());
        }
      }
      else if (ro.getKeyType() == 1)
      {

         if (debug != null) {
           debug.text(16384L, className, STRINGS[77], STRINGS[99] + alias
               + STRINGS[107]);
         }
         hce = new HWKeyEntryRACF();
         hce.date = new Date();
         hce.alias = new String(alias);
         hce.certOwner = ro.getCertOwner();
         hce.chain = new X509Certificate[1];
         hce.chain[0] = cer;
         hce.keyType = ro.getKeyType();
         // Generate PrivateKey
         try
         {
            // Type 1 keys arrive as PKCS#8 bytes and are decoded with a standard KeyFactory first.
            PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(ro
                  .getKey());
            KeyFactory keyfac = KeyFactory.getInstance(STRINGS[88], STRINGS[76]);
            PrivateKey privateTemp = keyfac.generatePrivate(privKeySpec);
            KeyPairUtils keyUtils = new KeyPairUtils();
            // The generator is sized by the bit length of the private exponent and given hardware
            // key attributes (2, 4).
            keyUtils.initialize(((RSAPrivateKey)privateTemp).getPrivateExponent().bitLength(), null,
                    new RSAKeyHWAttributes((byte) 2, (byte) 4), null);

            // A hardware key is built from the certificate's public key together with the decoded
            // private key.
            RSAPrivateHWKey privateKey = (RSAPrivateHWKey) keyUtils
                  .generatePrivateHWKey(cer.getPublicKey(), privateTemp);
            // Store Private Key
            hce.keyAttribs= new RSAKeyHWAttributes(privateKey.getType(),
                    privateKey.getUsage());
            hce.encToken = new KeyProtector(key).protect(privateKey.getToken());
            // The external token is optional. It is protected and stored only when the hardware
            // key supplies one.
            byte[] externalKey=privateKey.getExternalKeyToken();
               if(externalKey!=null){
              	 if(debug != null){
                       debug.text(16384L, className, STRINGS[97], STRINGS[94]);
                   }
              	 hce.externalKeyToken = new KeyProtector(key).protect(externalKey);
               }else{
              	 if(debug != null){
                       debug.text(16384L, className, STRINGS[50], STRINGS[45]);
                   }
              	 hce.externalKeyToken=null;
               }
            // The original PKCS#8 bytes are also kept, protected with the same password.
            hce.encodedPrivateKey = new KeyProtector(key).protect(ro.getKey());

         } catch (Exception e)
         {
           if (debug != null) {
             debug.text(16384L, className, STRINGS[74], STRINGS[71] + e.toString()
                  + STRINGS[91]);
             debug.exception(16384L, className, STRINGS[95], e);
           }
           throw new IOException(e.getMessage());
         }

      }
      else
      {
         if (debug != null) {
           debug.text(16384L, className, STRINGS[49], STRINGS[62] + alias
                 + STRINGS[67]);
         }
         // Any key type other than 1, 2 or 3 aborts the load with an IOException.
         throw new IOException(STRINGS[86] + alias
               + STRINGS[64]);
      }
      if (debug != null) {
        debug.exit(16384L, className, STRINGS[47], hce);
      }
      return hce;
   }
   // Any other usage is not supported
   if (debug != null) {
     debug.text(16384L, className, STRINGS[72], STRINGS[85] + alias
           + STRINGS[96]);
   }
   // Any usage other than 2 or 8 aborts the load with an IOException; the alias is not skipped.
   throw new IOException(STRINGS[87] + alias
         + STRINGS[106]);
}

  private MessageDigest createDigest(char[] password)
      throws NoSuchAlgorithmException, UnsupportedEncodingException
   {
   MessageDigest md = null;

   try {
     // The algorithm and provider names depend on whether the provider named by STRINGS[38] is
     // installed. If the named provider is missing, the NoSuchProviderException handler falls back
     // to the algorithm in STRINGS[42] from any provider.
     md = Security.getProvider(STRINGS[38]) == null ?
         MessageDigest.getInstance(STRINGS[43], STRINGS[40]) :
          MessageDigest.getInstance(STRINGS[37], STRINGS[36]);
   } catch (NoSuchProviderException e)
   {
   md = MessageDigest.getInstance(STRINGS[42]);
   }
   // Each char becomes two bytes, high byte first; for example, 'A' (0x0041) becomes 0x00, 0x41.
   // The array therefore has twice as many bytes as the password has chars.
   byte[] data = new byte[password.length * 2];
   int j = 0;
   for (int i = 0; i < password.length; i++)
   {
      data[j++] = (byte) (password[i] >> 8);
      data[j++] = (byte) password[i];
   }
   md.update(data);
   // The temporary password bytes are zeroed once they have been hashed.
   for (int i = 0; i < data.length; i++)
   {
      data[i] = 0;
   }

   // The fixed text from STRINGS, encoded with the charset named in STRINGS[41], is hashed after
   // the password. The caller then hashes the image on top of both.
   md.update(STRINGS[39].getBytes(STRINGS[41]));
   return md;
}

// Function to create a Hex dump of a byte array.
   // Parameter: byte array, bytes per line, flag that leaves out offsets and ASCII text
   // Returns: hex dump
   static String hexDump(  byte input[], int hsize, boolean hexOnly){
      // Builds the dump by appending to a String. hsize bytes go on each line; when hexOnly is
      // false, each line starts with an offset and ends with the printable text of its bytes.
      String dump="";
      StringBuffer subString = new StringBuffer();

      for (int i = 0; i < input.length; ++i) {
         byte value = input[i];
         // Offset prefix for each line, as four hex digits. For example, i = 32 gives 0x10020,
         // whose hex text "10020" becomes "0020" after substring(1, 5), so the setting of bit 16
         // forces leading zeros.
         if ((i % hsize) == 0 && !hexOnly)
            dump = dump.concat(Integer.toHexString(i & 0xFFFF | 0x10000).substring(1, 5)
                  + STRINGS[124]);
         // Two hex digits per byte. For example, 0x0A | 0x100 gives "10a", which becomes "0a".
         dump = dump.concat(Integer.toHexString(value & 0xFF | 0x100).substring(1, 3));
         // The group space goes after absolute indexes 3, 7, 11 and so on. It is counted from the
         // start of the input, not from the start of the line.
         if (i > 1  && ((i+1) % 4) == 0) {
            dump = dump.concat(" ");
         }
         if ((i % hsize) == hsize-1 || i == input.length - 1) {
             int n;
            // On a short last line, each missing byte is filled with STRINGS[126]. For example,
            // with hsize 16 and the last byte at i = 20, n is 12 and the loop adds 11 fillers,
            // plus a space whenever n is a multiple of 4.
            n=hsize-(i%hsize);
            while (n>1){
                dump=dump.concat(STRINGS[126]);
                if((n%4)==0){
                    dump=dump.concat(" ");
                }
                n--;
            }

            int j;
            if (!hexOnly){
                dump=dump.concat(STRINGS[125]);
            }

            // j is the index of the first byte on the current line. The text column covers the
            // bytes from j through i.
            j=(i/hsize)*hsize;

            int end=i;
            if (input.length<i+1)
               end=input.length;
            else end=end+1;
            // Only bytes in the printable ASCII range 32..126 are shown as characters. Other bytes
            // add nothing to the text.
            while(j< end && !hexOnly){
                  if(input[j]>=32 && input[j]<=126){
                      dump=dump.concat(String.valueOf((char)input[j]));
                  }else{
                      dump=dump.concat("");
                  }
                  j++;
            }

            // Every line ends with a newline, and the whole dump gets one more newline at the end.
            dump=dump.concat("\n");
         }
      }
      dump=dump.concat("\n");
      return dump;
   }
}
