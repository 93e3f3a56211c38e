/*
 * Stand-in for the IAIK PKCS#11 Wrapper: an X.509 certificate object (CKA_ID, CKA_VALUE).
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Holds only certificate type, ID and value, while IAIK's class also holds subject, issuer and
 * serial number.
 */
public class X509PublicKeyCertificate extends PKCS11Object {

	private final LongAttribute certificateType;
	private final ByteArrayAttribute id;
	private final ByteArrayAttribute value;

	public X509PublicKeyCertificate() {
		super(Long.valueOf(PKCS11Constants.CKO_CERTIFICATE));
		certificateType = addAttribute(new LongAttribute(PKCS11Constants.CKA_CERTIFICATE_TYPE, "Certificate Type"));
		certificateType.setLongValue(Long.valueOf(PKCS11Constants.CKC_X_509));
		id = addAttribute(new ByteArrayAttribute(PKCS11Constants.CKA_ID, "ID"));
		value = addAttribute(new ByteArrayAttribute(PKCS11Constants.CKA_VALUE, "Value"));
	}

	public ByteArrayAttribute getId() {
		return id;
	}

	public ByteArrayAttribute getValue() {
		return value;
	}
}
