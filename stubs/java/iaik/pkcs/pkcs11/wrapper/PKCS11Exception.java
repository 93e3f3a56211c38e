/*
 * Stand-in for the IAIK PKCS#11 Wrapper: a PKCS#11 error with its CKR_ code, as reported by the
 * JDK's PKCS#11 binding (the message is the CKR_ name).
 */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

public class PKCS11Exception extends TokenException {

	private static final long serialVersionUID = 1L;

	private final long errorCode;

	public PKCS11Exception(sun.security.pkcs11.wrapper.PKCS11Exception cause) {
		super(cause);
		errorCode = cause.getErrorCode();
	}

	public long getErrorCode() {
		return errorCode;
	}
}
