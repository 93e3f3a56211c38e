/*
 * Stand-in for the IAIK PKCS#11 Wrapper: a true/false attribute (CKA_SIGN, CKA_EXTRACTABLE ...).
 */
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

	public BooleanAttribute(long type, String name) {
		super(type, name);
	}

	public Boolean getBooleanValue() {
		return (Boolean) value;
	}

	public void setBooleanValue(Boolean bool) {
		setValue(bool);
	}
}
