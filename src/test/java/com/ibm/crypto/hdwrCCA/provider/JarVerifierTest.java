package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.BeforeClass;
import org.junit.Test;

public class JarVerifierTest {

    private static URL jar;
    private static X509Certificate signer;
    private static X509Certificate stranger;
    private static URL markedJar;
    private static X509Certificate marked;

    @BeforeClass
    public static void signAJar() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        File file = new File(TestPki.DIR, "plain.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
            out.putNextEntry(new JarEntry("hello.txt"));
            out.write("hello".getBytes(StandardCharsets.US_ASCII));
        }
        TestPki.keyPair("signer", "CN=Signer");
        TestPki.keyPair("stranger", "CN=Stranger");
        TestPki.tool("keytool", "-genkeypair", "-alias", "marked", "-dname", "CN=Marked", "-keyalg", "EC",
            "-ext", "KeyUsage:critical=digitalSignature");
        TestPki.tool("jarsigner", "-signedjar", "signed.jar", file.getName(), "signer");
        TestPki.tool("jarsigner", "-signedjar", "marked.jar", file.getName(), "marked");
        signer = TestPki.certificate("signer", null);
        stranger = TestPki.certificate("stranger", null);
        marked = TestPki.certificate("marked", null);
        jar = new URL("jar:" + new File(TestPki.DIR, "signed.jar").toURI() + "!/");
        markedJar = new URL("jar:" + new File(TestPki.DIR, "marked.jar").toURI() + "!/");
    }

    @Test
    public void verifiesAJarAgainstItsSigner() throws Exception {
        new JarVerifier(jar).verify(new X509Certificate[] {signer});
    }

    @Test
    public void refusesAJarAgainstAnotherCertificate() {
        assertThrows(JarException.class, () -> new JarVerifier(jar).verify(new X509Certificate[] {stranger}));
    }

    @Test
    public void refusesASignerWithACriticalExtensionItDoesNotKnow() {
        assertThrows(JarException.class, () -> new JarVerifier(markedJar).verify(new X509Certificate[] {marked}));
    }
}
