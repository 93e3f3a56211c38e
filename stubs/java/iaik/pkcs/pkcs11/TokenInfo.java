/*
 * Stand-in for the IAIK PKCS#11 Wrapper: what C_GetTokenInfo tells of a token, without the blank
 * padding of PKCS#11 strings.
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class TokenInfo {

	private final sun.security.pkcs11.wrapper.CK_TOKEN_INFO info;

	protected TokenInfo(sun.security.pkcs11.wrapper.CK_TOKEN_INFO info) {
		this.info = info;
	}

	public String getLabel() {
		return new String(info.label).trim();
	}

	public String getManufacturerID() {
		return new String(info.manufacturerID).trim();
	}

	public String getModel() {
		return new String(info.model).trim();
	}

	public String getSerialNumber() {
		return new String(info.serialNumber).trim();
	}

	/**
	 * Returns the version as text, whereas IAIK's TokenInfo returns a Version object.
	 */
	public String getHardwareVersion() {
		return info.hardwareVersion.toString();
	}

	public long getMaxPinLen() {
		return info.ulMaxPinLen;
	}

	public long getMinPinLen() {
		return info.ulMinPinLen;
	}

	public boolean isLoginRequired() {
		return (info.flags & PKCS11Constants.CKF_LOGIN_REQUIRED) != 0;
	}

	public boolean isProtectedAuthenticationPath() {
		return (info.flags & PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH) != 0;
	}

	public boolean isSecondaryAuthentication() {
		return (info.flags & PKCS11Constants.CKF_SECONDARY_AUTHENTICATION) != 0;
	}

	@Override
	public String toString() {
		return "Label: " + getLabel() + ", Manufacturer: " + getManufacturerID() + ", Model: " + getModel()
				+ ", Serial: " + getSerialNumber();
	}
}
