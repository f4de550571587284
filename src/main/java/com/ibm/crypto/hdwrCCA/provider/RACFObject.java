package com.ibm.crypto.hdwrCCA.provider;

/**
 * One record of a RACF key ring: a certificate and, for a personal entry, its key.
 */
final class RACFObject {

    private final byte[] cert;
    private final int usage;
    private final int keyType;
    private final byte[] key;
    private final String certOwner;

    // usage: 2 CA, 8 personal; keyType: 0 none, 1 clear PKCS#8, 2 or 3 hardware token
    RACFObject(byte[] cert, int usage, int keyType, byte[] key, String certOwner) {
        this.cert = cert;
        this.usage = usage;
        this.keyType = keyType;
        this.key = key;
        this.certOwner = certOwner;
    }

    // The certificate, DER-encoded.
    byte[] getCert() {
        return cert;
    }

    int getUsage() {
        return usage;
    }

    int getKeyType() {
        return keyType;
    }

    int getKeyLength() {
        return key == null ? 0 : key.length;
    }

    byte[] getKey() {
        return key;
    }

    String getCertOwner() {
        return certOwner;
    }
}
