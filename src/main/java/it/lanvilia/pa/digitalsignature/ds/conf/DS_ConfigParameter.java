package it.lanvilia.pa.digitalsignature.ds.conf;

/**
 * This class implements the interface for application configuration parameter.
 */
public class DS_ConfigParameter {

	/**
	 * Percorso di installazione del client.
	 */
	public static final DS_ConfigParameter DS_CLIENT_INST_PATH = new DS_ConfigParameter 											(DS_IConfigurationProperty.CLIENT_INST_PATH);

	/***
	 * Carica il valore di url per il webservice del sore digitale.
	 */
	public static final DS_ConfigParameter DS_WEB_SERVER_URL = new DS_ConfigParameter 												(DS_IConfigurationProperty.WEB_SERVER_URL);

	/**
	 * Caricamento della lista di configurazioni dei DRIVER.
	 */
	public static final DS_ConfigParameter DS_DRIVER_PKCS11_LIST = new DS_ConfigParameter(DS_IConfigurationProperty.DRIVER_PKCS11_LIST);
	/**
	 * Each constant only wraps the key of the same name in DS_IConfigurationProperty. Values are
	 * read through DS_ConfigData.getValue.
	 */
	public static final DS_ConfigParameter CRS_DRIVER_PKCS11_LIST = new DS_ConfigParameter(DS_IConfigurationProperty.CRS_PKCS11_LIST);
	public static final DS_ConfigParameter SISS_DRIVER_PKCS11_LIST = new DS_ConfigParameter(DS_IConfigurationProperty.SISS_PKCS11_LIST);



	/**
	 * Caricamento della lista di configurazioni della CRL.
	 */
	public static final DS_ConfigParameter DS_CRL_LDAP_ADDRESS = new DS_ConfigParameter 	(DS_IConfigurationProperty.CRL_LDAP);
	public static final DS_ConfigParameter DS_CRL_TYPE = new DS_ConfigParameter 		(DS_IConfigurationProperty.CRL_TYPE);

	/**
	 * CRL_TYPE and CRL_REFRESH_TIME are marked as integers in DS_IConfigurationProperty. getValue
	 * still returns text, so callers have to parse it.
	 */
	public static final DS_ConfigParameter DS_CRL_REFRESH_TIME = new DS_ConfigParameter

																(DS_IConfigurationProperty.CRL_REFRESH_TIME);
	public static final  DS_ConfigParameter DS_CRL_PATH_NAME = new DS_ConfigParameter

																(DS_IConfigurationProperty.CRL_PATH_NAME);

	/**
	 * Variable that defines what implementation use to convert object from pki library.
	 */
	public static final  DS_ConfigParameter DS_PKI_OBJECT_FACTORY_IMPL = new DS_ConfigParameter

																(DS_IConfigurationProperty.PKI_OBJECT_FACTORY_IMPL);





	/**
	 * Caricamento della lista di configurazioni per la richiesta del TimeStamp Token.
	 */
	public static final  DS_ConfigParameter DS_TSP_PROTOCOL = new DS_ConfigParameter 	(DS_IConfigurationProperty.TSP_PROTOCOL);
	/**
	 * TSP_PROTOCOL and TSP_TCP_PORT are integers stored as text and need parsing by the caller.
	 */
	public static final  DS_ConfigParameter DS_TSP_TCP_PORT = new DS_ConfigParameter 	(DS_IConfigurationProperty.TSP_TCP_PORT);
	public static final  DS_ConfigParameter DS_TSP_TCP_ADDRESS = new DS_ConfigParameter 	(DS_IConfigurationProperty.TSP_TCP_ADDRESS);
	/**
	 * These wrap the TSP_HTTP_ADDERESS keys. The spelling differs between the two classes, so
	 * search both spellings when renaming.
	 */
	public static final  DS_ConfigParameter DS_TSP_HTTP_ADDRESS = new DS_ConfigParameter 	(DS_IConfigurationProperty.TSP_HTTP_ADDERESS);
	public static final  DS_ConfigParameter DS_TSP_HTTP_ADDRESS_USERNAME = new DS_ConfigParameter 	(DS_IConfigurationProperty.TSP_HTTP_ADDERESS_USERNAME);
	public static final  DS_ConfigParameter DS_TSP_HTTP_ADDRESS_PASSWORD = new DS_ConfigParameter 	(DS_IConfigurationProperty.TSP_HTTP_ADDERESS_PASSWORD);





	/**
	 * Caricamento della lista di configurazione per l'aggiornamento della TAL (Trusted Authorities List)
	 */

	public static final  DS_ConfigParameter DS_TAL_WORKIGN_PATH = new DS_ConfigParameter 			(DS_IConfigurationProperty.TAL_WORKING_PATH);
	/**
	 * The DS_TAL_WORKIGN constants wrap TAL_WORKING_PATH and TAL_WORKING_FILE, and the spelling
	 * differs.
	 */
	public static final  DS_ConfigParameter DS_TAL_WORKIGN_FILE= new DS_ConfigParameter 			(DS_IConfigurationProperty.TAL_WORKING_FILE);
	public static final  DS_ConfigParameter DS_TAL_DOWNLOAD_URL= new DS_ConfigParameter 			(DS_IConfigurationProperty.TAL_DOWNLOAD_URL);







	/**
	 * Key of application property parameter
	 */
	private String _key = null;

	/**
	 * The constructor of application configuration parameter.
	 *
	 * @param key    application property key
	 */
	protected DS_ConfigParameter(String key) {
		// Rejecting null means getKey never returns null. Properties refuses null keys in getValue
		// and changeInstDir.
		if (key == null) {
			throw new IllegalArgumentException();
		}
		_key = key;
	}

	/**
	 * Get the key of the application property parameter.
	 *
	 * @return  application property key
	 */
	public String getKey() {
		return _key;
	}
}
