/*
 * Mutable holder pairing an X509CRL with a URI string; both values may be null and can be replaced
 * at any time through the setters.
 */
package it.lanvilia.pa.digitalsignature.ds.CRL;

import java.security.cert.X509CRL;

public class CrlAndUri {
	public CrlAndUri(X509CRL crl, String uri) {
		this.crl = crl;
		this.uri = uri;
	}

	private X509CRL crl;
	private String uri;

	public X509CRL getCrl() {
		return crl;
	}

	public void setCrl(X509CRL crl) {
		this.crl = crl;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

}
