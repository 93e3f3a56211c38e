/*
 * Read-only view of a time-stamp token's details: its time, accuracy, serial number, and the
 * authority's name and policy.
 */
package it.lanvilia.pa.digitalsignature.ds.tsp;

import java.math.BigInteger;
import java.util.Date;

public interface DS_TSP_ITSTInfo {
	public Date getTimeStamp();
	public DS_TSP_IAccuracy getAccuracy();
	public BigInteger getSerialNumber();
	public String getTsaName();
	public String getTsaPolicy();	
}
