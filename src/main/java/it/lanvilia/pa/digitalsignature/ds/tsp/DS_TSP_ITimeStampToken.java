package it.lanvilia.pa.digitalsignature.ds.tsp;

import java.security.cert.X509Certificate;

/**
 * Interfaccia per recuperare le informazioni relative ad una marca temporale.
 *
 */
public interface DS_TSP_ITimeStampToken {
	/**
	 * Recupera le informazioni della marca temporale
	 * @return DS_TSP_ITSTInfo
	 */
	public DS_TSP_ITSTInfo getTSTInfo();
	
	/**
	 * Restituisce i certificati usati dalla tsa per la validazione
	 * della marca
	 * 
	 * @return X509Certificate[]
	 */
	public X509Certificate[] getCertificates();
}
