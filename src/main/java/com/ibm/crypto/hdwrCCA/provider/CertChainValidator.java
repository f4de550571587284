package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.misc.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The CertChainValidator verifies a certificate chain and builds the
 * certificate chain up to a root CA certificate, using the local key store
 * to look for trusted certificates when needed.
 */

class CertChainValidator {
    private static Debug debug = null;
    private static String sourceClass = null;
    // If useKeyStore is set to true then when validating a chain use the local
    // key store to search for root CA certificates.
    private boolean useKeyStore = true;
    // keyStore is the local key store that is accessed to search for CA
    // certificates if needed.
    private KeyStore keyStore = null;
    private String keyStoreName = null;
    // certchain contains the list of X.509 certificate validated and stored
    // in the proper order see: getCertificateChain
    private ArrayList certChain = null;
    // rootCert contains the X.509 certificate for the Certification
    // Authority (CA).
    private Certificate  rootCert = null;
    // path holds the certificates that buildChain is searching issuers for,
    // so that CAs certifying each other are not searched round forever.
    private Vector path = new Vector();

    private static final String[] messages;

    static {
        messages = new String[] {
            /* 0 */ "buildChain",
            /* 1 */ "buildChain",
            /* 2 */ "buildChain",
            /* 3 */ "buildChain",
            /* 4 */ "CertChainValidator",
            /* 5 */ "CertChainValidator",
            /* 6 */ "CertChainValidator",
            /* 7 */ "PKCS12",
            /* 8 */ "lib",
            /* 9 */ "loadKeyStore",
            /* 10 */ "JKS",
            /* 11 */ "security",
            /* 12 */ "cacerts",
            /* 13 */ "loadKeyStore",
            /* 14 */ "java.home",
            /* 15 */ "loadKeyStore",
            /* 16 */ "No certificate chain can be built for the certificate",
            /* 17 */ "validateChain",
            /* 18 */ ": ",
            /* 19 */ "validateChain",
            /* 20 */ "The certificate chain does not end in a trusted or self-signed CA certificate",
            /* 21 */ "validateChain",
            /* 22 */ "chain certificate ",
            /* 23 */ "A certificate of the chain is not signed by the next one: ",
            /* 24 */ "validateChain",
            /* 25 */ "getRootCertificate",
            /* 26 */ "getRootCertificate",
            /* 27 */ "getCertificateChain",
            /* 28 */ "getCertificateChain",
            /* 29 */ "getCertificateChain",
            /* 30 */ "setCertificateChain",
            /* 31 */ "setCertificateChain",
            /* 32 */ "No certificates were given to build the chain from",
            /* 33 */ "The only certificate given is not self-signed",
            /* 34 */ "isTrustedCertificate",
            /* 35 */ "isTrustedCertificate",
            /* 36 */ "isTrustedCertificate",
            /* 37 */ "isSelfSigned",
            /* 38 */ "isSelfSigned"
        };

        debug = Debug.getInstance("hdwrCCA");
        sourceClass = "com.ibm.crypto.hdwrCCA.provider.CertChainValidator";
    }

