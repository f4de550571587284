/*
 * Generates DSA key pairs through a KeyPairUtils helper, taking a hardware-specific parameter
 * spec, a plain DSA parameter spec or just a key size. Each initialize method stores domain
 * parameters, hardware attributes, label and random source in instance fields, which
 * generateKeyPair reads later. When no parameters were supplied, generateKeyPair takes fixed
 * tables for 512, 768 and 1024 bits, or generates fresh parameters for other sizes. Trace output
 * and exception texts come from a message table built once in the static initializer.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class DSAKeyPairGenerator
   extends KeyPairGeneratorSpi
{
  /**
   * Default size used when generateKeyPair runs with no prior initialize call; it selects the
   * 512-bit fixed parameters.
   */
  private int keySize = 512;
  java.security.SecureRandom random = null;
  /**
   * Null means generateKeyPair will choose parameters from keySize.
   */
  private DSAParameterSpec paramSpec;
  private DSAKeyHWAttributes hwAttributes = null;
  /**
   * Stays null unless a hardware spec supplies one; the int initializer clears it.
   */
  private byte[] label;
  
  public DSAKeyPairGenerator()
  {
    if (debugger != null)
    {
      // The constructor sets nothing, so fields keep their defaults until an initialize call or
      // generateKeyPair.
      debugger.entry(16384L, className, messages[12]);debugger.exit(16384L, className, messages[11]);
    }
  }
  

  @Override
  public void initialize(AlgorithmParameterSpec spec, java.security.SecureRandom random)
    throws InvalidAlgorithmParameterException, InvalidParameterException
  {
    if (debugger != null)
    {
      debugger.entry(16384L, className, messages[0], new Object[] { spec, random });
    }
    
    // A hardware spec sets all four fields, and keySize is checked only after it has been read
    // from the spec.
    if (spec instanceof DSAHWKeyParameterSpec)
    {
      paramSpec = ((DSAHWKeyParameterSpec)spec).getDSAParamSpec();
      hwAttributes = ((DSAHWKeyParameterSpec)spec).getAttributes();
      label = ((DSAHWKeyParameterSpec)spec).getLabel();
      keySize = ((DSAHWKeyParameterSpec)spec).getKeySize();
      
      // Key size must be a multiple of 64 between 512 and 1024
      if ((keySize < 512) || (keySize > 1024) || (keySize % 64 != 0))
      {
        if (debugger != null)
        {
          debugger.text(16384L, className, messages[6], messages[1]);
        }
        throw new InvalidParameterException(messages[5]);
      }
    }
    else if (spec instanceof DSAParameterSpec)
    {
      // keySize is left unchanged here, because generation later uses the bit length of P instead.
      paramSpec = (DSAParameterSpec)spec;
      hwAttributes = new DSAKeyHWAttributes((byte)0, (byte)3);
    }
    else
    {
      if (debugger != null)
      {
        debugger.text(16384L, className, messages[4], messages[2]);
      }
      throw new InvalidAlgorithmParameterException(messages[3]);
    }
    
    this.random = random;
  }
  
  @Override
  public void initialize(int keySize, java.security.SecureRandom random)
    throws InvalidParameterException
  {
    if (debugger != null)
    {
      debugger.entry(16384L, className, messages[22], new Object[] { new Integer(keySize), random });
    }
    
    // Nine sizes pass: 512, 576 and so on up to 1024; 1000 fails because 1000 % 64 = 40.
    if ((keySize < 512) || (keySize > 1024) || (keySize % 64 != 0))
    {
      if (debugger != null)
      {
        debugger.text(16384L, className, messages[24], messages[23]);
      }
      throw new InvalidParameterException(messages[21]);
    }
    
    this.keySize = keySize;
    this.random = random;
    // Clearing the spec makes generateKeyPair derive parameters from this size, which discards any
    // spec set by an earlier call.
    paramSpec = null;
    hwAttributes = new DSAKeyHWAttributes((byte)0, (byte)3);
    label = null;
  }
  
  @Override
  public KeyPair generateKeyPair()
    throws InternalError
  {
    KeyPairUtils utils = new KeyPairUtils();
    
    if (debugger != null)
    {
      debugger.entry(16384L, className, messages[7]);
    }
    
    if (paramSpec == null)
    {
      generateDefaultParams();
    }
    
    if (hwAttributes == null)
    {
      hwAttributes = new DSAKeyHWAttributes((byte)0, (byte)3);
    }
    
    // A missing random source is replaced by a new SecureRandom, which is kept for later calls.
    if (random == null)
    {
      random = new java.security.SecureRandom();
    }
    
    try
    {
      // The size given to the helper is the bit length of P, not keySize, so the modulus in the
      // spec decides it.
      utils.generate(paramSpec.getP().bitLength(), random, hwAttributes, label, paramSpec);
    }
    catch (InvalidParameterException e)
    {
      if (debugger != null)
      {
        debugger.exception(16384L, className, messages[9], e);
      }
      // A rejected parameter is reported as InternalError, so callers get an unchecked error
      // instead of a checked exception.
      throw new InternalError(messages[10]);
    }
    
    // The helper output is prepared, completed and wrapped into a KeyPair in that order, each step
    // taking the previous result.
    KeyPair pair = utils.toKeyPair(utils.completeKey(utils.prepareKey(null)));
    
    if (debugger != null)
    {
      debugger.exit(16384L, className, messages[8], pair);
    }
    return pair;
  }
  
  private void generateDefaultParams()
    throws Error
  {
    if (debugger != null)
    {
      debugger.entry(8192L, className, messages[20]);
    }
    
    // Only 512, 768 and 1024 use built-in tables; any other accepted size, such as 576, falls
    // through to runtime generation below.
    switch (keySize)
    {
    case 512: 
      paramSpec = new DSAParameterSpec(DSAParameterGenerator.p512, DSAParameterGenerator.q512, DSAParameterGenerator.g512);
      if (debugger != null)
      {
        debugger.exit(8192L, className, messages[13]);
      }
      
      return;
    case 768: 
      paramSpec = new DSAParameterSpec(DSAParameterGenerator.p768, DSAParameterGenerator.q768, DSAParameterGenerator.g768);
      if (debugger != null)
      {
        debugger.exit(8192L, className, messages[18]);
      }
      
      return;
    case 1024: 
      paramSpec = new DSAParameterSpec(DSAParameterGenerator.p1024, DSAParameterGenerator.q1024, DSAParameterGenerator.g1024);
      if (debugger != null)
      {
        debugger.exit(8192L, className, messages[16]);
      }
      
      return;
    }
    
    AlgorithmParameterGenerator generator;
    try
    {
      // The algorithm name comes from the message table; if no provider offers it, the failure
      // becomes an unchecked Error.
      generator = AlgorithmParameterGenerator.getInstance(messages[17]);
    } catch (NoSuchAlgorithmException e) {
      if (debugger != null)
      {
        debugger.exception(8192L, className, messages[19], e);
      }
      throw new Error();
    }
    

    generator.init(keySize, random);
    AlgorithmParameters parameters = generator.generateParameters();
    try
    {
      // Converting back to a DSAParameterSpec means generated parameters are used the same way as
      // parameters supplied by the caller.
      paramSpec = parameters.getParameterSpec(DSAParameterSpec.class);
    }
    catch (InvalidParameterSpecException e)
    {
      if (debugger != null)
      {
        debugger.exception(8192L, className, messages[15], e);
      }
      
      throw new Error();
    }
    
    if (debugger != null)
    {
      debugger.exit(8192L, className, messages[14]);
    }
  }
  
  // Reverses the XOR mask applied to the string constants
  private static String decode(String text)
  {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      // The mask cycles through five values by position; for example, index 7 gives 7 % 5 = 2 and
      // mask 30, while index 10 wraps back to mask 16.
      switch (i % 5)
      {
      case 0: 
        mask = 16;
        break;
      case 1: 
        mask = 77;
        break;
      case 2: 
        mask = 30;
        break;
      case 3: 
        mask = 12;
        break;
      default: 
        mask = 60;
        break;
      }
      chars[i] = (char)(chars[i] ^ mask);
    }
    // Interning lets equal decoded strings share one instance.
    return new String(chars).intern();
  }
  
  static
  {
    // Assigns static fields declared further down, which Java permits inside a static initializer,
    // so the table is ready before any instance exists.
    messages = new String[] {
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode("")
    };
    debugger = Debug.getInstance(decode(""));
    className = decode("");
  }
  
  private static String className;
  /**
   * Every trace call checks this for null, so tracing is skipped when no Debug instance was
   * returned.
   */
  private static Debug debugger;
  
  /**
   * Entries are read by fixed index throughout the class, so reordering them would change which
   * text each trace or exception uses.
   */
  private static final String[] messages;
}
