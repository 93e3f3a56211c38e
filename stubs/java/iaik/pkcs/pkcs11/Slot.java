/*
 * Stand-in for the IAIK PKCS#11 Wrapper: a slot of a module.
 */
package iaik.pkcs.pkcs11;

public class Slot {

	private final Module module;
	private final long slotID;

	protected Slot(Module module, long slotID) {
		this.module = module;
		this.slotID = slotID;
	}

	public Module getModule() {
		return module;
	}

	public long getSlotID() {
		return slotID;
	}

	public SlotInfo getSlotInfo() throws TokenException {
		try {
			return new SlotInfo(module.getJdkModule().C_GetSlotInfo(slotID));
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new iaik.pkcs.pkcs11.wrapper.PKCS11Exception(e);
		}
	}

	/**
	 * The token in this slot, or null when none is present.
	 */
	public Token getToken() throws TokenException {
		return getSlotInfo().isTokenPresent() ? new Token(this) : null;
	}
}
