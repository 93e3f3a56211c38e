/*
 * Builds a fixed-size, screen-centred certificate dialog with a scrolling table above a row of
 * buttons. The type passed at construction decides whether that row holds Sign and Cancel or a
 * single close button. No listeners or table model are attached here; a caller reads the table and
 * buttons through the getters and wires them itself.
 */
package it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog;

import it.lanvilia.pa.digitalsignature.ds.applet.gui.controller.DS_GUI_CertListController;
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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class DS_GUI_CertListDialog extends JDialog
{

    private static final long serialVersionUID = 2236595538198827179L;

    private JTable _certTable = null;
    private JButton _btnCancel = null;
    private JButton _btnSign = null;

    // tipo di dialog: con SELECT_CERTIFICATE vengono mostrati i pulsanti firma e annulla,
    // altrimenti solo il pulsante di chiusura
    private int _type = DS_GUI_CertListController.SHOW_CERTIFICATES;

    /**
     * With type SELECT_CERTIFICATE the dialog shows Sign and Cancel. With any other value it shows only a close
     * button, and _btnSign stays null.
     */
    public DS_GUI_CertListDialog(JFrame parent, int type) {
        super(parent);

        // Must be set before initLayout, which branches on it to choose the buttons.
        _type = type;

        initLayout();
    }

    /********************************************************* Public Methods */

    public JTable getCertTable() {
        // Holds the empty default model that new JTable() creates until the caller sets one.
        return _certTable;
    }

    public JButton getCancelButton() {
        return _btnCancel;
    }

    /**
     * Returns null unless the dialog was built with type SELECT_CERTIFICATE.
     */
    public JButton getSignButton() {
        return _btnSign;
    }


    /*********************************************************** Private Methods */

    private void initLayout() {

        Utils.logMessage("Init layout...", DS_GUI_CertListDialog.class.getName());

        try {

            // Imposta dimensioni finestra
            setSize(750, 350);
            setResizable(false); //   Dimensionamento non consentito!

            // Posiziona la finestra in centro alla scrrena
            Rectangle rect = GraphicsEnvironment.
                    getLocalGraphicsEnvironment().getMaximumWindowBounds();
            // Centres within the usable screen area; for example bounds of 1920x1040 give
            // ((1920-750)/2, (1040-350)/2) = (585, 345).
            setLocation((rect.width - getWidth()) / 2, (rect.height - getHeight()) / 2);

            // Imposta il pannello principale
            GridBagLayout gbl = new GridBagLayout();
            getContentPane().setLayout(gbl);

            // Imposta la struttura del mainPanel
            GridBagConstraints c = new GridBagConstraints();
            c.fill = GridBagConstraints.BOTH;
            // REMAINDER makes the scroll pane span the whole row, so the button panel added next
            // lands on a row below it.
            c.gridwidth = GridBagConstraints.REMAINDER; //end row
            c.insets = new Insets(2, 2, 2, 2);

            // Imposta la tabella
            _certTable = new JTable();
            _certTable.setSize(new Dimension(1000, 250));

            JScrollPane sp = new JScrollPane(_certTable);
            sp.setPreferredSize(new Dimension(700, 250));

            sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

            // GridBagLayout.setConstraints keeps its own copy, so changing c afterwards for the
            // button row leaves the table's constraints intact.
            setUpComponent(sp, null, gbl, c);

            JPanel buttonContainer = new JPanel();
            c.fill = GridBagConstraints.NONE;
            c.gridwidth = 1;
            c.gridheight = 1;
            c.insets = new Insets(10, 2, 2, 2);

            // Only SELECT_CERTIFICATE builds the Sign button; every other type falls to the
            // close-only branch.
            if (_type == DS_GUI_CertListController.SELECT_CERTIFICATE)
            {
                c.anchor = GridBagConstraints.EAST;

                _btnSign = new JButton(DS_ResourceManager.getInstance().
                        getResourceValue(DS_ResourceID.gui_key_sign, null));

                buttonContainer.add(_btnSign);
                _btnCancel = new JButton(DS_ResourceManager.getInstance().
                        getResourceValue(DS_ResourceID.gui_key_cancel, null));
                buttonContainer.add(_btnCancel);
            } else {
                c.anchor = GridBagConstraints.CENTER;
                // The close button is stored in the cancel field, so getCancelButton returns the
                // dismiss button for both types.
                _btnCancel = new JButton("Chiudi", null);
                buttonContainer.add(_btnCancel);
            }

            setUpComponent(buttonContainer, null, gbl, c);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Utils.logMessage("Init DONE!", DS_GUI_CertListDialog.class.getName());
        }
    }

    public int getDialogType() {
        // Returns the value fixed at construction, since _type is assigned nowhere else.
        return _type;
    }

    // Metodo di utilità
    protected final Component setUpComponent(Component c, Font btnFont,
                                             GridBagLayout gbl, GridBagConstraints gbc) {
        // The font is applied only when one is given; callers in this class pass null and keep the
        // look-and-feel default.
        if (btnFont != null) {
            c.setFont(btnFont);
        }
        // Constraints are registered before the add so the layout places the component with them;
        // the same component is returned so callers can cast it.
        gbl.setConstraints(c, gbc);
        getContentPane().add(c);
        return c;
    }

}
