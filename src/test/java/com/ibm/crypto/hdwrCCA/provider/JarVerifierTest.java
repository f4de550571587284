/*
 * Signs a one-entry jar once with jarsigner, then checks that JarVerifier accepts it against the
 * signer's certificate and raises JarException against an unrelated self-signed one.
 */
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

    @BeforeClass
    public static void signAJar() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // The jar is written in TestPki.DIR because the tools run there, which is why jarsigner
        // can be given just the file name.
        File file = new File(TestPki.DIR, "plain.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
            out.putNextEntry(new JarEntry("hello.txt"));
            out.write("hello".getBytes(StandardCharsets.US_ASCII));
        }
        // The signer's certificate marks basic constraints critical (bc:c), as CA certificates do
        TestPki.tool("keytool", "-genkeypair", "-alias", "signer", "-dname", "CN=Signer", "-keyalg", "EC", "-ext", "bc:c");
        TestPki.keyPair("stranger", "CN=Stranger");
        TestPki.tool("jarsigner", "-signedjar", "signed.jar", file.getName(), "signer");
        signer = TestPki.certificate("signer", null);
        // The stranger's key never signed anything, so its certificate cannot match the jar's
        // signature.
        stranger = TestPki.certificate("stranger", null);
        // A jar: URL ending in "!/" names the root of signed.jar.
        jar = new URL("jar:" + new File(TestPki.DIR, "signed.jar").toURI() + "!/");
    }

    @Test
    public void verifiesAJarAgainstItsSigner() throws Exception {
        new JarVerifier(jar).verify(new X509Certificate[] {signer});
    }

    @Test
    public void refusesAJarAgainstAnotherCertificate() {
        assertThrows(JarException.class, () -> new JarVerifier(jar).verify(new X509Certificate[] {stranger}));
    }
}
