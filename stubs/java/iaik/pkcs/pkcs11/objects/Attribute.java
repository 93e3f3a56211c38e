/*
 * Stand-in for the IAIK PKCS#11 Wrapper: one attribute of a PKCS#11 object. Only an attribute whose
 * value was set goes into a search template.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;

public class Attribute {

	private final long type;
	private final String name;
	protected Object value;
	private boolean present;

	protected Attribute(long type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public long getType() {
		return type;
	}

	public boolean isPresent() {
		return present;
	}

	protected void setValue(Object value) {
		this.value = value;
		this.present = value != null;
	}

	CK_ATTRIBUTE getCkAttribute() {
		CK_ATTRIBUTE attribute = new CK_ATTRIBUTE();
		attribute.type = type;
		attribute.pValue = value;
		return attribute;
	}

	protected String valueToString() {
		return String.valueOf(value);
	}

	public String toString(boolean withName) {
		String text = present ? valueToString() : "<not present>";
		return withName ? name + ": " + text : text;
	}

	@Override
	public String toString() {
		return toString(false);
	}
}
