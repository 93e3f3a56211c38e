/*
 * Stand-in for the IAIK PKCS#11 Wrapper: the raw module calls, handed on to the JDK's binding
 * sun.security.pkcs11.wrapper.PKCS11 of the same library.
 */
package iaik.pkcs.pkcs11.wrapper;

/**
 * A class that hands only the three object-search calls to the JDK's binding, while IAIK's PKCS11
 * is an interface covering the module's calls.
 */
public class PKCS11 {

	private final sun.security.pkcs11.wrapper.PKCS11 pkcs11;

	public PKCS11(sun.security.pkcs11.wrapper.PKCS11 pkcs11) {
		this.pkcs11 = pkcs11;
	}

	public sun.security.pkcs11.wrapper.PKCS11 getJdkModule() {
		return pkcs11;
	}

	public void C_FindObjectsInit(long session, CK_ATTRIBUTE[] template) throws PKCS11Exception {
		sun.security.pkcs11.wrapper.CK_ATTRIBUTE[] jdkTemplate = new sun.security.pkcs11.wrapper.CK_ATTRIBUTE[template.length];
		for (int i = 0; i < template.length; i++) {
			jdkTemplate[i] = template[i].toJdk();
		}
		try {
			pkcs11.C_FindObjectsInit(session, jdkTemplate);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	public long[] C_FindObjects(long session, long maxObjectCount) throws PKCS11Exception {
		try {
			return pkcs11.C_FindObjects(session, maxObjectCount);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	public void C_FindObjectsFinal(long session) throws PKCS11Exception {
		try {
			pkcs11.C_FindObjectsFinal(session);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}
}
