/*
 * Holds an IAIK PKCS#11 mechanism so signing code can pass it around as a DS_ISignMechanism.
 */
package it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11;

import iaik.pkcs.pkcs11.Mechanism;

import it.lanvilia.pa.digitalsignature.ds.device.DS_ISignMechanism;

/**
 * Signing mechanism wrapping an IAIK PKCS#11 mechanism.
 */
public class DS_IAIK_PKCS11Mechanism implements DS_ISignMechanism
{

	private Mechanism _mechanism = null;

	public DS_IAIK_PKCS11Mechanism( Mechanism m )
	{
		// Null is refused here, so getMechanism never returns null.
		if ( m == null )
			throw new IllegalArgumentException( "Mechanism cannot be null!" );
		_mechanism = m;
	}
	/**
	 * @return the mechanism
	 */
	public Mechanism getMechanism()
	{
		return _mechanism;
	}
}
