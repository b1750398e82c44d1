package com.ibm.collaboration.realtime.multimedia.phonegrid.internal.security;

/**
 * Holds SRTP parameters for one media stream; every field starts at -1 (or null) and is set by the
 * constructor.
 */
public class EncryptionPolicy {
    public static final int ST_FIPS = 0;
    public static final int ST_RC2 = 1;

    public static final int SRTP = 2;
    /**
     * Cipher type for SRTP Encryption
     */
    int srtpCipherType = -1;
    /**
     * Cipher Key Length for SRTP Encryption
     */
    int srtpCipherKeyLength = -1;
    /**
     * Authentication type for SRTP Encryption
     */
    int srtpAuthType = -1;
    /**
     * Authentication Key Length for SRTP Encryption
     */
    int srtpAuthKeyLength = -1;
    /**
     * Authentication Tag Length for SRTP Encryption
     */
    int srtpAuthTagLength = -1;
    /**
     * Security Type for SRTP Encryption
     */
    int srtpSecurity = -1;
    /**
     * SRTP Key
     */
    byte[] srtpKey = null;
    /**
     * Type of encryption
     */
    int encryptionType = -1;

    /**
     * Constructor taking SRTP Parameters; sets the encryption type to SRTP.
     *
     * @param cipherType     Cipher type for SRTP Encryption
     * @param cipherKeyLen   Cipher Key Length for SRTP Encryption
     * @param authType       Authentication type for SRTP Encryption
     * @param authKeyLen     Authentication Key Length for SRTP Encryption
     * @param authTagLen     Authentication Tag Length for SRTP Encryption
     * @param security       Security Type for SRTP Encryption
     * @param masterKeyParam SRTP Key
     */
    public EncryptionPolicy(int cipherType,
                            int cipherKeyLen,
                            int authType,
                            int authKeyLen,
                            int authTagLen,
                            int security,
                            byte[] masterKeyParam) {
        srtpCipherType = cipherType;
        srtpCipherKeyLength = cipherKeyLen;
        srtpAuthType = authType;
        srtpAuthKeyLength = authKeyLen;
        srtpAuthTagLength = authTagLen;
        srtpSecurity = security;
        // The array is kept by reference, so later changes by the caller show through getSRTPKey.
        srtpKey = masterKeyParam;
        // The only constructor sets SRTP, so getEncryptionType always returns SRTP for every
        // instance.
        encryptionType = SRTP;
    }

    public int getSRTPCipherType() {
        return srtpCipherType;
    }

    public int getSRTPCipherKeyLength() {
        return srtpCipherKeyLength;
    }

    public int getSRTPAuthType() {
        return srtpAuthType;
    }

    public int getSRTPAuthKeyLength() {
        return srtpAuthKeyLength;
    }

    public int getSRTPAuthTagLength() {
        return srtpAuthTagLength;
    }

    public int getSRTPSecurityType() {
        return srtpSecurity;
    }

    /**
     * Returns the stored array itself; callers that modify it change this policy's key.
     */
    public byte[] getSRTPKey() {
        return srtpKey;
    }

    public int getEncryptionType() {
        return encryptionType;
    }
}
