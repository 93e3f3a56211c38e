/*
 * Token that exposes its info, opens a session, and closes all its sessions.
 */
package it.lanvilia.pa.digitalsignature.ds.device;

public interface DS_IToken {
	public DS_ITokenInfo getTokenInfo();
	public DS_ISession openSession() throws DS_DeviceException;
	public void closeAllSessions() throws DS_DeviceException;
}
