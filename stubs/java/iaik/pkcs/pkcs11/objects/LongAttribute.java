/*
 * Stand-in for the IAIK PKCS#11 Wrapper: a number attribute (CKA_CLASS, CKA_KEY_TYPE ...).
 */
package iaik.pkcs.pkcs11.objects;

public class LongAttribute extends Attribute {

	public LongAttribute(long type, String name) {
		super(type, name);
	}

	public Long getLongValue() {
		return (Long) value;
	}

	public void setLongValue(Long number) {
		setValue(number);
	}
}
