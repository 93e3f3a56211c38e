package it.lanvilia.pa.digitalsignature.ds.conf;

import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.util.Properties;

/**
 * This class implements the interface for application configuration data retrivial.
 */
public class DS_ConfigData {

	/**
	 * This is a lazily created singleton. The "ds_conf" bundle is read once, on the first
	 * getInstance call.
	 */
	private static DS_ConfigData _me = null;
	private static Properties _configuration = null;
	private static String RESOURCE_NAME = "ds_conf";
	
	private DS_ConfigData() {
		// This assigns the static field, so every construction replaces the properties shared by
		// all callers.
		_configuration = Utils.convertResourceBundleToProperties(RESOURCE_NAME);
	}

	/**
	 * Get the application resource instance.
	 *
	 * @return  the configuration instance
	 */
	public static DS_ConfigData getInstance() {
		if (_me != null) {
			return _me;
		}
		_me = new DS_ConfigData();
		return _me;
	}

	/**
	 * Permette di modificare il percorso di installazione del client.
	 * @param clientPath	la nuovo percorso di installazione del client.
	 * @throws Exception
	 */
	public void changeInstDir(final String clientPath) throws Exception {
		// Only the in-memory properties change, not the resource, and later getValue calls see the
		// new path. A null clientPath makes setProperty throw NullPointerException after the old
		// value has already been removed.
		_configuration.remove(DS_ConfigParameter.DS_CLIENT_INST_PATH.getKey());
		_configuration.setProperty(DS_ConfigParameter.DS_CLIENT_INST_PATH.getKey(),clientPath);
	}

	/**
	 * Get the value of the application property parameter.
	 *
	 * @param property    application property parameter
	 * @return  application property value
	 */
	public String getValue(final DS_ConfigParameter property) {
		// This returns null when the key is absent from the resource. A null property throws
		// NullPointerException.
		return _configuration.getProperty(property.getKey());
	}
}
