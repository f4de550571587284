package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A key-store entry for a RACF personal certificate with its private key.
 */
class HWKeyEntryRACF implements Serializable {

    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    Certificate[] chain;
    int keyType;
    RSAKeyHWAttributes keyAttribs;
    // the key token, the external key token and the clear key, each sealed by KeyProtector
    byte[] encToken;
    byte[] externalKeyToken;
    byte[] encodedPrivateKey;
}
