package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters for generating an RSA key in hardware: key size, hardware attributes and an optional token.
 */

public class RSAKeyParameterSpec implements AlgorithmParameterSpec
{
	
	/**
	 * hardware attributes
	 */
	private  RSAKeyHWAttributes attributes = null;
	
	/**
	 * requested key size
	 */
	private int keySize;
	
	/**
	 * optional key token
	 */
	private byte[] token = null;

	/**
	 * whether the hardware supports 4096-bit keys
	 */
	private boolean is4096Supported=false;
	
	/**
	 * maximum allowed key size
	 */
	private int maxKeySize=2048;
	
	
	/**
	 * trace facility, null when tracing is off
	 */
	private static Debug debug;
	

	/**
	 * class name used in traces
	 */
	private static String className;
	
	
	private static final String[] messages;
	
	// the message strings are stored in encoded form and decoded once on class load
	static
	{
		String[] encodedMessages = new String[]
		{
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", ""
		};
		
		messages = new String[encodedMessages.length];
		for (int i = 0; i < encodedMessages.length; i++)
		{
			messages[i] = decode(encodedMessages[i]);
		}
		
		debug = Debug.getInstance(decode(""));
		className = decode("");
	}
	
	// XORs each character with a repeating five-value key
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int keyValue;
			switch (i % 5)
			{
				case 0:
					keyValue = 94;
					break;
				case 1:
					keyValue = 122;
					break;
				case 2:
					keyValue = 114;
					break;
				case 3:
					keyValue = 96;
					break;
				default:
					keyValue = 70;
					break;
			}
			chars[i] = (char) (chars[i] ^ keyValue);
		}
		return new String(chars).intern();
	}
	
	
	
	public RSAKeyParameterSpec( int keysize, byte keyType) throws IllegalArgumentException
	{
		// only if property set
		if ( debug != null)
		{
			debug.entry( 16384L, className,  messages[18], new Integer(keysize), new Byte(keyType));
		}

		// the key type must be 0, 1 or 2
		if( keyType != 0 && keyType != 2 &&  keyType != 1)
		{
			// Only if property set
			if ( debug != null)
			{
				// Trace it		
				debug.text(16384L, className, messages[12], messages[15]); 				
			}
					
			// raise an exception
			throw new IllegalArgumentException (messages[20]);
		} 
		
		// check if 4096-bit keys are supported, in that case the maximum keysize is 4096 else it is 2048
		is4096Supported = CryptoHardware.getIs4096RNGLSupported();
		if( is4096Supported)
			maxKeySize=4096;
		
		//Check if keysize is in the correct range (512 to maxKeySize)
		if ( keysize < 512 || keysize > maxKeySize)
		{
			if ( debug != null)
			{
				debug.text(16384L, className, messages[17], messages[14] + maxKeySize);
			}
			
			// Raise an exception
			throw new IllegalArgumentException ( messages[19] + maxKeySize);
		}
		
		// key usage defaults to 4
		attributes = new RSAKeyHWAttributes( keyType , (byte) 4);			
		keySize = keysize;
		this.token=null;
		
		if ( debug != null )
		{
			String info = CryptoHardware.getICSFlevel() + messages[16] + is4096Supported;
			debug.exit(16384L, className, messages[13], info);
		}
	}
	
	
	public RSAKeyParameterSpec( int keysize, byte keyType, byte keyUsage) throws IllegalArgumentException
	{
		Object [] traceArguments = null;
		
		// only if property set
		if ( debug != null)
		{
			traceArguments = new Object[]
					    {
								new Integer(keysize),
								new Byte(keyType),
								new Byte(keyUsage)
				
					    };			
			debug.entry( 16384L, className,  messages[11], traceArguments);
		}

		// the key type must be 0, 1 or 2
		if( keyType != 0 && keyType != 2 &&  keyType != 1)
		{
			// Only if property set
			if ( debug != null)
			{
				// Trace it		
				debug.text(16384L, className, messages[6], messages[3]); 				
			}
					
			// raise an exception
			throw new IllegalArgumentException (messages[7]);
		} 
		
		// the key usage must be 3 or 4
		if( keyUsage != 3 && keyUsage != 4)
		{
			if ( debug != null)
			{
				// Trace debug					
				debug.text(16384L, className, messages[2], messages[8]); 		
			}
			throw new IllegalArgumentException (messages[10]);
		}
		
		// check if 4096-bit keys are supported, in that case the maximum keysize is 4096 else it is 2048
		is4096Supported = CryptoHardware.getIs4096RNGLSupported();
		if( is4096Supported)
			maxKeySize=4096;
		
		//Check if keysize is in the correct range (512 to maxKeySize)
		if ( keysize < 512 || keysize > maxKeySize)
		{
			if ( debug != null)
			{
				debug.text(16384L, className, messages[1], messages[9] + maxKeySize);
			}
			
			// Raise an exception
			throw new IllegalArgumentException ( messages[5] + maxKeySize);
		}
		
		attributes = new RSAKeyHWAttributes( keyType , keyUsage);			
		keySize = keysize;
		this.token=null;
		
		if ( debug != null )
		{
			String info = CryptoHardware.getICSFlevel() + messages[4] + is4096Supported;
			debug.exit(16384L, className, messages[0], info);
		}
	}
	
	
	public RSAKeyParameterSpec( int keysize, byte keyType, byte keyUsage, byte[] keyToken) throws IllegalArgumentException
	{
		Object [] traceArguments = null;
		
		// only if property set
		if ( debug != null)
		{
			traceArguments = new Object[]
					    {
								new Integer(keysize),
								new Byte(keyType),
								new Byte(keyUsage),
								keyToken
				
					    };			
			debug.entry( 16384L, className,  messages[36], traceArguments);
		}

		// the key type must be 0, 1 or 2
		if( keyType != 0 && keyType != 2 &&  keyType != 1)
		{
			// Only if property set
			if ( debug != null)
			{
				// Trace it		
				debug.text(16384L, className, messages[26], messages[23]); 				
			}
					
			// raise an exception
			throw new IllegalArgumentException (messages[33]);
		} 
		
		// the key usage must be 3 or 4
		if( keyUsage != 3 && keyUsage != 4)
		{
			if ( debug != null)
			{
				// Trace debug					
				debug.text(16384L, className, messages[29], messages[28]); 		
			}
			throw new IllegalArgumentException (messages[34]);
		}
		
		// the token, if given, must not be longer than 64 bytes
		if( keyToken!=null && keyToken.length > 64)
		{								
			if ( debug != null)
			{
				// Trace debug
				debug.text(16384L, className, messages[35], messages[30]); 		
			}				
			throw new IllegalArgumentException (messages[31]);
		}
		
		// check if 4096-bit keys are supported, in that case the maximum keysize is 4096 else it is 2048
		is4096Supported = CryptoHardware.getIs4096RNGLSupported();
		if( is4096Supported)
			maxKeySize=4096;
		
		//Check if keysize is in the correct range (512 to maxKeySize)
		if ( keysize < 512 || keysize > maxKeySize)
		{
			if ( debug != null)
			{
				debug.text(16384L, className, messages[25], messages[32] + maxKeySize);
			}
			
			// Raise an exception
			throw new IllegalArgumentException ( messages[37] + maxKeySize);
		}
		
		attributes = new RSAKeyHWAttributes( keyType , keyUsage);			
		keySize = keysize;
		this.token = keyToken == null ? null : keyToken.clone();	
		
		if ( debug != null )
		{
			String info = CryptoHardware.getICSFlevel() + messages[24] + is4096Supported;
			debug.exit(16384L, className, messages[27], info);
		}
	}
	
	
	public RSAKeyHWAttributes getAttributes()
	{
		// only if property set
		if ( debug != null)
		{
			debug.entry(16384L, className,  messages[22]);
			debug.exit(16384L, className,  messages[21], attributes);
		}
		return attributes;
	}
	
	
	public int  getKeySize()
	{
		// only if property set
		if ( debug != null)
		{
			debug.entry(16384L, className,  messages[40]);
			debug.exit(16384L, className,  messages[41], keySize);
		}
		return keySize;
	}
	
	
	public byte[] getToken()
	{
		byte[] tokenClone=null;
		
		if(token!=null)
		{
			tokenClone=this.token.clone();
		}
		
		// only if property set
		if ( debug != null)
		{
			debug.entry(16384L, className,  messages[39]);
			debug.exit(16384L, className,  messages[38], tokenClone);
		}
		
		return tokenClone;
	}
	
}
