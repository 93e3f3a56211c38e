package it.lanvilia.pa.digitalsignature.ds.conf;

/**
 * This interface is the repository for application configuration property.
 */
public interface DS_IConfigurationProperty {

	/**
	 * Percorso di installazione del client.
	 */
	public static final String CLIENT_INST_PATH = "kernel.ds.client.inst.path";

	/***
	 * Carica il valore di url per il webservice del sore digitale.
	 */
	public static final String WEB_SERVER_URL = "kernel.ds.web.url";

	/**
	 * Caricamento della lista di configurazioni dei DRIVER.
	 */
	public static final String DRIVER_PKCS11_LIST = "kernel.ds.driver.pkcs11.list";//stringa
	/**
	 * These strings are the lookup keys in the ds_conf resource. Changing one without changing the
	 * resource makes getValue return null.
	 */
	public static final String CRS_PKCS11_LIST = "kernel.ds.crs.pkcs11.list";//stringa
	public static final String SISS_PKCS11_LIST = "kernel.ds.siss.pkcs11.list";//stringa



	/**
	 * Caricamento della lista di configurazioni della CRL.
	 */
	public static final  String CRL_LDAP = "kernel.ds.CRL.ldap";//stringa
	/**
	 * "intero" marks a value that must parse as a whole number, and "stringa" marks a value read
	 * as text.
	 */
	public static final  String CRL_TYPE = "kernel.ds.CRL.type";//intero
	public static final  String CRL_REFRESH_TIME = "kernel.ds.CRL.refreshtime";//intero
	public static final  String CRL_PATH_NAME = "kernel.ds.CRL.pathname";//stringa
	/**
	 * This holds the name of the implementation that converts objects from the PKI library.
	 */
	public static final  String PKI_OBJECT_FACTORY_IMPL = "kernel.ds.object.factory";





	/**
	 * Caricamento della lista di configurazioni per la richiesta del TimeStamp Token.
	 */
	public static final  String TSP_PROTOCOL = "kernel.ds.tsp.protocol";//intero
	public static final  String TSP_TCP_PORT = "kernel.ds.tsp.TCP.port";//intero
	public static final  String TSP_TCP_ADDRESS = "kernel.ds.tsp.TCP.address";
	public static final  String TSP_HTTP_ADDERESS = "kernel.ds.tsp.HTTP.address";
	public static final  String TSP_HTTP_ADDERESS_USERNAME = "kernel.ds.tsp.HTTP.address.username";
	/**
	 * The username and password are read as plain entries from the same resource as every other
	 * key.
	 */
	public static final  String TSP_HTTP_ADDERESS_PASSWORD = "kernel.ds.tsp.HTTP.address.password";




	/**
	 * Caricamento della lista di configurazione per l'aggiornamento della TAL (Trusted Authorities List)
	 */

	public static final  String TAL_WORKING_PATH ="kernel.ds.tal.working.path";
	public static final  String TAL_WORKING_FILE ="kernel.ds.tal.working.file";
	/**
	 * The key ends in "http", so the resource entry must use exactly this string.
	 */
	public static final  String TAL_DOWNLOAD_URL ="kernel.ds.tal.http";


}
