package it.lanvilia.pa.digitalsignature.ds.pkcs;

import it.lanvilia.pa.digitalsignature.ds.DS_SignatureException;

/**
 * This interface is implemented by envelope objects which contains files digital signed<br>
 */
public interface DS_IEnvelope
{

	/**
	 * This method is used to get the hash for this object
	 */
	public abstract byte[] getHash() throws DS_SignatureException;

}
