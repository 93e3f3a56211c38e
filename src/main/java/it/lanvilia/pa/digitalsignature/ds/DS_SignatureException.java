/*
 * Signature-related exception whose constructors all pass straight to DS_GenericException; it is
 * the parent of DS_InvalidSignatureException.
 */
package it.lanvilia.pa.digitalsignature.ds;

import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;

public class DS_SignatureException extends DS_GenericException {

	private static final long serialVersionUID = 6523562773185345763L;

	public DS_SignatureException(String message) {
		super(message);
	}

	public DS_SignatureException(String message, Throwable t) {
		super(message, t);
	}

	public DS_SignatureException(DS_IErrorCode errorCode, Object[] params) {
		super(errorCode, params);
	}

}
