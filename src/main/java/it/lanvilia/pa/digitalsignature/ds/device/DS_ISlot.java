/*
 * Reader slot that reports whether a token is present, gives its info text, and returns its token.
 */
package it.lanvilia.pa.digitalsignature.ds.device;

public interface DS_ISlot {
	public DS_IToken getToken() throws DS_DeviceException;
	public String getSlotInfo();
	public boolean isTokenPresent();
}
