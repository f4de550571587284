package com.ibm.crypto.hdwrCCA.provider;

import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * Makes and imports key pairs in the hardware.
 */
final class KeyPairUtils {

    private DSAParameterSpec dsaParams;
    private byte[] token;
    private RSAKeyHWAttributes rsaAttributes;
    private byte[] label;

    // Has the hardware generate a DSA key pair over params; keeps its token.
    void generate(int bits, SecureRandom random, DSAKeyHWAttributes attributes, byte[] label,
                  DSAParameterSpec params) throws InvalidParameterException {
        this.dsaParams = params;
        this.token = CryptoHardware.generateDSAKeyPair(params, random, label);
    }

    // The public key: the one given, else the JDK's DSAPublicKey for the generated public value.
    PublicKey prepareKey(Key publicKey) {
        if (publicKey instanceof PublicKey) {
            return (PublicKey) publicKey;
        }
        DSAPublicKeySpec spec = new DSAPublicKeySpec(CryptoHardware.getDSAPublicValue(token),
                dsaParams.getP(), dsaParams.getQ(), dsaParams.getG());
        try {
            return KeyFactory.getInstance("DSA", "SUN").generatePublic(spec);
        } catch (GeneralSecurityException e) {
            throw new ProviderException(e);
        }
    }

    // Pairs the public key with the private key that stays in the hardware.
    Key[] completeKey(PublicKey publicKey) {
        return new Key[] {publicKey, new DSAPrivateHWKey(token, dsaParams)};
    }

    KeyPair toKeyPair(Key[] keys) {
        return new KeyPair((PublicKey) keys[0], (PrivateKey) keys[1]);
    }

    // Sets the attributes and label of the RSA keys to import.
    void initialize(int bits, SecureRandom random, RSAKeyHWAttributes attributes, byte[] label) {
        this.rsaAttributes = attributes;
        this.label = label;
    }

    // Imports a clear RSA private key into the hardware.
    PrivateKey generatePrivateHWKey(PublicKey publicKey, PrivateKey privateKey) {
        byte[] keyToken = CryptoHardware.importRSAPrivateKey(privateKey, label);
        return new RSAPrivateHWKey(keyToken, rsaAttributes.type, rsaAttributes.usage, null);
    }
}
