/*
 * Callback that receives the slot where a token was inserted or removed.
 */
package it.lanvilia.pa.digitalsignature.ds.device;

public interface DS_ISlotListener {
	public void tokenInserted(DS_ISlot slot);
	public void tokenRemoved(DS_ISlot slot);
}
