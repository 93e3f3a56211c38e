/*
 * Mutable holder for a slot, a PIN and a module-changed flag. The two-argument constructor rejects
 * null values, while the empty constructor and the setters accept anything, null included.
 */
package it.lanvilia.pa.digitalsignature.ds.applet.gui.util;

import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlot;

/**
 * Contiene lo slot selezionato e il pin inserito nella maschera
 * di default centralizzata.
 */
public class DS_GUI_SelectedSlotAndPin 
{
    private String _pin = null;
    private DS_ISlot _slot = null;
    
    /**
     * Starts false and changes only through setModuleChange.
     */
    private boolean moduleChange = false; // default -> nessun cambiamento modulo
    
    public DS_GUI_SelectedSlotAndPin()
    {
    }
    
    public DS_GUI_SelectedSlotAndPin(DS_ISlot slot, 
            String pin)
    {
        // The PIN is checked first, so when both are null the exception names the PIN.
        if (pin == null)
        {
            throw new IllegalArgumentException("PIN cannot be null!");
        }
        
        if (slot == null)
        {
            throw new IllegalArgumentException("Slot cannot be null!");
        }
        
        _pin = pin;
         _slot = slot;
    }
    
    
    public void setPin(String pin)
    {
        _pin = pin;
    }
    
    public void setSlot(DS_ISlot slot)
    {
        _slot = slot;
    }
    
    public String getPin()
    {
        return _pin;
    }
    
    public DS_ISlot getSlot()
    {
        return _slot;
    }

	public void setModuleChange(boolean moduleChange) {
		this.moduleChange = moduleChange;
	}

	public boolean isModuleChange() {
		return moduleChange;
	}
}
