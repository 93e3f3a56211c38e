/*
 * Shows a modal dialog in which the user picks a smart-card slot by token serial number and types
 * a PIN. One dialog is kept in the static currentDialog: the first showDialog builds it, later
 * calls refresh it with new slots, and releaseDialog disposes it. Because the dialog is modal,
 * showDialog blocks until a listener hides it, then returns a selection with PIN and slot, a
 * selection flagged for a module change, or null for cancel or close.
 */
package it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog;

import it.lanvilia.pa.digitalsignature.civilia.util.ArraysUtils;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.images.Icons;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.util.DS_GUI_SelectedSlotAndPin;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlot;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceID;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceManager;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.awt.Component;
import java.awt.Dimension;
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

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

public class DS_GUI_InputPinAndSlotDialog extends JDialog {

    private static final long serialVersionUID = -5006735688298862825L;

    public static final String OK_COMMAND = "ok";
    public static final String CANCEL_COMMAND = "cancel";
    public static final String CHANGE_PKCS_MODULE_COMMAND = "ChangeModule";

    /**
     * Replaced by refresh and set to null by cancel, window close or removeDialog; showDialog
     * returns whatever this holds once the dialog is hidden.
     */
    private DS_GUI_SelectedSlotAndPin _userSelection = new DS_GUI_SelectedSlotAndPin();
    /**
     * Parallel to the combo box: item i is the serial number of _slots[i], so the selected index
     * picks the slot.
     */
    private DS_ISlot[] _slots = null;

    private JComboBox comboSlotList = null;
    private JButton btnCancel = null;
    private JButton btnChangeModule = null;
    private JButton btnOK = null;
    private JPasswordField pwdF = null;

    private JLabel tokenLabel = null;

    /**
     * Shared by every static entry point; null means the next showDialog must build a new dialog.
     */
    static DS_GUI_InputPinAndSlotDialog currentDialog = null;
    /**
     * Set by showDialog just before construction because initLayout copies it into the token
     * label; a refreshed dialog keeps the text it was built with.
     */
    static String label = null;

    protected DS_GUI_InputPinAndSlotDialog(DS_ISlot[] slots) {
        super();

        setSlots(slots);

        initLayout();
    }

    public DS_GUI_SelectedSlotAndPin getSelectedSlotAndPin() {
        return _userSelection;
    }

