/*
 * Holds one layer of signer information plus an optional inner envelope, so nested signatures form
 * a singly linked chain that ends where getNestedEnvelope returns null. Both fields start null,
 * and the setters replace them without checks.
 */
package it.lanvilia.pa.digitalsignature.ds;

import it.lanvilia.pa.digitalsignature.ds.certificate.DS_SignerInfoList;

public class SignatureEnvelope {
	private DS_SignerInfoList signerInfoList;
	private SignatureEnvelope nestedEnvelope;

	public SignatureEnvelope() {
		signerInfoList = null;
		nestedEnvelope = null;
	}

	public void setSignerInfoList(DS_SignerInfoList signerInfoList) {
		this.signerInfoList = signerInfoList;
	}

	public void setNestedEnvelope(SignatureEnvelope nestedEnvelope) {
		this.nestedEnvelope = nestedEnvelope;
	}

	public DS_SignerInfoList getSignerInfoList() {
		return signerInfoList;
	}

	public SignatureEnvelope getNestedEnvelope() {
		return nestedEnvelope;
	}

}
