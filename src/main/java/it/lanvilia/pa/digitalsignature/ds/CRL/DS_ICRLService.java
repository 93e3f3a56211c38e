package it.lanvilia.pa.digitalsignature.ds.CRL;

import java.io.OutputStream;
import java.security.cert.X509CRL;

/**
 * Retrieves CRLs by URL; DS_CRLService accepts only URLs starting with http or ldap.
 */
public interface DS_ICRLService {

	/**
	 * Download crl file through url.
	 * 
	 * @param os
	 *            output stream.
	 * @param url
	 *            http or ldap.
	 * 
	 * @throws DS_CRLException
	 */
	void downloadCRLFile(OutputStream os, String url)
			throws DS_CRLException;

	/**
	 * Return X509 CRL object.
	 * 
	 * @param url
	 *            http or ldap URL format.
	 * 
	 * @return X509CRL object.
	 * 
	 * @throws DS_CRLException
	 */
	X509CRL getX509Crl(String url)
			throws DS_CRLException;
}
