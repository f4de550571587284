/*
 * Provides an AES cipher engine with a fixed transformation by forwarding each JCE engine call,
 * unchanged, to one AESCipher that the instance creates for itself. The static initializer fills
 * transformParts at class load, and the constructor then passes its two entries, first then
 * second, to AESCipher. Buffered input, key and parameters all live in the delegate, so an
 * engineInit overload must come before update or doFinal. Only engineGetBlockSize is answered here
 * without the delegate.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class AESECBPKCS5Padding extends CipherSpi
{
    /**
     * Holds all cipher state for this engine; each instance builds its own, so separate Cipher
     * objects never share a stream or a key.
     */
    private AESCipher delegate;
    /**
     * Two transformation parts set once by the static initializer and read only by the
     * constructor.
     */
    private static final String[] transformParts;

    public AESECBPKCS5Padding() {
        // Any Exception from the AESCipher constructor is printed to standard error and swallowed,
        // so this constructor does not fail with an Exception.
        try {
            // Arguments go in table order, index 0 then index 1, as in the other ECB engine.
            this.delegate = new AESCipher(transformParts[0], transformParts[1]);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        this.delegate.engineSetMode(mode);
    }
    
    @Override
    protected void engineSetPadding(final String padding) throws NoSuchPaddingException {
        this.delegate.engineSetPadding(padding);
    }
    
    @Override
    protected int engineGetBlockSize() {
        return 16;
    }
    
    @Override
    protected int engineGetOutputSize(final int inputLen) {
        return this.delegate.engineGetOutputSize(inputLen);
    }
    
    @Override
    protected byte[] engineGetIV() {
        return this.delegate.engineGetIV();
    }
    
    @Override
    protected AlgorithmParameters engineGetParameters() {
        return this.delegate.engineGetParameters();
    }
    
    @Override
    protected void engineInit(final int opmode, final Key key, final SecureRandom random) throws InvalidKeyException {
        this.delegate.engineInit(opmode, key, random);
    }
    
    @Override
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameterSpec params, final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.delegate.engineInit(opmode, key, params, random);
    }
    
    @Override
    protected void engineInit(final int opmode, final Key key, final AlgorithmParameters params, final SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        this.delegate.engineInit(opmode, key, params, random);
    }
    
    @Override
    protected byte[] engineUpdate(final byte[] input, final int inputOffset, final int inputLen) {
        return this.delegate.engineUpdate(input, inputOffset, inputLen);
    }
    
    @Override
    protected int engineUpdate(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws ShortBufferException {
        return this.delegate.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }
    
    @Override
    protected byte[] engineDoFinal(final byte[] input, final int inputOffset, final int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return this.delegate.engineDoFinal(input, inputOffset, inputLen);
    }
    
    @Override
    protected int engineDoFinal(final byte[] input, final int inputOffset, final int inputLen, final byte[] output, final int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        return this.delegate.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }
    
    @Override
    protected int engineGetKeySize(final Key key) {
        return this.delegate.engineGetKeySize(key);
    }
    
    @Override
    protected byte[] engineWrap(final Key key) throws IllegalBlockSizeException, InvalidKeyException {
        return this.delegate.engineWrap(key);
    }
    
    @Override
    protected Key engineUnwrap(final byte[] wrappedKey, final String wrappedKeyAlgorithm, final int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        return this.delegate.engineUnwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
    }
    
    // Decodes the XOR-masked string table
    static {
        final String[] encoded = { "", "" };
        final String[] decoded = new String[2];
        for (int n = 0; n < encoded.length; n++) {
            final char[] chars = encoded[n].toCharArray();
            int index = 0;
            while (index < chars.length) {
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 118;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 94;
                        break;
                    case 3:
                        mask = 79;
                        break;
                    default:
                        mask = 107;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        // Assigned once, after the loop, so the final field never holds a half-filled array.
        transformParts = decoded;
    }
}
