/*
 * Stand-in for the IAIK PKCS#11 Wrapper: one attribute of a search template (type and value).
 */
package iaik.pkcs.pkcs11.wrapper;

public class CK_ATTRIBUTE {

	public long type;

	public Object pValue;

	/**
	 * The same attribute for the JDK's binding (Long, Boolean and byte[] values).
	 */
	sun.security.pkcs11.wrapper.CK_ATTRIBUTE toJdk() {
		if (pValue instanceof Long) {
			return new sun.security.pkcs11.wrapper.CK_ATTRIBUTE(type, ((Long) pValue).longValue());
		}
		if (pValue instanceof Boolean) {
			return new sun.security.pkcs11.wrapper.CK_ATTRIBUTE(type, ((Boolean) pValue).booleanValue());
		}
		return new sun.security.pkcs11.wrapper.CK_ATTRIBUTE(type, pValue);
	}
}
