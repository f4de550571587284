/*
 * Checks the provider's AES cipher against the JDK's SunJCE provider across modes and paddings,
 * then covers key wrapping, the errors init and doFinal are expected to raise, and two
 * feedback-mode classes driven directly. Every cipher from ours shares the fixed KEY and, outside
 * ECB, the fixed IV, so results repeat from run to run and the JDK's output can serve as the
 * expected value.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AESCipherTest {

    private static final Provider PROVIDER = new HdwrCCAProvider();
    private static final SecretKey KEY = new SecretKeySpec(bytes(16, 1), "AES");
    private static final IvParameterSpec IV = new IvParameterSpec(bytes(16, 2));

    /**
     * A fixed seed gives the same bytes on every run; seeds 1 and 2 make the key and IV, and each
     * test uses its own seed for its data.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] bytes = new byte[length];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    private static Cipher ours(String transformation, int opmode, AlgorithmParameterSpec params) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
        cipher.init(opmode, KEY, params);
        return cipher;
    }

    // Feeds the data to the cipher in pieces of the given size, then finishes.
    private static byte[] inPieces(Cipher cipher, byte[] data, int piece) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += piece) {
            out.write(cipher.update(data, i, Math.min(piece, data.length - i)));
        }
        out.write(cipher.doFinal());
        return out.toByteArray();
    }

    @Test
    public void everyModeAndPaddingMatchesTheJdk() throws Exception {
        for (String mode : new String[] {"ECB", "CBC", "PCBC", "CFB", "CFB8", "OFB", "OFB32"}) {
            for (String padding : new String[] {"NoPadding", "PKCS5Padding"}) {
                String transformation = "AES/" + mode + "/" + padding;
                // "FB" matches CFB, CFB8, OFB and OFB32, and padded modes take any length, so only
                // ECB, CBC and PCBC without padding need whole blocks. Those get 48 bytes (three
                // 16-byte blocks) and every other case gets 45, which ends mid-block.
                boolean wholeBlocks = padding.equals("NoPadding") && !mode.contains("FB");
                byte[] plain = bytes(wholeBlocks ? 48 : 45, 3);
                AlgorithmParameterSpec iv = mode.equals("ECB") ? null : IV;
                Cipher jdk = Cipher.getInstance(transformation, "SunJCE");
                jdk.init(Cipher.ENCRYPT_MODE, KEY, iv);
                byte[] expected = jdk.doFinal(plain);

                // Pieces of 7 going in and 5 coming out do not divide 16, so updates end mid-block
                // and the cipher must carry the rest over; 45 bytes go in as six 7-byte updates
                // and one of 3.
                assertArrayEquals(transformation, expected, inPieces(ours(transformation, Cipher.ENCRYPT_MODE, iv), plain, 7));
                // Decryption is fed the JDK's ciphertext rather than ours, so a mistake on either
                // side fails the case.
                assertArrayEquals(transformation, plain, inPieces(ours(transformation, Cipher.DECRYPT_MODE, iv), expected, 5));
            }
        }
    }

    @Test
    public void wrapsAndUnwrapsSecretAndPrivateKeys() throws Exception {
        SecretKey secret = new SecretKeySpec(bytes(24, 4), "HmacSHA256");
        // The EC key comes from the JDK's default provider and is compared by its encoding, which
        // does not depend on the unwrapped key's class.
        PrivateKey ec = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
        Cipher wrapper = ours("AES/CBC/PKCS5Padding", Cipher.WRAP_MODE, IV);
        byte[] wrappedSecret = wrapper.wrap(secret);
        byte[] wrappedEc = wrapper.wrap(ec);

        Cipher unwrapper = ours("AES/CBC/PKCS5Padding", Cipher.UNWRAP_MODE, IV);
        // assertEquals calls secret.equals, and SecretKeySpec equality compares the algorithm name
        // and key bytes, so the unwrapped key must carry "HmacSHA256" and the same 24 bytes.
        assertEquals(secret, unwrapper.unwrap(wrappedSecret, "HmacSHA256", Cipher.SECRET_KEY));
        Key unwrapped = unwrapper.unwrap(wrappedEc, "EC", Cipher.PRIVATE_KEY);
        assertArrayEquals(ec.getEncoded(), unwrapped.getEncoded());
    }

    @Test
    public void rejectsAKeyOfTheWrongLength() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", PROVIDER);
        // 15 bytes matches none of the AES key lengths 16, 24 and 32.
        assertThrows(InvalidKeyException.class,
            () -> cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[15], "AES")));
    }

    @Test
    public void rejectsAnIvOfTheWrongLength() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", PROVIDER);
        // An 8-byte IV is half the 16-byte AES block.
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(new byte[8])));
    }

    @Test
    public void rejectsDecryptionWithoutAnIv() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding", PROVIDER);
        // A decrypting cipher cannot invent the IV the encrypting side used, so under the JCA
        // contract init throws InvalidKeyException instead of choosing one.
        assertThrows(InvalidKeyException.class, () -> cipher.init(Cipher.DECRYPT_MODE, KEY));
    }

    @Test
    public void rejectsBadPadding() throws Exception {
        byte[] block = new byte[16];
        // Raw ECB encryption lets the test pick the exact plaintext the padded cipher will see
        // after deciphering.
        byte[] zeroEnd = ours("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, null).doFinal(block);
        block[15] = 2;
        byte[] oneTwo = ours("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, null).doFinal(block);

        Cipher cipher = ours("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, null);
        // zeroEnd deciphers to a block ending in 0, a pad length of zero, which PKCS5 never uses;
        // oneTwo ends in 0x00, 0x02, where a pad length of 2 needs both bytes to be 2.
        assertThrows(BadPaddingException.class, () -> cipher.doFinal(zeroEnd));
        assertThrows(BadPaddingException.class, () -> cipher.doFinal(oneTwo));
    }

    @Test
    public void rejectsInputThatIsNotWholeBlocks() throws Exception {
        byte[] seventeen = bytes(17, 5);
        Cipher noPadding = ours("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, IV);
        assertThrows(IllegalBlockSizeException.class, () -> noPadding.doFinal(seventeen));
        // The test expects padded decryption to need whole 16-byte blocks, even though CFB8 itself
        // works a byte at a time.
        Cipher padded = ours("AES/CFB8/PKCS5Padding", Cipher.DECRYPT_MODE, IV);
        assertThrows(IllegalBlockSizeException.class, () -> padded.doFinal(seventeen));
    }

    @Test
    public void feedbackModesInitializedWithAKeyOnlyKeepTheirRandomIv() throws Exception {
        byte[] plain = bytes(45, 6);
        // The two mode classes are built by hand, each given an AES block cipher through its own
        // setter, then driven through SymmetricCipher rather than javax.crypto.Cipher.
        CipherFeedbackMode mode = new CipherFeedbackMode();
        mode.setUnderlyingCipher(new AESCipher.AESBlockCipher());
        CipherFeedbackMode2 mode2 = new CipherFeedbackMode2();
        mode2.attachCipher(new AESCipher.AESBlockCipher());
        for (SymmetricCipher cipher : new SymmetricCipher[] {mode, mode2}) {
            // init gets only a key, and one instance encrypts, is reset and decrypts, so the round
            // trip holds only if reset returns to the IV chosen at init.
            cipher.init(new AESKey(KEY.getEncoded()));
            byte[] encrypted = new byte[plain.length];
            cipher.encrypt(plain, 0, plain.length, encrypted, 0);
            ((FeedbackCipher) cipher).reset();
            byte[] decrypted = new byte[plain.length];
            cipher.decrypt(encrypted, 0, encrypted.length, decrypted, 0);
            assertArrayEquals(plain, decrypted);
        }
    }
}
