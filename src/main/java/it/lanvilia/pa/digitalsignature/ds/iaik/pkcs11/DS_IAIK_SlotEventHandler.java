/*
 * Runs as a separate thread that blocks on the PKCS#11 module for slot events and notifies the
 * registered listeners when a token is inserted or removed. Listener registration and dispatch
 * share one monitor, so the listener list is not changed while a notification is being sent.
 * stopEventHandling sets a volatile flag, finalizes the module and interrupts the thread; the loop
 * checks the flag only between events.
 */
package it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11;

import iaik.pkcs.pkcs11.Slot;

import it.lanvilia.pa.digitalsignature.ds.device.DS_IModule;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlotEventHandler;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlotListener;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.util.ArrayList;

/**
 * This class is responsible for handling slot event.
 * It is started as separate thread and send signal when
 * something occurs.
 */
public class DS_IAIK_SlotEventHandler extends Thread implements DS_ISlotEventHandler
{
    // The list of all slot listener
    private ArrayList<DS_ISlotListener> _listeners = new ArrayList<DS_ISlotListener>();
    private DS_IAIK_Module _module = null;
    /**
     * Volatile so the value set by stopEventHandling on another thread is seen by the run loop.
     */
    private volatile boolean _stopThread = false;


    public DS_IAIK_SlotEventHandler(DS_IModule module)
    {
        if(module == null)
            throw new IllegalArgumentException("Module object cannot be null!");
        // Only DS_IAIK_Module instances are accepted; any other DS_IModule fails on this cast.
        _module = (DS_IAIK_Module)module;
        _module.getSlots();
    }

    public DS_IModule getModule()
    {
        return _module;
    }

    public synchronized void addListener(DS_ISlotListener listener)
    {
        Utils.logMessage("Added listener!", DS_IAIK_SlotEventHandler.class.getName());
        _listeners.add(listener);
    }

    public synchronized void removeListener(DS_ISlotListener listener)
    {
        Utils.logMessage("Removed listener!", DS_IAIK_SlotEventHandler.class.getName());
        _listeners.remove(listener);
    }

    /**
     * Check events and signal if something occurs
     */
    @Override
    public void run()
    {
        Utils.logMessage("Thread started!", DS_IAIK_SlotEventHandler.class.getName());
        Slot slot = null;
        try
        {
            boolean done = false;

            // The loop ends when the stop flag is set after an event returns or when any exception
            // escapes, which is only logged.
            while(!done && !_stopThread)
            {
                /* waits for slot event like token insertion or slot token removal... */
                slot = _module.getModule().waitForSlotEvent(false, null);

                if(slot.getSlotInfo().isTokenPresent())
                {
                    sendTokenInserted(slot);
                }
                else
                {
                    sendTokenRemoved();
                }
            }
        }
        catch(Exception ex)
        {
            Utils.logMessage("Thread started with eception!" + ex.getMessage(), DS_IAIK_SlotEventHandler.class.getName());
        }
    }

    /**
     * Sends to all listeners the tokenRemoved message.
     */
    private synchronized void sendTokenRemoved()
    {
        Utils.logMessage("Event: token removed!", DS_IAIK_SlotEventHandler.class.getName());
        DS_ISlotListener listener = null;
        for(int i = 0; i < _listeners.size(); i++)
        {
            listener = _listeners.get(i);
            listener.tokenRemoved(null);
        }
    }

    /**
     * Sends to all listeners the tokenInserted message.
     * @param slot
     */
    private synchronized void sendTokenInserted(Slot slot)
    {
        Utils.logMessage("Event: token inserted!", DS_IAIK_SlotEventHandler.class.getName());
        DS_ISlotListener listener = null;
        for(int i = 0; i < _listeners.size(); i++)
        {
            listener = _listeners.get(i);
            listener.tokenInserted(new DS_IAIK_Slot(slot));
        }
    }

    /**
     * The flag is set first so that, once the blocking wait returns or is interrupted, the loop
     * does not continue.
     */
    public void stopEventHandling()
    {
        _stopThread = true;
        _module.finalize(null);
        interrupt();
    }
}
