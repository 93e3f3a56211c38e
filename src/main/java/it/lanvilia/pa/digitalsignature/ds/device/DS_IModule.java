/*
 * Named module that exposes its slots, the slot holding a token, and a way to release resources.
 */
package it.lanvilia.pa.digitalsignature.ds.device;

public interface DS_IModule {
	public void setName(String name);
	public String getName();
	
	public DS_ISlot[] getSlots();
	public DS_ISlot getSlotWithToken()throws DS_DeviceException;
	
	public void finalize(Object resource);
}
