/*
 * Contract for a device back end that initialises, lists slots holding tokens, the libraries it
 * needs or finds, and its modules, and starts or stops slot event handlers.
 */
package it.lanvilia.pa.digitalsignature.ds.device;

public interface DS_IDeviceService {

	public abstract void init() throws DS_DeviceException;

	public abstract DS_ISlot[] getSlotWithToken() throws DS_DeviceException;

	/**
	 * Takes an Object parameter, so it overloads Object.finalize() rather than overriding it.
	 */
	public abstract void finalize(Object resource);

	public abstract DS_DeviceLibrary[] getRequiredLibraries();

	public abstract DS_DeviceLibrary[] getDeviceLibraries() throws DS_DeviceException;

	public abstract DS_ISlotEventHandler[] startSlotEventHandlers() throws DS_DeviceException;

	public abstract void stopSlotEventHandlers();

	public abstract DS_IModule[] getModules();

	public abstract boolean isApplet();

	public void setApplet(boolean applet);
}
