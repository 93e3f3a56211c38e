package it.lanvilia.pa.digitalsignature.ds.device;

import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;

public interface DS_ISession {
	public void close();
	
	public DS_IToken getToken();
	public byte[] signData(DS_ISignMechanism mechanism, DS_ISignKey key, byte[] bytesToSign) throws DS_DeviceException;
	public void login(String pin) throws DS_DeviceException;
	
	/**
	 * Restituisce i certificati contenuti nel token associato a questa sessione.
	 * Ovviamente la sessione deve essere gia' loggata.
	 * 
	 * @return
	 * @throws DS_DeviceException
	 */
	public DS_ICertificate[] getCertificates() throws DS_DeviceException;
}
