package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

/**
 * Operations on the symmetric keys kept in ICSF's key data set (CKDS).
 */
final class SymmetricKeyUtils {

    void deleteCKDSRecord(byte[] label) throws InvalidKeyException {
        CryptoHardware.deleteCKDSRecord(label);
    }
}