    protected final void initLayout() {
        try {
            // listener for keys, buttons and window events
            final InputPinAndDailogListener listener = new InputPinAndDailogListener();

            // Imposta il titolo della finestra di dialogo
            setTitle("Inserimento PIN");

            // Imposta dimensioni finestra
            setSize(300, 205);
            setResizable(false); //   Dimensionamento non consentito!

            // Posiziona la finestra in centro alla scrrena
            Rectangle rect = GraphicsEnvironment.
                    getLocalGraphicsEnvironment().getMaximumWindowBounds();
            setLocation((rect.width - getWidth()) / 2, (rect.height - getHeight()) / 2);

            // Imposta il pannello principale
            GridBagLayout gbl = new GridBagLayout();
            getContentPane().setLayout(gbl);

            // Imposta la struttura del mainPanel
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            c.gridheight = 1;
            c.gridwidth = GridBagConstraints.REMAINDER; //end row
            c.insets = new Insets(0, 0, 0, 0);

            tokenLabel = (JLabel) setUpComponent(new JLabel(), null, gbl, c);
            tokenLabel.setText(label);

            comboSlotList = (JComboBox) setUpComponent(new JComboBox(), null, gbl, c);
            for (int i = 0; i < _slots.length; i++) {
                comboSlotList.addItem(_slots[i].getToken().getTokenInfo().getSerialNumber());
            }
            // With a single slot there is nothing to choose, so the list is shown but locked.
            if (_slots.length == 1) {
                comboSlotList.setEnabled(false);
            }

            JLabel pinLabel = (JLabel) setUpComponent(new JLabel(), null, gbl, c);
            pinLabel.setText(DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_label_pin, null));

            pwdF = (JPasswordField) setUpComponent(new JPasswordField(), null, gbl, c);
            pwdF.requestFocus();
            // Enter and Escape are handled only while the PIN field has keyboard focus, since only
            // it gets the key listener.
            pwdF.addKeyListener(listener);

            JLabel emptyspace = (JLabel) setUpComponent(new JLabel(), null, gbl, c);
            emptyspace.setText("     ");


            JPanel buttonContainer = new JPanel();
            btnOK = new JButton(DS_ResourceManager.getInstance().
                    getResourceValue(DS_ResourceID.gui_key_ok, null));
            buttonContainer.add(btnOK);

            btnCancel = new JButton(DS_ResourceManager.getInstance().
                    getResourceValue(DS_ResourceID.gui_key_cancel, null));
            buttonContainer.add(btnCancel);

            btnChangeModule = new JButton(Icons.configIcon);
            btnChangeModule.setToolTipText("Cambia modulo PKCS#11 ...");
            buttonContainer.add(btnChangeModule);
            //Allineo il bottone
            btnChangeModule.setVerticalAlignment(SwingConstants.CENTER);
            btnChangeModule.setActionCommand(CHANGE_PKCS_MODULE_COMMAND);
            btnChangeModule.addActionListener(listener);
            // Width 26 fits the icon, while the height copies the cancel button's so the three
            // buttons stay level.
            btnChangeModule.setPreferredSize(new Dimension(26, btnCancel.getPreferredSize().height));

            btnCancel.setVerticalAlignment(SwingConstants.CENTER);
            btnCancel.setActionCommand(CANCEL_COMMAND);
            btnCancel.addActionListener(listener);

            btnOK.setVerticalAlignment(SwingConstants.CENTER);
            btnOK.setActionCommand(OK_COMMAND);
            btnOK.addActionListener(listener);

            c.fill = GridBagConstraints.BOTH;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.insets = new Insets(2, 2, 2, 2);
            c.anchor = GridBagConstraints.EAST;
            // Added with a one-cell width after the full-width rows, so the button panel sits on
            // the last row.
            setUpComponent(buttonContainer, null, gbl, c);

            addWindowListener(listener);

        } catch (Exception e) {
            // Failures while building are printed and swallowed, so the constructor still returns
            // a dialog, with any unassigned components left null.
            e.printStackTrace();
        }
    }

    private void setSlots(DS_ISlot[] slots) {
        // The exception is thrown before anything is stored; during refresh it is caught there, so
        // the old slots, combo items and selection stay as they were.
        if (slots == null)
            throw new IllegalArgumentException("Slots parameter cannto be null!");

        if (slots != null) {
            _slots = ArraysUtils.copyOf(slots, slots.length);
        }
    }

    private void refresh(DS_ISlot[] slots) {
        try {
            setSlots(slots);

            // Items are rebuilt in slot order so the combo index keeps matching _slots.
            comboSlotList.removeAllItems();
            for (int i = 0; i < _slots.length; i++) {
                comboSlotList.addItem(_slots[i].getToken().getTokenInfo().getSerialNumber());
            }
            // disabled for a single token, enabled again for several
            comboSlotList.setEnabled(_slots.length != 1);

            // Replaces the previous showing's selection, including a null left by a cancel, so
            // doOK and doModuleChange have an object to fill.
            _userSelection = new DS_GUI_SelectedSlotAndPin();

            pwdF.setText(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DS_GUI_SelectedSlotAndPin showDialog(DS_ISlot[] slots) {

        Utils.logMessage("DS_GUI_SelectedSlotAndPin ", DS_GUI_InputPinAndSlotDialog.class.getName());

        System.out.println("test: currentDialog:" + currentDialog);

        // The label text is resolved only on the first build; refresh reuses the existing dialog
        // and its components.
        if (currentDialog == null) {
            label = DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_label_available_smartcards, null);
            currentDialog = new DS_GUI_InputPinAndSlotDialog(slots);
        } else {
            currentDialog.refresh(slots);
        }

        Utils.logMessage("before " + "\t" + "currentDialog.setAlwaysOnTop(true)", DS_GUI_InputPinAndSlotDialog.class.getName());
        currentDialog.setAlwaysOnTop(true);
        // Modal, so setVisible(true) below blocks this thread until a listener or removeDialog
        // hides the dialog.
        currentDialog.setModal(true);

        currentDialog.pack();

        Utils.logMessage("before " + "\t" + "currentDialog.setVisible(true", DS_GUI_InputPinAndSlotDialog.class.getName());
        currentDialog.setVisible(true);


        System.out.println("test: before currentDialog.getSelectedSlotAndPin()");
        // Read after the dialog is hidden: null after cancel, close or removeDialog, otherwise the
        // object filled by doOK or flagged by doModuleChange.
        return currentDialog.getSelectedSlotAndPin();

    }

    public static void releaseDialog() {
        System.out.println("releaseDialog ");
        if (currentDialog != null) {
            // Clearing the field after dispose makes the next showDialog build a new dialog and
            // read the label again.
            currentDialog.dispose();
        }
        currentDialog = null;
    }

    public static void removeCurrentDialog() {
        // Expects a dialog created by showDialog and not yet released, since currentDialog is used
        // without a null check.
        currentDialog.removeDialog();
    }

    private void removeDialog() {
        // Nulling the selection before hiding makes a blocked showDialog return null, the same
        // result as cancel.
        _userSelection = null;
        setVisible(false);
    }

    // Metodo di utilità
    protected final Component setUpComponent(Component c, Font btnFont,
                                             GridBagLayout gbl, GridBagConstraints gbc) {
        if (btnFont != null) {
            c.setFont(btnFont);
        }
        gbl.setConstraints(c, gbc);
        getContentPane().add(c);
        return c;
    }

    /** Key Listener and Action Listener */

    public class InputPinAndDailogListener extends WindowAdapter implements ActionListener, KeyListener {

        public void keyPressed(KeyEvent e) {
        }

        public void keyReleased(KeyEvent e) {
            // Acts on key release rather than press; Enter submits and Escape cancels exactly as
            // the buttons do.
            if ((e.getKeyCode() == KeyEvent.VK_ENTER)) {
                doOK();
            } else if ((e.getKeyCode() == KeyEvent.VK_ESCAPE)) {
                doCancel();
            }
        }

        public void keyTyped(KeyEvent e) {
        }


        public void actionPerformed(ActionEvent event) {
            // Commands are compared, ignoring case, with the constants set on the three buttons; a
            // module change is recorded only when Pkcs11Dialog.showDialog returns true, otherwise
            // this dialog stays open.
            if (CANCEL_COMMAND.equalsIgnoreCase(event.getActionCommand()))
                doCancel();
            else if (OK_COMMAND.equalsIgnoreCase(event.getActionCommand()))
                doOK();
            else if (CHANGE_PKCS_MODULE_COMMAND.equalsIgnoreCase(event.getActionCommand()))
                if (Pkcs11Dialog.showDialog())
                    doModuleChange();

        }

        protected void doOK() {

            // An empty PIN keeps the dialog open and shows a message; a non-empty one is stored as
            // a String together with the slot at the combo's selected index, and hiding the dialog
            // then releases showDialog.
            if ((pwdF.getPassword() != null) && (pwdF.getPassword().length != 0)) {
                _userSelection.setPin(String.valueOf(pwdF.getPassword()));
                _userSelection.setSlot(_slots[comboSlotList.getSelectedIndex()]);
                DS_GUI_InputPinAndSlotDialog.this.setVisible(false);
            } else {
                JOptionPane.showMessageDialog(
                        DS_GUI_InputPinAndSlotDialog.this
                        , DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_msg_pinnotinserted, null)
                );
            }
        }

        protected void doCancel() {
            _userSelection = null;
            DS_GUI_InputPinAndSlotDialog.this.setVisible(false);
        }

        protected void doModuleChange() {
            // Sets the flag on the current selection and hides the dialog, so the caller receives
            // a selection carrying the flag rather than a PIN.
            _userSelection.setModuleChange(true);
            DS_GUI_InputPinAndSlotDialog.this.setVisible(false);
        }

        @Override
        public void windowClosing(WindowEvent e) {
            // Cancel runs first so the selection is already null before the window goes away.
            doCancel();
            super.windowClosing(e);
        }

    }

}
