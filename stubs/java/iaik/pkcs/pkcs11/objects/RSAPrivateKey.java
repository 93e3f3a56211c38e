/*
 * Stand-in for the IAIK PKCS#11 Wrapper: an RSA private key object (CKA_SIGN, CKA_EXTRACTABLE).
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Only Sign and Extractable are here, while IAIK's class extends PrivateKey and adds modulus and
 * exponents.
 */
public class RSAPrivateKey extends Key {

	private final BooleanAttribute sign;
	private final BooleanAttribute extractable;

	public RSAPrivateKey() {
		super(Long.valueOf(PKCS11Constants.CKO_PRIVATE_KEY), Long.valueOf(PKCS11Constants.CKK_RSA));
		sign = addAttribute(new BooleanAttribute(PKCS11Constants.CKA_SIGN, "Sign"));
		extractable = addAttribute(new BooleanAttribute(PKCS11Constants.CKA_EXTRACTABLE, "Extractable"));
	}

	public BooleanAttribute getSign() {
		return sign;
	}

	public BooleanAttribute getExtractable() {
		return extractable;
	}
}
