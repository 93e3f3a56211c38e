/*
 * Serializable base whose getPk returns the object's hashCode as a decimal string.
 */
package it.lanvilia.pa.digitalsignature.civilia.civiliaweb.dto;

import java.io.Serializable;

public class KE_DS_ADTOObject implements Serializable{

	private static final long serialVersionUID = -7323900929975860299L;
	
	public String getPk() {
		return Integer.toString(hashCode());
	}	

}