    /**
     * Creates an X.509 Certificate Chain Validator
     *
     * @exception java.io.IOException error initializing
     */
    CertChainValidator() throws IOException {
        if (debug != null) {
            debug.entry(16384L, sourceClass, messages[4]);
        }
        // Initialize the certificate chain array list.
        certChain = new ArrayList();
        // Attempt to open local key store so that the certificates may be
        // accessed if the chain is not presented with a root CA certificate.
        try {
            this.keyStore = loadKeyStore();
        } catch (Exception e) {
            if (debug != null) {
                debug.exception(16384L, sourceClass, messages[5], e);
            }
            throw new IOException(e.getMessage());
        }
        if (debug != null) {
            debug.exit(16384L, sourceClass, messages[6]);
        }
    }
    /**
     * Constructs a certification chain in order from the subjectDN to the
     * issuerDN.
     * @param certificate The certificate to search certificate chain for.
     * @param certChain The vector to build certificate chain in.
     * @param certificates The hashtable that contains the search space.
     */
    private boolean buildChain(
        X509Certificate certificate, Vector certChain, Hashtable certificates) {
        if (debug != null) {
            Object[] args = new Object[3];
            args[0] = certificate;
            args[1] = certChain;
            args[2] = certificates;
            debug.entry(16384L, sourceClass, messages[1], args);
        }
        // Initialize variables build certificate chain.
        Principal subjectDN = certificate.getSubjectDN();
        Principal issuerDN = certificate.getIssuerDN();
        // Search the certificates table for the certificates that were received
        // by the certificate factory.  Look for the issuer of the certificate.
        Vector vector = (Vector)(certificates.get(issuerDN));
        // If certificate is a self-signed certificate then add
        // certificate to the certificate chain and leave method.
        if (subjectDN.equals(issuerDN)) {
            certChain.addElement(certificate);
            if (debug != null) {
                debug.exit(16384L, sourceClass, messages[2]);
            }
            return true;
        }
        if (vector == null || path.contains(certificate)) {
            return false;
        }
        path.addElement(certificate);
        Enumeration enumeration = vector.elements();
        while (enumeration.hasMoreElements()) {
            X509Certificate x509Cert =
                (X509Certificate)(enumeration.nextElement());
            PublicKey iKey = x509Cert.getPublicKey();
            try {
                certificate.verify(iKey);
            } catch (Exception e) {
                // Ignore issuers whose key does not verify the certificate
                continue;
            }
            if (buildChain(x509Cert, certChain, certificates)) {
                path.removeElement(certificate);
                certChain.addElement(certificate);
                if (debug != null) {
                    debug.exit(
                        16384L, sourceClass, messages[0]);
                }
                return true;
            }
        }
        path.removeElement(certificate);
        if (debug != null) {
            debug.exit(16384L, sourceClass, messages[3]);
        }
        return false;
    }
    /**
     * Sets (raw) the certificate chain if it can be validated.
     * @param certToValidate The X.509 certificate to search certificate chain
     *        for.
     * @param previousCerts The certificates that came before certToValidate
     * @exception Exception thrown if the chain is incomplete or invalid
     */
    protected void setCertificateChain(
        X509Certificate certToValidate, ArrayList previousCerts)
        throws Exception {
        if (debug != null) {
            Object[] args = new Object[2];
            args[0] = certToValidate;
            args[1] = previousCerts;
            debug.entry(16384L, sourceClass, messages[31], args);
        }
        // Clear the certificate chain array list.
        certChain.clear();
        previousCerts.trimToSize();
        Certificate[] certs = new Certificate[previousCerts.size()];

        for (int i = 0; i < previousCerts.size(); i++) {
            certs[i] = (Certificate)previousCerts.get(i);
        }
        if (previousCerts.isEmpty()) {
            throw new InvalidAlgorithmParameterException(
                messages[32]);
        }
        // If the array has only the X509Certificate to validate, then check
        // whether it is self-signed. Throw an exception if it is not.
        if ((previousCerts.size() == 1) &&
            (certs[0].equals(certToValidate))) {
            if (!isSelfSigned(certToValidate)) {
                throw new InvalidAlgorithmParameterException(
                    messages[33]);
            }
        }
        // Validate the list of certificates.
        validateChain(certToValidate, certs);
        if (debug != null) {
            debug.exit(16384L, sourceClass, messages[30]);
        }
    }
    /**
     * Verifies that a chain of certificates can be built from the root CA to
     * to the object's certificate.  If the chain cannot be built then an
     * exception is thrown.
     *
     * @param certToValidate the certificate to begin validating.
     * @param previousCerts an array of previous certificates (if any).
     *
     * @exception CertificateException certificate validation error.
     */
    private void validateChain(X509Certificate certToValidate,
        Certificate[] previousCerts) throws Exception {
        if (debug != null) {
            Object[] args = new Object[2];
            args[0] = certToValidate;
            args[1] = previousCerts;
            debug.entry(16384L, sourceClass,
                messages[21], args);
        }
        // Package the array of previous certificates into a hashtable to
        // make searching for a certificates easier.
        Hashtable certHash = new Hashtable();
        for (int i = 0; i < previousCerts.length; i++) {
            Principal subjectDN =
                ((X509Certificate)(previousCerts[i])).getSubjectDN();
            Vector vector = (Vector)(certHash.get(subjectDN));
            if (vector == null) {
                vector = new Vector();
                vector.addElement(previousCerts[i]);
            } else {
                if (!vector.contains(previousCerts[i])) {
                    vector.addElement(previousCerts[i]);
                }
            }
            certHash.put(subjectDN, vector);
        }

        X509Certificate x509Cert = null;
        Vector chain = new Vector();

        Certificate[] certs;
        if (buildChain(certToValidate, chain, certHash))  {
            int i = 0;
            certs = new Certificate[chain.size()];
            for (int j = chain.size() - 1; j >= 0; j--) {
                certs[i] = (Certificate) chain.elementAt(j);
                if (debug != null) {
                    debug.text(16384L, sourceClass, messages[17],
                        messages[22]
                        + i
                        + messages[18]
                        + ((X509Certificate)(certs[i])).getSubjectDN());
                }
                i++;
            }
        } else {
            throw new CertificateException(messages[16]);
        }

        // Step through the certificates and verify that each certificate is
        // signed by the next certificate in the array of certificates.
        for (int j = 0; j < (certs.length - 1); j++) {
            X509Certificate cert = (X509Certificate)certs[j];
            x509Cert = (X509Certificate)(certs[j+1]);
            PublicKey iKey = x509Cert.getPublicKey();
            try {
                cert.verify(iKey);
            } catch (Exception e) {
                if (debug != null) {
                    debug.exception(16384L, sourceClass,
                        messages[24], e);
                }
                throw new CertificateException(messages[23] + e.getMessage());
            }
        }
        // If the root CA certificate is not trusted then try to find
        // the root CA cert in the local key store.
        x509Cert = (X509Certificate)(certs[certs.length - 1]);
        if (isTrustedCertificate(x509Cert)) {
            rootCert = x509Cert;
        } else {
            boolean verified = false;
            String keyAlias = "";
            Certificate trustedCert = null;
            if (useKeyStore && (keyStore != null)) {
                // Search the local key store for the CA certificate that
                // verifies the last certificate of the chain.
                Enumeration enumeration = keyStore.aliases();
                while (enumeration.hasMoreElements()) {
                    keyAlias = (String) enumeration.nextElement();
                    trustedCert = keyStore.getCertificate(keyAlias);
                    try {
                        if (trustedCert != null) {
                            x509Cert.verify(trustedCert.getPublicKey());
                            verified = true;
                            break;
                        }
                    } catch (Exception e) {
                    }
                }
            }
            if (verified) {
                // New trusted certificate found!
                // Append it to the certs array.
                Certificate[] newCerts = new Certificate[certs.length + 1];
                System.arraycopy(certs, 0, newCerts, 0, certs.length);
                newCerts[newCerts.length-1] = trustedCert;
                certs = newCerts;
                rootCert = trustedCert;
            }
            if (!verified && isSelfSigned(x509Cert)) {
                rootCert = x509Cert;
            }

            if (!(verified || isSelfSigned(x509Cert))) {
                throw new CertificateException(
                    messages[20]);
            }
        }

        // Build an X.509 cert array list that excludes the root CA.
        certChain = new ArrayList();
        for (int j = 0; j < (certs.length - 1); j++) {
            certChain.add(certs[j]);
        }
        if (debug != null) {
            debug.exit(16384L, sourceClass,
                messages[19]);
        }
    }
    /**
     * Returns the certificate chain, without the root CA certificate.
     *
     * @return the certificate chain as a <CODE>List</CODE>.
     */
    protected List getCertificateChain() {
        if (debug != null) {
            debug.entry(16384L, sourceClass, messages[29]);
        }
        if (certChain != null) {
            if (debug != null) {
                debug.exit(16384L, sourceClass,
                    messages[27]);
            }
            return certChain;
        }
        if (debug != null) {
            debug.exit(16384L, sourceClass,
                messages[28]);
        }
        return null;
    }

