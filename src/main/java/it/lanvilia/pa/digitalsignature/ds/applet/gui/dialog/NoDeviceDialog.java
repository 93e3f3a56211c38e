/*
 * Asks the user to insert a cryptographic device, in a modal option dialog with the buttons Ok,
 * Annulla and a configuration icon.
 */
package it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog;

import it.lanvilia.pa.digitalsignature.ds.applet.gui.images.Icons;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceID;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceManager;

import javax.swing.JOptionPane;

public class NoDeviceDialog extends JOptionPane
{
	private static final long serialVersionUID = -5294688032009306615L;
	private static Object[] options = new Object[3];
	
	static
	{
		options[0] = "Ok";
		options[1] = "Annulla";
		options[2] = Icons.configIcon;
	}
	
	public static int showDialog()
	{
		// Because a custom options array is passed, the buttons come from it: the result is the
		// clicked index 0, 1 or 2, or CLOSED_OPTION (-1) when the window is closed.
		return showOptionDialog(
				null,
				DS_ResourceManager.getInstance().
				getResourceValue(
						DS_ResourceID.message_ask_insert_cryptodevice,null)
				,DS_ResourceManager.getInstance().
				getResourceValue(
						DS_ResourceID.gui_window_title_insertcryptodevice,null),
				YES_NO_CANCEL_OPTION,
				QUESTION_MESSAGE,
				null,
				options,
				options[0]
				);
	}
	
}
