/*
 * Builds a small EC certificate hierarchy with keytool once per class and checks that
 * CertChainValidator orders an unordered list into a chain from a given end certificate, keeps the
 * self-signed root apart, and refuses lists it cannot chain. Each test builds a fresh validator.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class CertChainValidatorTest {

    private static X509Certificate root;
    private static X509Certificate intermediate;
    private static X509Certificate leaf;
    private static X509Certificate impostor;
    private static X509Certificate crossLeaf;
    private static X509Certificate[] crossCertified;

    @BeforeClass
    public static void makeCertificates() throws Exception {
        TestPki.keyPair("root", "CN=Root");
        TestPki.keyPair("intermediate", "CN=Intermediate");
        TestPki.keyPair("leaf", "CN=Leaf");
        // The impostor shares the intermediate's subject name but has its own key, so matching
        // names alone would take it as the leaf's issuer; only a signature check tells the two
        // apart.
        TestPki.keyPair("impostor", "CN=Intermediate");
        root = TestPki.certificate("root", null);
        intermediate = TestPki.certificate("intermediate", "root");
        leaf = TestPki.certificate("leaf", "intermediate");
        impostor = TestPki.certificate("impostor", "root");
        // East and West certify each other and West also certifies itself, so following issuer
        // names from crossLeaf can loop East, West, East unless the self-signed West ends the
        // walk.
        TestPki.keyPair("east", "CN=East");
        TestPki.keyPair("west", "CN=West");
        crossLeaf = TestPki.certificate("leaf", "east");
        // Index 0 is East signed by West, 1 is West signed by East, 2 is West self-signed.
        crossCertified = new X509Certificate[] {TestPki.certificate("east", "west"),
            TestPki.certificate("west", "east"), TestPki.certificate("west", null)};
    }

    @Test
    public void ordersTheChainAndFindsItsRoot() throws Exception {
        CertChainValidator validator = new CertChainValidator();
        validator.setCertificateChain(leaf, new ArrayList<Certificate>(Arrays.asList(root, leaf, intermediate)));
        // The root is left out of the returned chain and comes back only from getRootCertificate.
        assertEquals(Arrays.asList(leaf, intermediate), validator.getCertificateChain());
        assertEquals(root, validator.getRootCertificate());
    }

    @Test
    public void refusesAChainWhoseSignaturesDoNotMatch() throws Exception {
        CertChainValidator validator = new CertChainValidator();
        ArrayList<Certificate> certificates = new ArrayList<Certificate>(Arrays.asList(root, leaf, impostor));
        // The leaf's issuer name matches the impostor, whose key did not sign the leaf.
        assertThrows(CertificateException.class, () -> validator.setCertificateChain(leaf, certificates));
    }

    @Test
    public void refusesNoCertificatesOrALoneOneThatIsNotSelfSigned() throws Exception {
        CertChainValidator validator = new CertChainValidator();
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> validator.setCertificateChain(leaf, new ArrayList<Certificate>()));
        // A lone certificate would have to be self-signed to act as its own root, but the leaf is
        // issued by Intermediate.
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> validator.setCertificateChain(leaf, new ArrayList<Certificate>(Arrays.asList(leaf))));
    }

    @Test
    public void buildsTheChainPastTwoCasThatCertifyEachOther() throws Exception {
        CertChainValidator validator = new CertChainValidator();
        ArrayList<Certificate> certificates = new ArrayList<Certificate>(Arrays.asList(crossCertified));
        certificates.add(crossLeaf);
        validator.setCertificateChain(crossLeaf, certificates);
        // From crossLeaf the walk takes East-by-West, then stops at the self-signed West instead
        // of going on to West-by-East.
        assertEquals(Arrays.asList(crossLeaf, crossCertified[0]), validator.getCertificateChain());
        assertEquals(crossCertified[2], validator.getRootCertificate());
    }
}
