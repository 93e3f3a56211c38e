/*
 * Holds one card module's settings as string properties under four fixed keys, with a getter for
 * each key: the PKCS#11 library name, the ATR code, the description and the manufacturer.
 */
package it.lanvilia.pa.digitalsignature.ds.ocf.util;

import java.util.Properties;

public class DS_OCF_CardInfo extends Properties {

	private static final long serialVersionUID = 7199831543611965343L;
	
	public static final String PKCS11_LIB_NAME_PROPERTY = "lib";
	public static final String ATR_CODE_PROPERTY = "atr";
	public static final String MODULE_DESCRIPTION_PROPERTY = "description";
	public static final String MODULE_MANUFACTURER_PROPERTY = "manufacturer";

	public void addProperty(String attribute, String value) {
		this.setProperty(attribute, value);
	}
	
	/**
	 * Like the other getters, returns null when the key was never set, since
	 * Properties.getProperty does so.
	 */
	public String getPKCS11LibraryName(){
		return this.getProperty(PKCS11_LIB_NAME_PROPERTY);
	}
	
	public String getModuleAtr(){
		return this.getProperty(ATR_CODE_PROPERTY);
	}
	
	public String getModuleManufacturer(){
		return this.getProperty(MODULE_MANUFACTURER_PROPERTY);
	}
	
	public String getModuleDescription(){
		return this.getProperty(MODULE_DESCRIPTION_PROPERTY);
	}
}
