package it.lanvilia.pa.digitalsignature.ds.certificate;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import it.lanvilia.pa.digitalsignature.ds.CRL.CrlAndUri;

import java.security.cert.X509Certificate;

/**
   This interface is a service for certificate normalization 
   and verification. Its job is to read a certificate from a 
   specific space, to verify the certificate status using a 
   formal validation protocol (LDAP, CRL, OCSP) and finally 
   convert the certificate into the core format.
**/

public interface DS_ICertificateService {

	/**
	   This method verifies the revocation status of a certificate.

	   @param certificate		the certificate to verify
	   @return boolean 			true 	= certificate revocated<br>
	   							false 	= certificate valid
	**/
	public boolean isRevokedCertificate(DS_ICertificate certificate) throws DS_CertificateException;
	
	/**
	   This method verifies the trusted state of a certificate.

	   @param certificate		the certificate to verify
	   @return boolean 			true 	= certificate trusted<br>
	   							false 	= certificate untrusted
	**/
	public boolean isTrustedCertificate(DS_ICertificate certificate) throws DS_CertificateException;
	
	/**
	   This method returns the CRLs referenced by an X509Certificate.

	   @param cert	X509Certificate
	   
	   @return the CRLs with their URIs
	**/ 
	public CrlAndUri[] getCRLs(X509Certificate cert);

	/**
	   This method returns a certificate using a PKCS#11 object container. 
	   With this kind of object is possible doing some certificate operation 
	   like encrypt, decrypt, sign and verify signature.<br>
	   This object is created using an IAIK X509PublicKeyCertificate and the corresponding 
	   IAIK key.
	   
	   @param key	IAIK key
	   @param cert	IAIK X509PublicKeyCertificate
	   @return DS_IX509Certificate
	   
	   @see	Key
	   @see	X509PublicKeyCertificate
	**/
	public DS_IX509Certificate getP11Certificate(Key key, X509PublicKeyCertificate cert);
	
	/**
	   This method returns a certificate using a generic certificate object container.
	   
	   @param cert	generic cetifcate container
	   @return DS_IX509Certificate
	**/
	public DS_IX509Certificate getCertificate(Object cert);
}
