/*
 * Contract for revocation lookups by taId and serial number, and for URL existence checks.
 */
package it.lanvilia.pa.digitalsignature.ds.CRL;

public interface ICrlFinder {
	public boolean isRevokedCertificate(int taId, String serialNumber) throws Throwable;

	public boolean isUriExist(String url)  throws Throwable;
}
