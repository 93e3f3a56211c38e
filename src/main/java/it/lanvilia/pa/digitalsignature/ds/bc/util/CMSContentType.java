package it.lanvilia.pa.digitalsignature.ds.bc.util;

/**
 * Tipi di dato gestiti dal Parser BouncyCastle di una struttura CMS
 */
public enum CMSContentType {

    /**
     * UNKNOWN is returned when the first ASN.1 object is not a sequence or its OID matches none of
     * the other constants.
     */
    UNKNOWN, DATA, SIGNEDDATA, ENVELOPEDDATA, SIGNEDANDENVELOPEDDATA, DIGESTEDDATA, ENCRYPTEDDATA, COMPRESSEDDATA

}
