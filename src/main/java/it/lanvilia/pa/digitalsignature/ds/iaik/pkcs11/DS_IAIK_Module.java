/*
 * Wraps one loaded PKCS#11 library. init loads and initializes it through the IAIK Module class,
 * after which getSlots and getSlotWithToken query its slot list and wrap the results as
 * DS_IAIK_Slot. Failure messages from init are kept, so a later getSlotWithToken on a module whose
 * library never loaded can report them. finalize passes through to the IAIK module.
 */
package it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11;

import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceException;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IModule;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlot;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.IOException;

/**
 * PKCS#11 module backed by the IAIK wrapper.
 */
public class DS_IAIK_Module implements DS_IModule {

	private Module _module = null;
	/**
	 * Message of the last init failure; getSlotWithToken rethrows it when no IAIK module exists.
	 */
	private String _errorMsg = null;

	private String name = null;

	private boolean m_isInitialized;

	protected DS_IAIK_Module() {
	}

	/**
	 * @param library
	 * @throws DS_DeviceException
	 */
	protected void init(String library) throws DS_DeviceException {
		try {
			Utils.logMessage("Module initialization with library = " + library,
					DS_IAIK_Module.class.getName());
			_module = Module.getInstance(library);
			Utils.logMessage("Module instance created!",
					DS_IAIK_Module.class.getName());
			_module.initialize(null);
			Utils.logMessage("Module initialized!",
					DS_IAIK_Module.class.getName());
		} catch (PKCS11Exception ex) {
			// CKR_CRYPTOKI_ALREADY_INITIALIZED means the library was already initialized in this
			// process, so the module is kept usable; any other PKCS#11 error aborts init.
			_errorMsg = ex.getMessage();

			// a library that is already initialized is accepted
			if (ex.getErrorCode() != PKCS11Constants.CKR_CRYPTOKI_ALREADY_INITIALIZED) {
				throw new DS_DeviceException(ex.getMessage(), ex);
			} else {
				Utils.logMessage("PKCS11 already loaded ok",
						DS_IAIK_Module.class.getName());
				m_isInitialized = true;
			}

		} catch (TokenException e) {
			_errorMsg = e.getMessage();
			throw new DS_DeviceException(e.getMessage(), e);
		} catch (IOException e) {
			_errorMsg = e.getMessage();
			throw new DS_DeviceException(e.getMessage(), e);
		}
	}

	protected Module getModule() {
		return _module;
	}

	/**
	 * @return all slots of the module, or an empty array on failure
	 */
	public DS_ISlot[] getSlots() {
		try {
			DS_ISlot[] result = null;

			// false asks for every slot, with or without a token. Any failure, including a null
			// module, yields an empty array instead of an exception.
			Slot[] slots = getModule().getSlotList(false);

			result = new DS_IAIK_Slot[slots.length];
			for (int i = 0; i < slots.length; i++)
				result[i] = new DS_IAIK_Slot(slots[i]);

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return new DS_ISlot[0];
		}
	}

	/**
	 * @return the first slot with a token present, or null
	 * @throws DS_DeviceException
	 */
	public DS_ISlot getSlotWithToken() throws DS_DeviceException {
		DS_ISlot result = null;

		try {
			// A null module means init failed at Module.getInstance; the stored message becomes
			// the exception text.
			if (getModule() == null) {
				Utils.logMessage("Module not initilized!",
						DS_IAIK_Module.class.getName());
				throw new Exception(_errorMsg);
			}

			// true asks the library only for slots with a token. The isTokenPresent check below
			// still confirms it per slot, and the first match wins.
			Slot[] slots = getModule().getSlotList(true);
			if (slots.length > 0) {
				Utils.logMessage("Found at least one slot!",
						DS_IAIK_Module.class.getName());

				// one slot is enough
				for (int i = 0; i < slots.length; i++) {
					if (slots[i].getSlotInfo().isTokenPresent()) {
						result = new DS_IAIK_Slot(slots[i]);
						break;
					}
				}
			}
		} catch (Exception e) {

			// CKR_GENERAL_ERROR is silently ignored, any other error is logged and rethrown
			if (!String.valueOf(e.getMessage()).trim().equals("CKR_GENERAL_ERROR")) {
				Utils.logMessage("Exception: " + e.getMessage(),
						DS_IAIK_Module.class.getName());

				throw new DS_DeviceException(e.getMessage(), e);
			}
		}

		return result;
	}

	public void finalize(Object o) {
		try {
			// Failures while finalizing are printed and not rethrown.
			if (_module != null)
				_module.finalize(o);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// A module named "Card X" renders as a newline, '[', a newline, a tab, "module name : Card
		// X", then ']' and a newline.
		sb.append("\n[\n");
		sb.append("\t").append("module name : ").append(getName());
		sb.append("]\n");

		return sb.toString();
	}

}
