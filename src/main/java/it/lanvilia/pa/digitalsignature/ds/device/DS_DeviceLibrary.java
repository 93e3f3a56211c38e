/*
 * Name and description pair for a device library, plus the path of a per-user config file in the
 * home directory.
 */
package it.lanvilia.pa.digitalsignature.ds.device;

import java.io.File;

public class DS_DeviceLibrary {
	private String _name = null;
	private String _description = null;
	
	public static final String DEFAULT_LIBRARY_PRPS_FILE = System.getProperty("user.home") + File.separator + ".civilia_default_pksc11.config";
	
	public DS_DeviceLibrary(String name, String description){
		// The name is required, and the description may be null.
		if(name==null) throw new IllegalArgumentException("Library name cannot be null!");
		
		_name = name;
		_description = description;
	}
	
	public String getName(){
		return _name;
	}
	
	public String getDescription(){
		return _description;
	}
}
