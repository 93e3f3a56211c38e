/*
 * Stand-in for the IAIK PKCS#11 Wrapper: a PKCS#11 library, loaded and called through the JDK's
 * binding sun.security.pkcs11.wrapper.PKCS11.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Module {

	/** Poll interval of waitForSlotEvent: the JDK binding has no C_WaitForSlotEvent. */
	private static final long POLL_MILLIS = 500;

	/**
	 * The JDK keeps one initialized binding per library path; once finalized it can't be
	 * initialized again, so a later load goes through another spelling of the same path.
	 */
	private static final Map<String, Integer> finalizedCount = new HashMap<String, Integer>();

	private final String libraryPath;
	private sun.security.pkcs11.wrapper.PKCS11 pkcs11;
	private Map<Long, Boolean> lastPresence;
	/** Open session handles by slot: the JDK binding has no C_CloseAllSessions. */
	final Map<Long, java.util.Set<Long>> openSessions = new HashMap<Long, java.util.Set<Long>>();

	protected Module(String libraryPath) {
		this.libraryPath = libraryPath;
	}

	public static Module getInstance(String pkcs11ModulePath) throws IOException {
		return new Module(pkcs11ModulePath);
	}

	public void initialize(Object initArgs) throws TokenException {
		String path = libraryPath;
		File library = new File(libraryPath);
		synchronized (finalizedCount) {
			Integer count = finalizedCount.get(libraryPath);
			if (count != null && library.getParent() != null) {
				// e.g. /usr/lib/x.so after two finalizations: /usr/lib/././x.so
				path = library.getParent() + File.separator + "./".repeat(count.intValue()) + library.getName();
			}
		}
		try {
			pkcs11 = sun.security.pkcs11.wrapper.PKCS11.getInstance(path, "C_GetFunctionList", null, false);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		} catch (IOException e) {
			throw new TokenException(e);
		}
	}

	sun.security.pkcs11.wrapper.PKCS11 getJdkModule() {
		return pkcs11;
	}

	public PKCS11 getPKCS11Module() {
		return new PKCS11(pkcs11);
	}

	public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
		try {
			long[] ids = pkcs11.C_GetSlotList(tokenPresent);
			Slot[] slots = new Slot[ids.length];
			for (int i = 0; i < ids.length; i++) {
				slots[i] = new Slot(this, ids[i]);
			}
			return slots;
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	/**
	 * Waits until a slot's token presence changes and returns that slot; the first call takes the
	 * state it finds as the starting one. An interrupt or a finalized module ends the wait with an
	 * exception.
	 */
	public Slot waitForSlotEvent(boolean dontBlock, Object reserved) throws TokenException {
		try {
			if (lastPresence == null) {
				lastPresence = readPresence();
			}
			while (true) {
				Map<Long, Boolean> presence = readPresence();
				for (Map.Entry<Long, Boolean> entry : presence.entrySet()) {
					if (!entry.getValue().equals(lastPresence.get(entry.getKey()))) {
						lastPresence.put(entry.getKey(), entry.getValue());
						return new Slot(this, entry.getKey().longValue());
					}
				}
				for (Long gone : lastPresence.keySet().toArray(new Long[0])) {
					if (!presence.containsKey(gone) && lastPresence.remove(gone).booleanValue()) {
						return new Slot(this, gone.longValue());
					}
				}
				if (dontBlock) {
					return null;
				}
				Thread.sleep(POLL_MILLIS);
			}
		} catch (InterruptedException e) {
			throw new TokenException("Interrupted while waiting for a slot event");
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	private Map<Long, Boolean> readPresence() throws sun.security.pkcs11.wrapper.PKCS11Exception {
		Map<Long, Boolean> presence = new HashMap<Long, Boolean>();
		for (long id : pkcs11.C_GetSlotList(false)) {
			presence.put(Long.valueOf(id), Boolean.valueOf(
					(pkcs11.C_GetSlotInfo(id).flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0));
		}
		return presence;
	}

	public void finalize(Object reserved) throws TokenException {
		try {
			pkcs11.C_Finalize(reserved);
			synchronized (finalizedCount) {
				Integer count = finalizedCount.get(libraryPath);
				finalizedCount.put(libraryPath, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
			}
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}
}
