/*
 * Base for checked exceptions whose message text is looked up as a resource instead of being
 * returned directly. It keeps either an error code with parameters or a plain string that serves
 * as the resource key. getMessage and getLocalizedMessage both resolve that key through
 * DS_ResourceManager on every call.
 */
package it.lanvilia.pa.digitalsignature.ds;

import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceID;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceManager;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

public abstract class DS_GenericException extends Exception {

	private static final long serialVersionUID = 6749813604341748808L;

	private DS_IErrorCode _code = null;

	public DS_IErrorCode get_code() {
		return _code;
	}

	private Object[] _params = null;

	public DS_GenericException(String msg) {
		super(msg);
	}

	public DS_GenericException(String msg, Throwable t) {
		super(msg, t);
	}

	public DS_GenericException(DS_IErrorCode errorCode, Object[] params) {
		_code = errorCode;
		if (params != null) {
			_params = Utils.copyOf(params, params.length);
		}
	}

	@Override
	public String getLocalizedMessage() {
		DS_ResourceID resId = null;
		String result = null;
		try {
			if (_code != null) {
				resId = _code.getResourceID();
			}
			else {
				// This must call super.getMessage, because getMessage is overridden to call this
				// method and would otherwise recurse.
				resId = new DS_ResourceID(super.getMessage());
			}
			result = DS_ResourceManager.getInstance().getResourceValue(resId,
					_params);
		}
		catch (Exception e) {
			System.out.println(Utils.getCurrentTime()
					+ " Impossibile trovare la risorsa [" + resId + "]");
			// On a failed lookup, the message of the lookup exception is returned, not the text
			// given to the constructor.
			return e.getMessage();
		}
		return result;
	}

	@Override
	public String getMessage() {
		return getLocalizedMessage();
	}
}
