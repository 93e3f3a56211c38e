/*
 * Stand-in for the IAIK PKCS#11 Wrapper: a data object (CKA_OBJECT_ID, CKA_VALUE).
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Data extends PKCS11Object {

	private final ByteArrayAttribute objectID;
	private final ByteArrayAttribute value;

	/**
	 * Unlike IAIK's Data, no CKA_APPLICATION or storage attributes are added.
	 */
	public Data() {
		super(Long.valueOf(PKCS11Constants.CKO_DATA));
		objectID = addAttribute(new ByteArrayAttribute(PKCS11Constants.CKA_OBJECT_ID, "Object ID"));
		value = addAttribute(new ByteArrayAttribute(PKCS11Constants.CKA_VALUE, "Value"));
	}

	public ByteArrayAttribute getObjectID() {
		return objectID;
	}

	public ByteArrayAttribute getValue() {
		return value;
	}
}
