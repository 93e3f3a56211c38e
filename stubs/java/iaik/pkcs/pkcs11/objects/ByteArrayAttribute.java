/*
 * Stand-in for the IAIK PKCS#11 Wrapper: an attribute holding bytes (CKA_ID, CKA_VALUE ...).
 */
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {

	public ByteArrayAttribute(long type, String name) {
		super(type, name);
	}

	public byte[] getByteArrayValue() {
		return (byte[]) value;
	}

	public void setByteArrayValue(byte[] bytes) {
		setValue(bytes);
	}

	@Override
	protected String valueToString() {
		StringBuilder hex = new StringBuilder();
		for (byte b : getByteArrayValue()) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
