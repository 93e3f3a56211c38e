package it.lanvilia.pa.digitalsignature.ds.certificate;

/**
   This enumeration defines the possible output of certificate
   verification process. The description can be used to
   retrieve more information.
**/

public enum DS_CertificateVerifyExit {

	/***************************CADES DOC****************************/
	TRUSTED_CADES("Firma CAdES valida"),
	
	/***************************P7M DOC*******************************/
	TRUSTED_P7M("Firma p7m valida"),
	INVALID_P7M("Firma p7m non valida"),
	
	/****************************BOTH DOC******************************/
	INVALID_CADES("Firma non valida dal 01/07/2011"),
	/**
	 * These values, like INVALID_CADES above, apply to both CAdES and p7m signatures.
	 */
	UNTRUSTED("Firma non valida: CA non accreditato"),
	REVOKED("Firma non valida: Certificato revocato");

	/**
	 * Memorizzo la descrizione. 
	 */
	private final String description;
	
	/**
	 * Costruttore interno. 
	 * @param desc	la descrizione da associare alla enumeration.
	 */
    private DS_CertificateVerifyExit(final String desc) {
        description = desc;
    }
    
    /**
     * 
     * @return la descrizione associata al valore della enumeration. 
     */
    public final String description() {
		  // This returns the fixed text given to each constant, so it is never null for the
		  // declared values.
		  return description;
	}
}
