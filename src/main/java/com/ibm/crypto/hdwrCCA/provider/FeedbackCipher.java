package com.ibm.crypto.hdwrCCA.provider;

/**
 * A mode of operation over an underlying block cipher.
 */
interface FeedbackCipher {

    String getFeedback();

    byte[] getIV();

    // Restores the feedback register to the initialization vector.
    void reset();
}
