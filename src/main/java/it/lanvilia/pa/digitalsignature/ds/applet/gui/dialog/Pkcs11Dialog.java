/*
 * Modal dialog where the user picks a PKCS#11 module list and saves it to the device library
 * properties file. RadioButtonsListener copies the chosen button's action command into
 * selectedModule, which the inner Pkcs11DailogListener reads. OK rewrites the file with that
 * selection and records success in moduleChanged. Cancel or closing the window writes the
 * configured default only when the file does not exist yet. showDialog blocks on the modal window
 * until it is hidden, then reports whether OK wrote the file.
 */
package it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog;

import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;
import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceLibrary;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceID;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceManager;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class Pkcs11Dialog extends JDialog
{
	private static final long serialVersionUID = -5006735688298862825L; // auto-generated
	
	public static final String OK_COMMAND = "ok";
	public static final String CANCEL_COMMAND = "cancel";
    
	/**
	 * Replaced during construction by the radio panel's initial list, so this value remains only
	 * if initLayout fails before that point.
	 */
	private String selectedModule = "Altro";
	/**
	 * Set only by doOK when the file was written; cancel and window close leave it false.
	 */
	private boolean moduleChanged = false;
	
	/**
	 * Costruttore.
	 * Costruisce l'oggetto in memoria, ma e' invisibile finche' non si chiama showDialog().
	 */
    protected Pkcs11Dialog()
    {
        initLayout();
    }
    
    protected final void initLayout()
    {
        try
        {
        	Pkcs11DailogListener listener = new Pkcs11DailogListener();
        	RadioButtonsListener radioButtonsListener = new RadioButtonsListener();
        	
            setTitle("Scelta modulo PKCS#11");
            setSize(250, 250);
            setResizable(false);
            // Maximum window bounds leave out areas such as taskbars, so centring uses the usable
            // desktop: for 1280x800 bounds the 250x250 dialog lands at (515, 275).
            Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            setLocation((rect.width - getWidth())/2, (rect.height - getHeight())/2);

            GridBagLayout gbl = new GridBagLayout();
            getContentPane().setLayout(gbl);
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.gridheight = 1;
            c.gridwidth = GridBagConstraints.REMAINDER;

            // --- riga1
            // lista moduli
            c.gridx = 0;
            c.gridy = 1;
            c.weightx = 1.0;
            // Full weights let the radio list absorb all spare space, since the button row below
            // sets weighty to 0.
            c.weighty = 1.0;
            c.insets = new Insets(2, 2, 2, 2);
            
            JScrollPane scrollPane = new JScrollPane( new it.lanvilia.pa.digitalsignature.civilia.civiliaopen.main.gui.dialog.ModulesRadioButtons( radioButtonsListener ) );
            setUpComponent(scrollPane, null, gbl, c);

            
            // Matches the list the radio panel starts with, so pressing OK without clicking a
            // button still saves a value.
            selectedModule = it.lanvilia.pa.digitalsignature.civilia.civiliaopen.main.gui.dialog.ModulesRadioButtons.FIRST_MODULE_LIST;
            
            // --- riga2
            // --- Buttons
            c.fill = GridBagConstraints.NONE;
            // OK keeps weightx 1.0 from the first row, so it takes the spare width and, anchored
            // EAST, sits next to Cancel.
            c.gridwidth = 2;
            c.gridy = 2;
            c.weighty = 0.0;
            c.anchor = GridBagConstraints.EAST;
            c.insets = new Insets(0, 0, 0, 0);

            // Ok Button
            JButton btnOK = (JButton) setUpComponent(
                    new JButton( 
                    		DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_key_ok, null)
                    		), null, gbl, c);
            
            // Cancel Button
            c.gridx = 2;
            c.weightx = 0.0;
            c.insets = new Insets(5, 3, 5, 10);
            JButton btnCancel = (JButton) setUpComponent(
                    new JButton( 
                    		DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_key_cancel, null)
                    		), null, gbl, c);
            btnCancel.setVerticalAlignment(SwingConstants.BOTTOM);
            
            // event listeners
            btnCancel.setActionCommand(CANCEL_COMMAND);
            btnCancel.addActionListener(listener);
            
            btnOK.setVerticalAlignment(SwingConstants.BOTTOM);
            btnOK.setActionCommand(OK_COMMAND);
            btnOK.addActionListener(listener);
            
            addWindowListener(listener);
            
        }
        catch(Exception e)
        {
            // A failure while building is only printed, leaving a dialog that may lack some
            // components.
            e.printStackTrace();
        }
    }
    
    
    public static boolean showDialog()
    {
    	Pkcs11Dialog dlg = new Pkcs11Dialog();
        
        dlg.setAlwaysOnTop(true);
        // Modality must be set before setVisible so that the next call blocks until the listener
        // hides the dialog.
        dlg.setModal(true);
        dlg.setVisible(true);
        // Read only after the modal call returns, so it reflects OK, Cancel or window close.
        return dlg.isModuleChanged();
    }
    			
	/**
	 * Applies the optional font, registers the constraints and adds the component; GridBagLayout
	 * keeps its own copy of the constraints, so initLayout can keep changing one shared object
	 * between calls.
	 */
	protected final Component setUpComponent(Component c, java.awt.Font btnFont, GridBagLayout gbl, GridBagConstraints gbc)
    {
        if (btnFont != null)
            c.setFont(btnFont);
        
        gbl.setConstraints(c, gbc);
        getContentPane().add(c);
        return c;
    }
    
    
    public class Pkcs11DailogListener extends WindowAdapter implements ActionListener, KeyListener 
    {
    	
    	public void keyPressed(KeyEvent e)
        {
        }
        
        public void keyReleased(KeyEvent e)
        {
            if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
                doOK();
            }
            else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            {
                doCancel();
            }
        }
        
        public void keyTyped(KeyEvent e)
        {
        }
        
        public void actionPerformed(ActionEvent event)
        {
            if (CANCEL_COMMAND.equalsIgnoreCase(event.getActionCommand()))
            {
                doCancel();
            }
            else if (OK_COMMAND.equalsIgnoreCase(event.getActionCommand()))
            {
                doOK();
            }
        }
        
        protected void doOK()
        {
            File props = new File(DS_DeviceLibrary.DEFAULT_LIBRARY_PRPS_FILE);
            // Stays false when writing fails; the write method hides the dialog in either case.
            moduleChanged = writeDefaultPkcs11Module( props, selectedModule );
        }
        
        protected void doCancel()
        {
            File props = new File(DS_DeviceLibrary.DEFAULT_LIBRARY_PRPS_FILE);
            // An existing file is left untouched, so cancelling never overrides an earlier choice;
            // the write result is ignored and moduleChanged stays false.
            if( ! props.exists() ) writeDefaultPkcs11Module( props, null );
            // Needed when the file exists, because then no write runs to hide the dialog.
            setVisible(false);
        }
        
        
        
        /**
         * Replaces the whole file with a single line, key=moduleList, encoded as UTF-8. A null
         * list falls back to the configured default. False when the file could not be written.
         */
        private boolean writeDefaultPkcs11Module(File props, String moduleList)
        {
            FileOutputStream newProps = null;
            try
            {
            	// null -> si usa la lista di default della configurazione
            	if (moduleList == null)
            		moduleList = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_DRIVER_PKCS11_LIST);
            	
            	// Creates the file when missing; if creation fails the catch returns false without
            	// writing.
            	if (! props.exists() && ! props.createNewFile())
                    throw new Exception("Couldn't create drivers file!!");
            
                // Opening the stream truncates the file, so any earlier contents are lost.
                newProps = new FileOutputStream(props);
                
                // No line terminator is written: the file holds only the key, an equals sign and
                // the list.
                newProps.write((DS_ConfigParameter.DS_DRIVER_PKCS11_LIST.getKey() + "=" + moduleList).getBytes("UTF-8"));
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
            finally
            {
                // Hiding here on success and failure alike releases the modal showDialog call on
                // every path.
                setVisible(false);
                if (newProps != null)
                {
                    try
                    {
                        newProps.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        
        public void windowClosing(WindowEvent e)
        {
            doCancel();
            super.windowClosing(e);
        }
    }
    
    public class RadioButtonsListener implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			// The radio buttons' action commands carry the module list value that OK will save.
			selectedModule = event.getActionCommand();
		}
	 }

	private boolean isModuleChanged() {
		return moduleChanged;
	}
}
