package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Key pairs, certificates and signed jars made at test time with the JDK's keytool and jarsigner.
final class TestPki {

    static final File DIR;

    static {
        try {
            DIR = Files.createTempDirectory("pki").toFile();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestPki() {
    }

    // Runs a JDK tool in DIR on the test key store and fails if the tool does.
    static void tool(String name, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/" + name).getPath(),
            "-keystore", "pki.p12", "-storepass", "changeit"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(DIR).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = process.getInputStream().read(buffer)) > 0; ) {
            output.write(buffer, 0, n);
        }
        if (process.waitFor() != 0) {
            throw new IllegalStateException(command + ": " + output.toString("UTF-8"));
        }
    }

    // A new EC key pair with a self-signed certificate under alias.
    static void keyPair(String alias, String name) throws Exception {
        tool("keytool", "-genkeypair", "-alias", alias, "-dname", name, "-keyalg", "EC");
    }

    // The certificate of alias's key: self-signed, or signed by issuer when one is given.
    static X509Certificate certificate(String alias, String issuer) throws Exception {
        String file = alias + "-" + issuer + ".cer";
        if (issuer == null) {
            tool("keytool", "-exportcert", "-alias", alias, "-file", file);
        } else {
            tool("keytool", "-certreq", "-alias", alias, "-file", alias + ".csr");
            tool("keytool", "-gencert", "-alias", issuer, "-infile", alias + ".csr", "-outfile", file);
        }
        try (InputStream in = new FileInputStream(new File(DIR, file))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
