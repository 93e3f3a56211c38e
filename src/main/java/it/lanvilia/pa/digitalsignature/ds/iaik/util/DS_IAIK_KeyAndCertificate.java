package it.lanvilia.pa.digitalsignature.ds.iaik.util;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

/**
 * This class stores private key and public certificate for a document signing<br>
 * The default behaviour assigns 
 * the corresponding private key and public certificate to the constructor parameters <br>
 * 
 */
public class DS_IAIK_KeyAndCertificate {
    
    /**
     * Private key handle used for signing; it is not checked against the certificate.
     */
    protected Key key;
    
    protected X509PublicKeyCertificate certificate_;
    
    /**
     * Both references are stored as given. Neither is checked for null, and the setters can
     * replace either one later, so the pair may not match.
     */
    public DS_IAIK_KeyAndCertificate(Key key, X509PublicKeyCertificate certificate) {
        super();
        this.key = key;
        this.certificate_ = certificate;
    }
    
    /**
     * Method to get the certificate of the key store
     */
    public X509PublicKeyCertificate getCertificate() {
        return certificate_;
    }
    
    /**
     * Method to get the private key
     */
    public Key getKey() {
        return key;
    }

    /**
     * Sets the certificate
     */
    public void setCertificate(X509PublicKeyCertificate certificate) {
        this.certificate_ = certificate;
    }

    /**
     * Sets the key
     */
    public void setKey(Key key) {
        this.key = key;
    }
    
}
