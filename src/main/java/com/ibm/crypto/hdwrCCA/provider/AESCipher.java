/*
 * Implements a JCA AES cipher engine: the mode name builds a SymmetricCipher chain over a raw
 * block cipher, the padding name sets a flag, and init loads the key and, for feedback modes, a
 * 16-byte IV. Update calls join held-back bytes with new input, process as many whole units as
 * ready allows, and keep the rest in buffered. doFinal pads or checks the tail, runs it, strips
 * padding when decrypting, and resets the mode. The processed counter carries the stream's
 * position within a block across these calls, so padding lines up with the whole message.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES cipher engine behind AESECBNoPadding, AESECBPKCS5Padding and
 * AESCBCPKCS5Padding. ECB runs on a raw AES block cipher that asks the
 * hardware for each block; CBC, PCBC, CFB(n) and OFB(n) run their mode
 * class over it. Paddings: NoPadding and PKCS5Padding. An empty mode or
 * padding name takes the default, ECB and PKCS5Padding.
 */
final class AESCipher extends CipherSpi {

    /**
     * The AES block size in bytes, which is also the required IV length and the PKCS5 padding
     * unit.
     */
    private static final int BLOCK = 16;

    // the mode over the raw block cipher, or the raw block cipher for ECB
    private SymmetricCipher cipher;
    // the bytes processed at a time: a block, or the segment of CFB and OFB
    private int unit;
    // CFB and OFB end on any length
    private boolean stream;
    private boolean padding;
    private boolean decrypting;
    /**
     * Input held back between update calls: a partial unit, plus the last block of a padded
     * decryption. Emptied by init and doFinal.
     */
    private byte[] buffered = new byte[0];
    // bytes processed since the cipher was initialized or last finished, modulo the block size
    private int processed;

