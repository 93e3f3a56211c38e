/*
 * Subtype of DS_SignatureException for signatures judged invalid; each constructor passes straight
 * up, so message resolution works as in DS_GenericException.
 */
package it.lanvilia.pa.digitalsignature.ds;

import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;

public class DS_InvalidSignatureException extends DS_SignatureException {

	private static final long serialVersionUID = -3893929025631225558L;

	public DS_InvalidSignatureException(String message) {
		super(message);
	}

	public DS_InvalidSignatureException(String message, Throwable t) {
		super(message, t);
	}

	public DS_InvalidSignatureException(DS_IErrorCode errorCode,
			Object[] params) {
		super(errorCode, params);
	}

}
