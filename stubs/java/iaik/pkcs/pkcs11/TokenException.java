/*
 * Stand-in for the IAIK PKCS#11 Wrapper (not served by any registry), written from this project's
 * calls; it does the work over the JDK's own PKCS#11 binding (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11;

public class TokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public TokenException(String message) {
		super(message);
	}

	public TokenException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
