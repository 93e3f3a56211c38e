/*
 * Exception for CRL failures; each constructor passes straight to DS_GenericException, which
 * resolves the message text from either the given string or an error code with parameters.
 */
package it.lanvilia.pa.digitalsignature.ds.CRL;

import it.lanvilia.pa.digitalsignature.ds.DS_GenericException;
import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;

public class DS_CRLException extends DS_GenericException {

	private static final long serialVersionUID = 806731500519354186L;

	public DS_CRLException(String msg) {
		super(msg);
	}

	public DS_CRLException(String msg, Throwable t) {
		super(msg, t);
	}

	public DS_CRLException(DS_IErrorCode errorCode, Object[] params) {
		super(errorCode, params);
	}

}