    /**
     * Returns the root certificate.
     *
     * @return the root certificate as a <CODE>Certificate</CODE>.
     */
    protected Certificate getRootCertificate() {
        if (debug != null) {
            debug.entry(16384L, sourceClass,
                messages[25]);
        }
        X509Certificate trustedCertificate = (X509Certificate) rootCert;
        if (debug != null) {
            debug.exit(16384L, sourceClass,
                messages[26]);
        }
        return rootCert;
    }

    /**
     * Determines whether or not a certificate is a trusted certificate. This
     * reduces to finding if the certificate is in the keystore.
     *
     * @param  certToValidate The certificate to search certificate chain for.
     *
     * @return <code>true</code> if the certificate is trusted; <code>false
     * </code> otherwise.
     */
    private boolean isTrustedCertificate(Certificate certToValidate)
        throws Exception {
        if (debug != null) {
            debug.entry(16384L, sourceClass,
                messages[34], certToValidate);
        }

        // Search KeyStore for a certificate matching the supplied certificate.
         if (useKeyStore && (keyStore != null)) {
            if (keyStore.getCertificateAlias(certToValidate) != null) {
                if (debug != null) {
                    debug.exit(16384L, sourceClass,
                        messages[36]);
                }
                return true;
            }
        }

        if (debug != null) {
            debug.exit(16384L, sourceClass,
                messages[35]);
        }
        return false;
    }

