/*
 * Stand-in for the IAIK PKCS#11 Wrapper: what C_GetSlotInfo tells of a slot, without the blank
 * padding of PKCS#11 strings.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class SlotInfo {

	private final sun.security.pkcs11.wrapper.CK_SLOT_INFO info;

	protected SlotInfo(sun.security.pkcs11.wrapper.CK_SLOT_INFO info) {
		this.info = info;
	}

	public boolean isTokenPresent() {
		return (info.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0;
	}

	public String getSlotDescription() {
		return new String(info.slotDescription).trim();
	}

	public String getManufacturerID() {
		return new String(info.manufacturerID).trim();
	}

	public String getHardwareVersion() {
		return info.hardwareVersion.toString();
	}

	public String getFirmwareVersion() {
		return info.firmwareVersion.toString();
	}
}
