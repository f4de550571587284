package com.ibm.crypto.hdwrCCA.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A key-store entry for a RACF CA certificate.
 */
class TrustedCertEntryRACF implements Serializable {

    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    Certificate cert;
}