    AESCipher(String mode, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
        engineSetMode(mode);
        engineSetPadding(padding);
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        String name = mode.toUpperCase(Locale.ROOT);
        int bits = BLOCK * 8;
        // Only CFB and OFB take a segment-size suffix: 'CFB8' gives 8 bits and unit 1, while bare
        // 'CFB' keeps 128 bits and unit 16. Any other name with a suffix stays whole and fails the
        // name checks below.
        if ((name.startsWith("CFB") || name.startsWith("OFB")) && name.length() > 3) {
            try {
                bits = Integer.parseInt(name.substring(3));
            } catch (NumberFormatException e) {
                // A non-numeric suffix becomes 0, so the range check rejects it.
                bits = 0;
            }
            name = name.substring(0, 3);
        }
        // Accepts 8 to 128 bits in steps of 8, so 'OFB12' and 'CFB256' are refused here.
        if (bits < 8 || bits > BLOCK * 8 || bits % 8 != 0) {
            throw new NoSuchAlgorithmException("Unsupported AES mode " + mode);
        }
        // Each call builds a fresh block cipher, so a key set by an earlier init is lost and the
        // cipher must be initialized again.
        SymmetricCipher block = new AESBlockCipher();
        // An empty mode name means ECB, which uses the block cipher directly with no IV.
        if (name.isEmpty() || name.equals("ECB")) {
            cipher = block;
        } else if (name.equals("CBC")) {
            CipherBlockChaining cbc = new CipherBlockChaining();
            cbc.setUnderlyingCipher(block);
            cipher = cbc;
        } else if (name.equals("PCBC")) {
            CipherFeedback pcbc = new CipherFeedback();
            pcbc.setCipher(block);
            cipher = pcbc;
        } else if (name.equals("CFB")) {
            CipherFeedbackMode4 cfb = new CipherFeedbackMode4(bits / 8);
            cfb.setUnderlying(block);
            cipher = cfb;
        } else if (name.equals("OFB")) {
            CipherFeedbackMode2 ofb = new CipherFeedbackMode2(bits / 8);
            ofb.attachCipher(block);
            cipher = ofb;
        } else {
            throw new NoSuchAlgorithmException("Unsupported AES mode " + mode);
        }
        // For ECB, CBC and PCBC the bits stayed at 128, so the unit is the whole 16-byte block.
        unit = bits / 8;
        stream = name.equals("CFB") || name.equals("OFB");
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (padding.isEmpty() || padding.equalsIgnoreCase("PKCS5Padding")) {
            this.padding = true;
        } else if (padding.equalsIgnoreCase("NoPadding")) {
            this.padding = false;
        } else {
            throw new NoSuchPaddingException("Unsupported padding " + padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return BLOCK;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        int total = buffered.length + inputLen;
        // Padded encryption rounds up to the next block boundary of the whole stream, counting
        // bytes already processed. With nothing processed, 26 bytes give 26 + 16 - 10 = 32, and 32
        // bytes give 48 because a full padding block is added. Otherwise the total is returned,
        // which is an upper bound for padded decryption.
        return padding && !decrypting ? total + BLOCK - (processed + total) % BLOCK : total;
    }

    @Override
    protected byte[] engineGetIV() {
        byte[] iv = cipher.getIV();
        // ECB's block cipher yields null. Otherwise the caller gets its own copy.
        return iv == null ? null : iv.clone();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        byte[] iv = engineGetIV();
        if (iv == null) {
            return null;
        }
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("AES");
            params.init(new IvParameterSpec(iv));
            return params;
        } catch (GeneralSecurityException e) {
            // This engine method cannot throw checked exceptions, so failures become an unchecked
            // ProviderException.
            throw new ProviderException(e);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        try {
            // With no IV, encryption in a feedback mode gets a random one. Decryption fails, and
            // its InvalidAlgorithmParameterException is reported as InvalidKeyException, the only
            // checked exception this overload may throw.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        IvParameterSpec spec = null;
        if (params != null) {
            try {
                // Only an IvParameterSpec is accepted from the parameters; any other form fails
                // here.
                spec = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
        engineInit(opmode, key, spec, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Wrap mode encrypts and unwrap mode decrypts, which lets engineWrap and engineUnwrap
        // reuse doFinal.
        decrypting = opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE;
        // Any leftover input from an unfinished operation is dropped on re-initialization.
        buffered = new byte[0];
        processed = 0;
        // AESKey rejects a null key or an encoding that is not 16, 24 or 32 bytes long.
        AESKey aesKey = new AESKey(key == null ? null : key.getEncoded());
        // The raw block cipher used for ECB is not a FeedbackCipher, so it takes the key alone and
        // any params are ignored.
        if (!(cipher instanceof FeedbackCipher)) {
            cipher.init(aesKey);
            return;
        }
        if (params == null) {
            if (decrypting) {
                throw new InvalidAlgorithmParameterException("Decryption in this mode needs an IV");
            }
            byte[] iv = new byte[BLOCK];
            (random == null ? new SecureRandom() : random).nextBytes(iv);
            params = new IvParameterSpec(iv);
        }
        // Every feedback mode needs a full 16-byte IV, CFB8 included.
        if (!(params instanceof IvParameterSpec) || ((IvParameterSpec) params).getIV().length != BLOCK) {
            throw new InvalidAlgorithmParameterException("AES takes a 16-byte IV");
        }
        cipher.init(aesKey, params);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // The array is sized by the same ready count that the inner call checks against, so the
        // ShortBufferException cannot arise here.
        byte[] output = new byte[ready(buffered.length + inputLen)];
        try {
            engineUpdate(input, inputOffset, inputLen, output, 0);
        } catch (ShortBufferException e) {
            throw new ProviderException(e);
        }
        return output;
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException {
        byte[] data = join(input, inputOffset, inputLen);
        // Example: padded CBC decryption with 40 bytes on hand processes 16 and holds back 24.
        // Padded encryption of the same 40 bytes processes 32 and holds back 8.
        int len = ready(data.length);
        if (output.length - outputOffset < len) {
            throw new ShortBufferException("The output needs " + len + " bytes");
        }
        try {
            run(data, len, output, outputOffset);
        } catch (IllegalBlockSizeException e) {
            // Wrapped because this overload cannot throw IllegalBlockSizeException.
            throw new ProviderException(e);
        }
        buffered = Arrays.copyOfRange(data, len, data.length);
        return len;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException {
        byte[] data = join(input, inputOffset, inputLen);
        // processed is the stream position modulo 16, so total modulo 16 is where the message ends
        // within its last block.
        int total = processed + data.length;
        // Cleared first, so the held-back input is gone even if the checks below throw.
        buffered = new byte[0];
        try {
            if (padding && !decrypting) {
                // pad runs from 1 to 16: 26 bytes get 6 bytes of value 6, and a message already on
                // a boundary gets a full block of value 16. Using total aligns the padding with
                // earlier updates: 20 bytes sent through update in CFB8 leave processed at 4, then
                // 6 more bytes get pad 6.
                int pad = BLOCK - total % BLOCK;
                data = Arrays.copyOf(data, data.length + pad);
                Arrays.fill(data, data.length - pad, data.length, (byte) pad);
            } else if ((padding || !stream) && total % BLOCK != 0) {
                throw new IllegalBlockSizeException("The input is not a whole number of 16-byte blocks");
            }
            byte[] output = new byte[data.length];
            run(data, data.length, output, 0);
            // An empty padded decryption returns an empty array instead of failing in unpad.
            return padding && decrypting && data.length > 0 ? unpad(output) : output;
        } finally {
            // Runs even when the final step throws. Reset returns the mode to its IV, so the same
            // key and IV serve the next message without another init.
            processed = 0;
            if (cipher instanceof FeedbackCipher) {
                ((FeedbackCipher) cipher).reset();
            }
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
        int room = output.length - outputOffset;
        // This early check happens before any work. Padded decryption removes at least one byte,
        // so the room may be up to 16 bytes less than the unpadded size; for example, 32 bytes of
        // ciphertext need room for at least 16.
        if (room < engineGetOutputSize(inputLen) - (padding && decrypting ? BLOCK : 0)) {
            throw new ShortBufferException("The output needs " + engineGetOutputSize(inputLen) + " bytes");
        }
        byte[] result = engineDoFinal(input, inputOffset, inputLen);
        // This exact check runs after the final step has already consumed the input and reset the
        // mode.
        if (room < result.length) {
            throw new ShortBufferException("The output needs " + result.length + " bytes");
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }

    @Override
    protected int engineGetKeySize(Key key) {
        // The key size in bits comes from the encoding length, so a 32-byte key gives 256.
        return key.getEncoded().length * 8;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] encoded = key.getEncoded();
        // A key with no encoding, such as DSAPrivateHWKey, cannot be wrapped.
        if (encoded == null || encoded.length == 0) {
            throw new InvalidKeyException("The key to wrap has no encoding");
        }
        try {
            // Needs the cipher in wrap mode so that doFinal encrypts, padding the key when
            // PKCS5Padding is set.
            return engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException(e);
        }
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoded;
        try {
            // Needs unwrap mode so that doFinal decrypts. Padding and block-size failures become
            // InvalidKeyException.
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException(e);
        }
        // Secret keys are rebuilt from raw bytes under the given algorithm name. Public keys are
        // read as X.509, and any other type as PKCS#8, through a KeyFactory from whichever
        // provider serves the algorithm.
        if (wrappedKeyType == Cipher.SECRET_KEY) {
            return new SecretKeySpec(encoded, wrappedKeyAlgorithm);
        }
        KeyFactory factory = KeyFactory.getInstance(wrappedKeyAlgorithm);
        try {
            if (wrappedKeyType == Cipher.PUBLIC_KEY) {
                return factory.generatePublic(new X509EncodedKeySpec(encoded));
            }
            return factory.generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(e);
        }
    }

    // How many of total bytes can be processed now: whole units, less the
    // last block that a padded decryption keeps back for doFinal.
    private int ready(int total) {
        // Example: with CFB8 encryption the unit is 1, so a 5-byte update goes out whole. A padded
        // ECB decryption of 20 bytes gives 4 - 4 = 0 and keeps all 20.
        int len = total - (padding && decrypting ? BLOCK : 0);
        return len <= 0 ? 0 : len - len % unit;
    }

    private byte[] join(byte[] input, int inputOffset, int inputLen) {
        byte[] data = Arrays.copyOf(buffered, buffered.length + inputLen);
        // Skipping the copy on zero length lets a null input with length 0 through.
        if (inputLen > 0) {
            System.arraycopy(input, inputOffset, data, buffered.length, inputLen);
        }
        return data;
    }

    private void run(byte[] data, int len, byte[] output, int outputOffset) throws IllegalBlockSizeException {
        if (decrypting) {
            cipher.decrypt(data, 0, len, output, outputOffset);
        } else {
            cipher.encrypt(data, 0, len, output, outputOffset);
        }
        // Kept modulo 16: processed 12 plus 8 bytes gives 4.
        processed = (processed + len) % BLOCK;
    }

    private static byte[] unpad(byte[] data) throws BadPaddingException {
        // The last byte gives the pad length; a block ending in six bytes of value 6 is cut by 6.
        int pad = data.length == 0 ? 0 : data[data.length - 1] & 0xff;
        // A length of 0, over 16, or longer than the data is rejected before the loop could index
        // below the array start.
        if (pad < 1 || pad > BLOCK || pad > data.length) {
            throw new BadPaddingException("Bad PKCS5 padding");
        }
        // Every pad byte must equal the count, not just the last one.
        for (int i = data.length - pad; i < data.length; i++) {
            if (data[i] != (byte) pad) {
                throw new BadPaddingException("Bad PKCS5 padding");
            }
        }
        return Arrays.copyOf(data, data.length - pad);
    }

    /**
     * The raw AES block cipher: the hardware enciphers each block under the clear key.
     */
    static final class AESBlockCipher extends SymmetricCipher {

        /**
         * The clear key bytes, null until init.
         */
        private byte[] key;

        @Override
        int getBlockSize() {
            return BLOCK;
        }

        @Override
        byte[] getIV() {
            return null;
        }

        @Override
        void init(Key key) {
            this.key = key.getEncoded();
        }

        @Override
        void init(Key key, AlgorithmParameterSpec spec) {
            // The block cipher has no IV, so the spec is dropped.
            init(key);
        }

        @Override
        void encrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
            crypt(true, in, inOfs, len, out, outOfs);
        }

        @Override
        void decrypt(byte[] in, int inOfs, int len, byte[] out, int outOfs) throws IllegalBlockSizeException {
            crypt(false, in, inOfs, len, out, outOfs);
        }

        private void crypt(boolean encrypt, byte[] in, int inOfs, int len, byte[] out, int outOfs)
            throws IllegalBlockSizeException {
            // AESCipher's ready and doFinal checks keep ECB input in 16-byte steps.
            if (len % BLOCK != 0) {
                throw new IllegalBlockSizeException("The input is not a whole number of 16-byte blocks");
            }
            for (int i = 0; i < len; i += BLOCK) {
                // Each block goes to the hardware in its own call with the key, so a 48-byte input
                // makes three calls.
                CryptoHardware.aesBlock(encrypt, key, in, inOfs + i, out, outOfs + i);
            }
        }
    }
}
