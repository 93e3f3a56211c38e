/*
 * Stand-in for the IAIK PKCS#11 Wrapper: a key object (CKA_KEY_TYPE, CKA_ID).
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Holds only key type and ID, while IAIK's Key also has derive, local and date attributes.
 */
public class Key extends PKCS11Object {

	private final LongAttribute keyType;
	private final ByteArrayAttribute id;

	protected Key(Long objectClass, Long keyTypeValue) {
		super(objectClass);
		keyType = addAttribute(new LongAttribute(PKCS11Constants.CKA_KEY_TYPE, "Key Type"));
		keyType.setLongValue(keyTypeValue);
		id = addAttribute(new ByteArrayAttribute(PKCS11Constants.CKA_ID, "ID"));
	}

	public ByteArrayAttribute getId() {
		return id;
	}
}
