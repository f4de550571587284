package com.ibm.crypto.hdwrCCA.provider;

/**
 * Constants of the DES cipher; none is used outside it.
 */
interface DESConstants {
}
