package it.lanvilia.pa.digitalsignature.ds.device;

/**
 * The signature mechanisms that a session's signData accepts.
 */
public final class DS_SignMechanism implements DS_ISignMechanism {

	/**
	 * RSA over PKCS #1 v1.5 padding of an already encoded DigestInfo.
	 */
	public static final DS_SignMechanism RSA_PKCS = new DS_SignMechanism("RSA_PKCS");

	private final String _name;

	private DS_SignMechanism(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
}
