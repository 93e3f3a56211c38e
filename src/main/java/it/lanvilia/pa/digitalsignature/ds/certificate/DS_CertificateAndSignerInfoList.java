package it.lanvilia.pa.digitalsignature.ds.certificate;

/**
 * Pairs the signer infos and certificates from one set of signature data. Both lists are required,
 * so the getters never return null.
 */
public class DS_CertificateAndSignerInfoList {
	private DS_SignerInfoList signerInfoList = null;
	private DS_CertificateList certificateList = null;


	/**
	 * Constructor
	 * 
	 * signerInfoList	List of DS_ISignerInfo
	 * 			
	 * certificateList	List of DS_ICertificate
	 */
	public DS_CertificateAndSignerInfoList(DS_SignerInfoList signerInfoList, DS_CertificateList certificateList) {
		if(signerInfoList == null || certificateList == null)
			throw new IllegalArgumentException("No NULL value can be added!");	
			
		// The lists are stored as given. Later adds to either list show through the getters.
		this.signerInfoList = signerInfoList;
		this.certificateList = certificateList;
	}
	
	/**
	* Get the List of DS_ISignerInfo contained into the signature data.
	*
	* @return  List of DS_ISignerInfo
	*/
	public DS_SignerInfoList getSignerInfoList() {
		return signerInfoList;
	}

	/**
	* Get the List of DS_ICertificate contained into the signature data.
	*
	* @return  List of DS_ICertificate
	*/
    public DS_CertificateList getCertificateList() {
		return certificateList;
	}
}
