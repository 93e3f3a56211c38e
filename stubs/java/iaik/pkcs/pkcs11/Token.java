/*
 * Stand-in for the IAIK PKCS#11 Wrapper: the token in a slot.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.util.HashSet;
import java.util.Set;

public class Token {

	private final Slot slot;

	protected Token(Slot slot) {
		this.slot = slot;
	}

	public Slot getSlot() {
		return slot;
	}

	public TokenInfo getTokenInfo() throws TokenException {
		try {
			return new TokenInfo(slot.getModule().getJdkModule().C_GetTokenInfo(slot.getSlotID()));
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
			throws TokenException {
		long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0)
				| (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0);
		try {
			// The notify argument is ignored and null is passed, whereas the IAIK wrapper hands it
			// on as the session's notification callback.
			long handle = slot.getModule().getJdkModule().C_OpenSession(slot.getSlotID(), flags, application, null);
			synchronized (slot.getModule().openSessions) {
				Set<Long> sessions = slot.getModule().openSessions.get(Long.valueOf(slot.getSlotID()));
				if (sessions == null) {
					sessions = new HashSet<Long>();
					slot.getModule().openSessions.put(Long.valueOf(slot.getSlotID()), sessions);
				}
				sessions.add(Long.valueOf(handle));
			}
			return new Session(this, handle);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	/**
	 * Closes only the sessions opened through this stub's openSession; IAIK calls
	 * C_CloseAllSessions, which closes every session of the slot.
	 */
	public void closeAllSessions() throws TokenException {
		Long[] handles;
		synchronized (slot.getModule().openSessions) {
			Set<Long> sessions = slot.getModule().openSessions.get(Long.valueOf(slot.getSlotID()));
			handles = sessions == null ? new Long[0] : sessions.toArray(new Long[0]);
		}
		for (Long handle : handles) {
			new Session(this, handle.longValue()).closeSession();
		}
	}

	@Override
	public String toString() {
		try {
			return getTokenInfo().toString();
		} catch (TokenException e) {
			return e.getMessage();
		}
	}
}
