/*
 * Stand-in for the IAIK PKCS#11 Wrapper: a session on a token (login, object search, signature).
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

public class Session {

	public interface UserType {
		boolean SO = true;
		boolean USER = false;
	}

	private final Token token;
	private final long sessionHandle;

	protected Session(Token token, long sessionHandle) {
		this.token = token;
		this.sessionHandle = sessionHandle;
	}

	private sun.security.pkcs11.wrapper.PKCS11 pkcs11() {
		return token.getSlot().getModule().getJdkModule();
	}

	public Token getToken() {
		return token;
	}

	public Module getModule() {
		return token.getSlot().getModule();
	}

	public long getSessionHandle() {
		return sessionHandle;
	}

	public void login(boolean userType, char[] pin) throws TokenException {
		try {
			pkcs11().C_Login(sessionHandle, userType == UserType.SO ? PKCS11Constants.CKU_SO : PKCS11Constants.CKU_USER, pin);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	public void closeSession() throws TokenException {
		try {
			pkcs11().C_CloseSession(sessionHandle);
			synchronized (getModule().openSessions) {
				java.util.Set<Long> sessions = getModule().openSessions.get(Long.valueOf(token.getSlot().getSlotID()));
				if (sessions != null) {
					sessions.remove(Long.valueOf(sessionHandle));
				}
			}
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	public void findObjectsInit(PKCS11Object template) throws TokenException {
		getModule().getPKCS11Module().C_FindObjectsInit(sessionHandle, template.getSetAttributes());
	}

	public Object[] findObjects(int maxObjectCount) throws TokenException {
		try {
			long[] handles = pkcs11().C_FindObjects(sessionHandle, maxObjectCount);
			Object[] objects = new Object[handles.length];
			for (int i = 0; i < handles.length; i++) {
				objects[i] = PKCS11Object.getInstance(pkcs11(), sessionHandle, handles[i]);
			}
			return objects;
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	public void findObjectsFinal() throws TokenException {
		getModule().getPKCS11Module().C_FindObjectsFinal(sessionHandle);
	}

	public void signInit(Mechanism mechanism, Key key) throws TokenException {
		try {
			// Only the mechanism code reaches C_SignInit; IAIK's signInit also passes the
			// mechanism's parameters, which this stub's Mechanism doesn't hold.
			pkcs11().C_SignInit(sessionHandle,
					new sun.security.pkcs11.wrapper.CK_MECHANISM(mechanism.getMechanismCode()), key.getObjectHandle());
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	public byte[] sign(byte[] data) throws TokenException {
		try {
			return pkcs11().C_Sign(sessionHandle, data);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}
}