    /**
     * Determines whether or not a certificate is a self-signed certificate.
     * The subjectDN of the certificate is compared with its issuerDN.
     *
     * @param  x509Cert The certificate to search certificate chain for.
     *
     * @return <code>true</code> if the certificate is self-signed;
     *         <code>false</code> otherwise.
     */
    private boolean isSelfSigned(X509Certificate x509Cert) {
        if (debug != null) {
            debug.entry(16384L, sourceClass,
            messages[38], x509Cert);
        }
        if (debug != null) {
            debug.exit(16384L, sourceClass,
                messages[37]);
        }
        return x509Cert.getSubjectDN().equals(x509Cert.getIssuerDN());
    }

    /**
     * Opens the local key store file and loads the key store instance.
     *
     * @return the keyStore as a <CODE>KeyStore</CODE>.
     */
    private KeyStore loadKeyStore() throws Exception {
        if (debug != null) {
            debug.entry(16384L, sourceClass, messages[9]);
        }
        // Get the default local key store file and open it.
        String fileSep = File.separator;
        File keyStoreFile = new File(System.getProperty(messages[14]) +
        fileSep + messages[8] + fileSep + messages[11] + fileSep +
        messages[12]);
        if (!keyStoreFile.exists()) {
            return null;
        }
        FileInputStream in = new FileInputStream(keyStoreFile);
        KeyStore keyStoreLocal = null;
        try {
            keyStoreLocal = KeyStore.getInstance(messages[10]);
        } catch (KeyStoreException e) {
            if (debug != null) {
                debug.exception(16384L, sourceClass,
                    messages[15], e);
            }
            keyStoreLocal = KeyStore.getInstance(messages[7]);
        }
        keyStoreLocal.load(in, null);
        in.close();
        if (debug != null) {
            debug.exit(16384L, sourceClass,
                messages[13]);
        }
        return keyStoreLocal;
    }
}
