/*
 * Stand-in for the IAIK PKCS#11 Wrapper: a PKCS#11 object with its attribute table. A template
 * carries the attributes that were set; a found object is built by its CKA_CLASS and its
 * attributes are read from the token.
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.CK_ATTRIBUTE;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PKCS11Object {

	private final Map<String, Attribute> attributeTable = new LinkedHashMap<String, Attribute>();
	private final LongAttribute objectClass;
	private long objectHandle = -1;

	protected PKCS11Object(Long objectClassValue) {
		objectClass = addAttribute(new LongAttribute(PKCS11Constants.CKA_CLASS, "Class"));
		objectClass.setLongValue(objectClassValue);
	}

	protected <A extends Attribute> A addAttribute(A attribute) {
		attributeTable.put(attribute.getName(), attribute);
		return attribute;
	}

	public Map<String, Attribute> getAttributeTable() {
		return attributeTable;
	}

	public long getObjectHandle() {
		return objectHandle;
	}

	public void setObjectHandle(long objectHandle) {
		this.objectHandle = objectHandle;
	}

	public CK_ATTRIBUTE[] getSetAttributes() {
		List<CK_ATTRIBUTE> template = new ArrayList<CK_ATTRIBUTE>();
		for (Attribute attribute : attributeTable.values()) {
			if (attribute.isPresent()) {
				template.add(attribute.getCkAttribute());
			}
		}
		return template.toArray(new CK_ATTRIBUTE[template.size()]);
	}

	/**
	 * The object behind a handle, of the class the token gives it, with its attributes read one by
	 * one (an attribute the token will not give, e.g. a sensitive one, stays unset).
	 */
	public static PKCS11Object getInstance(sun.security.pkcs11.wrapper.PKCS11 pkcs11, long session, long handle)
			throws sun.security.pkcs11.wrapper.PKCS11Exception {
		sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] classTemplate = { new sun.security.pkcs11.wrapper.CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS) };
		pkcs11.C_GetAttributeValue(session, handle, classTemplate);
		long cls = classTemplate[0].getLong();
		PKCS11Object object;
		if (cls == PKCS11Constants.CKO_CERTIFICATE) {
			object = new X509PublicKeyCertificate();
		} else if (cls == PKCS11Constants.CKO_PRIVATE_KEY) {
			object = new RSAPrivateKey();
		} else if (cls == PKCS11Constants.CKO_DATA) {
			object = new Data();
		} else {
			object = new PKCS11Object(Long.valueOf(cls));
		}
		object.setObjectHandle(handle);
		for (Attribute attribute : object.attributeTable.values()) {
			sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] template = { new sun.security.pkcs11.wrapper.CK_ATTRIBUTE(attribute.getType()) };
			try {
				pkcs11.C_GetAttributeValue(session, handle, template);
				attribute.setValue(template[0].pValue);
			} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
				attribute.setValue(null);
			}
		}
		return object;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		for (Attribute attribute : attributeTable.values()) {
			text.append(attribute.toString(true)).append('\n');
		}
		return text.toString();
	}
}
