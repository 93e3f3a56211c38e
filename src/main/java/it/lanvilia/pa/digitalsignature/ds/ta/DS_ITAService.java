package it.lanvilia.pa.digitalsignature.ds.ta;

import java.security.cert.X509Certificate;
import java.util.Map;

public interface DS_ITAService {
	
	/**
	 * return Map of the TA common names and their X509Certificate
	 * @return Map of the TA common names and their X509Certificate
	 * @throws Exception
	 */
	public Map<String, X509Certificate> downloadTaList() throws Exception;

}
