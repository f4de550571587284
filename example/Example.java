/*
 * Registers the HdwrCCA provider, encrypts a short UTF-8 string with AES/CBC/PKCS5Padding and
 * decrypts it again, then asks the provider for a DSA key pair and prints it.
 */
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import com.ibm.crypto.hdwrCCA.provider.HdwrCCAProvider;

// Adds the provider, sends a message through AES/CBC/PKCS5Padding and back,
// and generates a DSA key pair.
public class Example {

    public static void main(String[] args) throws Exception {
        Security.addProvider(new HdwrCCAProvider());

        SecretKey key = KeyGenerator.getInstance("AES").generateKey();
        // The key comes from whichever installed provider first offers an AES KeyGenerator, while
        // the cipher is taken from HdwrCCA by name.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "HdwrCCA");
        // No IV is given, so CBC encryption picks a random one.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal("Hello from the coprocessor".getBytes(StandardCharsets.UTF_8));
        // The random IV must be read back and passed to the decrypting init, because CBC
        // decryption without an IV fails.
        AlgorithmParameters iv = cipher.getParameters();
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        String decrypted = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        // The 26-byte message gets 6 bytes of PKCS5 padding, so 32 bytes are reported.
        System.out.println("AES/CBC/PKCS5Padding: " + encrypted.length + " bytes encrypted, decrypted to \"" + decrypted + "\"");

        KeyPair pair = KeyPairGenerator.getInstance("DSA", "HdwrCCA").generateKeyPair();
        System.out.println("DSA key pair:");
        System.out.println(pair.getPublic());
        System.out.println("private key: " + pair.getPrivate().getClass().getSimpleName() + ", kept in the hardware");
    }
}
