/*
 * Device-layer exception whose three constructors pass a message, a message with a cause, or an
 * error code with parameters straight to the generic superclass.
 */
package it.lanvilia.pa.digitalsignature.ds.device;

import it.lanvilia.pa.digitalsignature.ds.DS_GenericException;
import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;

public class DS_DeviceException extends DS_GenericException {
	private static final long serialVersionUID = 5480373591157521939L;

	public DS_DeviceException(String message) {
		super(message);
	}
	
	public DS_DeviceException(String message, Throwable t){
		super(message, t);
	}
	
	public DS_DeviceException(DS_IErrorCode errorCode, Object[] params){
		super(errorCode, params);
	}
}
