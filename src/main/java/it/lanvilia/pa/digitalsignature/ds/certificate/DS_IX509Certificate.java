package it.lanvilia.pa.digitalsignature.ds.certificate;

import it.lanvilia.pa.digitalsignature.ds.auth.x500.DS_IX500Principal;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
   Generic X509Certificate interface
**/

public interface DS_IX509Certificate extends DS_ICertificate {

	/**
	 * 
	 * @return 	the java.security.cert.X509Certificate associated with DS_X509Certificate 
	 */
	X509Certificate getX509Certificate();
	
	/**
	 * 
	 * @return 	The java.util.Date of the X509Certificate NotAfter attribute
	 */
	Date getNotAfter();

	/**
	 * 
	 * @return 	The java.util.Date of the X509Certificate NotBefore attribute
	 */
	Date getNotBefore();

	/**
	 * 
	 * @return 	The DS_X500Principal of the X509Certificate Issurer attribute
	 */
	DS_IX500Principal getIssurer();
	
	/**
	 * 
	 * @return 	The DS_X500Principal of the X509Certificate Subject attribute
	 */
	DS_IX500Principal getSubject();
	
	/**
	 * 
	 * @return 	True if the X509Certificate.getKeyUsage()[1](NonRepudiation) attribute is true,
	 * 			false otherwise
	 */
	boolean isNonRepudiationUsage();
	
	/**
	 * 
	 * @return An array containing all LDAP URI Strings of the X509Certificate
	 */
	String[] getLdapURI();
	
	/**
	 * 
	 * @return 	The serialNumber Attribute of the X509Certificate
	 */
	BigInteger getSerialNumber();
	
	/**
	 * Ritorna il risultato dell'operazione di validazione
	 * del certificate
	 * 
	 * @return il risultato della validazione
	 */
	DS_CertificateVerifyExit getVerifyExit();
	
	/**
	 * Setta il risultato del certificato.
	 * @param exit il risultato della validazione
	 */
	void setVerifyExit(DS_CertificateVerifyExit exit);
}
