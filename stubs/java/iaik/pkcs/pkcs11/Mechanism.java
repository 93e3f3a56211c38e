/*
 * Stand-in for the IAIK PKCS#11 Wrapper: a PKCS#11 mechanism by its CKM_ code.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Mechanism {

	public static final Mechanism RSA_PKCS = new Mechanism(PKCS11Constants.CKM_RSA_PKCS);

	private final long mechanismCode;

	public Mechanism(long mechanismCode) {
		this.mechanismCode = mechanismCode;
	}

	public long getMechanismCode() {
		return mechanismCode;
	}
}
