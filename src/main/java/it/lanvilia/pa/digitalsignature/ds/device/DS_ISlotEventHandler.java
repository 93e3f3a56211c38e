/*
 * Runnable that holds slot listeners and can be told to stop its event handling.
 */
package it.lanvilia.pa.digitalsignature.ds.device;

public interface DS_ISlotEventHandler extends Runnable {

	public void addListener(DS_ISlotListener listener);
	public void removeListener(DS_ISlotListener listener);
	
	public void stopEventHandling();
}
