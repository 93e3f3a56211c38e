/*
 * Time-stamp exception that keeps no state of its own. Each constructor hands its arguments
 * straight to the generic superclass: an error code with message parameters, a plain message, or a
 * message with its cause.
 */
package it.lanvilia.pa.digitalsignature.ds.tsp;

import it.lanvilia.pa.digitalsignature.ds.DS_GenericException;
import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;

public class DS_TimeStampException extends DS_GenericException {

	private static final long serialVersionUID = 1217125044928831104L;

	public DS_TimeStampException(DS_IErrorCode errorCode, Object[] params) {
		super(errorCode, params);
	}

	public DS_TimeStampException(String msg) {
		super(msg);
	}

	public DS_TimeStampException(String msg, Throwable t) {
		super(msg, t);
	}

}
