/*
 * Read-only token descriptors, where the PIN length bounds are longs and the rest are strings.
 */
package it.lanvilia.pa.digitalsignature.ds.device;

public interface DS_ITokenInfo {
	public String getHardwareVersion();
	public String getLabel();
	public String getManufacturerId();
	public long getMaxPinLen();
	public long getMinPinLen();
	public String getModel();
	public String getSerialNumber();	
}
