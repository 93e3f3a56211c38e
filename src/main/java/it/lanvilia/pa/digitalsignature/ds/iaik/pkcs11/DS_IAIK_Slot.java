/*
 * Adapts an IAIK PKCS#11 slot to the DS_ISlot interface, giving access to the token in the slot,
 * whether a token is present, and a readable summary of the slot info. Failures from the library
 * are printed; getToken rethrows them as DS_DeviceException, while the query methods fall back to
 * false, null or the exception message.
 */
package it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11;

import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.SlotInfo;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;

import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceException;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlot;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IToken;
import it.lanvilia.pa.digitalsignature.ds.error.DS_ErrorCode;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

public class DS_IAIK_Slot implements DS_ISlot 
{
    private Slot _slot = null;

    /**
     * The constructor logs the slot summary; toString is final, so this call cannot be redirected
     * by a subclass before it is fully built.
     */
    protected DS_IAIK_Slot(Slot slot)
    {
        super();
        if(slot == null)
            throw new IllegalArgumentException("Slot object cannot be null!");
        _slot = slot;
        logMessage(toString());
    }

    protected Slot getSlot()
    {
        return _slot;
    }

    /**
     * A missing token raises a DS_DeviceException with ERR_NOTOKEN inside the try, which the catch
     * below also wraps, so callers receive a DS_DeviceException in every failure case.
     */
    public DS_IToken getToken() throws DS_DeviceException 
    {
        try
        {
            Token t = getSlot().getToken();
            if(t == null)
                throw new DS_DeviceException(DS_ErrorCode.ERR_NOTOKEN, null);
            return new DS_IAIK_Token(t);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw new DS_DeviceException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns false both when no token is present and when the slot info cannot be read.
     */
    public boolean isTokenPresent() 
    {
        try
        {
            return getSlot().getSlotInfo().isTokenPresent();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    @Override
    public final String toString()
    {
        StringBuffer sb = new StringBuffer();
        try
        {
            SlotInfo si = getSlot().getSlotInfo();
            
            sb.append("Device Info").append("\n");
            sb.append("\tFirmware Verion:\t\t").append(si.getFirmwareVersion()).append("\n");
            sb.append("\tHardware Verion:\t\t").append(si.getHardwareVersion()).append("\n");
            sb.append("\tManufaturer ID:\t\t").append(si.getManufacturerID()).append("\n");
            sb.append("\tDescription:\t\t\t").append(si.getSlotDescription()).append("\n");

            return sb.toString();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();

            return ex.getMessage();
        }
    }

    protected final void logMessage(String msg)
    {
        System.out.println(Utils.getCurrentTime() + " [MESSAGE] " + msg);
    }

    /**
     * Returns only the manufacturer ID from the slot info, or null on a TokenException.
     */
    public String getSlotInfo() {
        try {
            SlotInfo si = getSlot().getSlotInfo();
            return si.getManufacturerID();
            
            } catch (TokenException ex) { ex.printStackTrace(); return null;}
        
    }



}
