package it.lanvilia.pa.digitalsignature.ds.certificate;

import it.lanvilia.pa.digitalsignature.ds.DS_InvalidSignatureException;
import it.lanvilia.pa.digitalsignature.ds.tsp.DS_TSP_ITimeStampToken;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public interface DS_ISignerInfo {
	
	/**
	 * This is created once, when the interface is initialised, and holds the time of that moment.
	 * Calendar is mutable, so a set() on it changes it for every user.
	 */
	public static final Calendar CADES_INIT = Calendar.getInstance();
	
	/**
	 * Ritorna il certificato di firma del signer.
	 * @return Il certificato di firma.
	 */
	public DS_IX509Certificate getCertificate();
	
	/**
	 * Ritorna il time stamp token del signer.
	 */
	public DS_TSP_ITimeStampToken getTimeStampToken();
	
	public String getSubjectName();
	
	public BigInteger getSerialNumber();
	
	public Date getSignTime()throws ParseException;
	
	public boolean verify()throws DS_InvalidSignatureException;
	
	
}
