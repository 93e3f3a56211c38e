package it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11;

import iaik.pkcs.pkcs11.objects.Key;

import it.lanvilia.pa.digitalsignature.ds.device.DS_ISignKey;

/**
 * Signing key wrapping an IAIK PKCS#11 key.
 */
public class DS_IAIK_PKCS11Key implements DS_ISignKey
{
	private Key _key = null;

	public DS_IAIK_PKCS11Key( Key k )
	{
		// Rejected at construction, so getKey never returns null.
		if ( k == null )
			throw new IllegalArgumentException( "Key cannot be null!" );
		_key = k;
	}
	/**
	 * @return the key
	 */
	public Key getKey()
	{
		return _key;
	}
}
