/*
 * Builds a white panel of radio buttons, one per certification authority, where each button's
 * action command is that authority's library list string; the default lists separate names with "
 * | ". The constructor asks getCA for the labels in pkcs11Drivers.properties, reading the
 * classpath first and then the client installation path. It looks up each label's list with
 * getPkcs11DriversList and falls back to the built-in label and list arrays together when anything
 * is missing. The first button is preselected, and its list is also stored in the static
 * FIRST_MODULE_LIST, which each new instance overwrites.
 */
package it.lanvilia.pa.digitalsignature.civilia.civiliaopen.main.gui.dialog;

import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ModulesRadioButtons extends JPanel {

    private static final long serialVersionUID = 5932820884730872069L;

    static String PKCS_PROP_FILE_NAME = "pkcs11Drivers.properties";
    /**
     * DEFAULT_CA_LABELS and DEFAULT_DLL_LIST are index-aligned with five entries each. The
     * constructor pairs label i with list i, so both arrays must keep the same length and order.
     */
    static String[] DEFAULT_CA_LABELS = { "InfoCamere", "Postecom", "SISS", "CRS", "Altro" };
    static String[] DEFAULT_DLL_LIST = {
            "IPMpkiLC.dll | SI_PKCS11.dll | CardOS_PKCS11.dll | SADAPTOR.DLL | cvP11_M4.dll | incryptoki2.dll | cmp11.dll",
            "IPMpkiLC.dll | SI_PKCS11.dll | CardOS_PKCS11.dll | SADAPTOR.DLL | cvP11_M4.dll | incryptoki2.dll | cmp11.dll",
            "sissP11.dll", "cnsPKCS11.dll",
            "IPMpkiLC.dll | SI_PKCS11.dll | CardOS_PKCS11.dll | SADAPTOR.DLL | cvP11_M4.dll | incryptoki2.dll | cmp11.dll" };
    /**
     * Shared by all instances: getCA fills it and getPkcs11DriversList reads from it, so getCA
     * must run first.
     */
    static Properties defaultProps = new Properties();
    public static String FIRST_MODULE_LIST = null;

    public ModulesRadioButtons(ActionListener listener) {
        super(new BorderLayout());

        // Prendo la lista delle CA utilizzabili con le dll pkcs 11
        // e per ognuna recupero il relativo modulo
        String[] caLabelsStr = getCA();

        // Starts as the default lists so that, when getCA returns null, the labels and lists both
        // come from the aligned defaults.
        String[] dllList = DEFAULT_DLL_LIST;
        if (caLabelsStr != null) {
            dllList = new String[caLabelsStr.length];
            for (int i = 0; i < caLabelsStr.length; i++) {
                dllList[i] = getPkcs11DriversList(caLabelsStr[i]);
                // One missing or blank entry discards every value read from the file. For example,
                // CA=A,B with only A defined yields the five default buttons, not a single button
                // for A.
                if (dllList[i] == null || dllList[i].trim().equals("")) {
                    // fallback scrivo la lista di default
                    Utils.logMessage("Pkcs11 Drivers list for ca " + caLabelsStr[i]
                            + " not found, taking default list...", ModulesRadioButtons.class.getName());
                    caLabelsStr = DEFAULT_CA_LABELS;
                    dllList = DEFAULT_DLL_LIST;
                    break;
                }
            }
        } else {
            // fallback scrivo la lista di default
            Utils.logMessage("CA labels and "
                    + " Pkcs11 Drivers list not found : " + PKCS_PROP_FILE_NAME + " taking default list...",
                    ModulesRadioButtons.class.getName());
            caLabelsStr = DEFAULT_CA_LABELS;
        }

        // metto il primo ca modulo come preselezionato
        FIRST_MODULE_LIST = dllList[0];

        ButtonGroup group = new ButtonGroup();
        JRadioButton caButton;

        JPanel radioPanel = new JPanel(new GridLayout(0, 1));

        // The first button is built outside the loop because it alone starts selected. It relies
        // on at least one label, and split always returns at least one element.
        caButton = new JRadioButton(caLabelsStr[0]);
        caButton.setActionCommand(dllList[0]);
        caButton.setSelected(true);
        caButton.setBackground(Color.white);
        group.add(caButton);
        caButton.addActionListener(listener);
        radioPanel.add(caButton);

        for (int i = 1; i < caLabelsStr.length; i++) {
            caButton = new JRadioButton(caLabelsStr[i]);
            caButton.setActionCommand(dllList[i]);
            caButton.setBackground(Color.white);
            group.add(caButton);
            caButton.addActionListener(listener);
            radioPanel.add(caButton);
        }

        radioPanel.setBackground(Color.white);
        this.setBackground(Color.white);
        this.add(radioPanel, BorderLayout.CENTER);
        this.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    }

    /**
     * Returns the comma-split CA property, or null when it cannot be read from either place. Any
     * exception in the classpath attempt, including the NullPointerException from a missing CA
     * key, triggers the second attempt from DS_CLIENT_INST_PATH. split does not trim, so labels
     * keep any spaces around the commas, both as button text and as property keys.
     */
    private String[] getCA() {
        String[] caLabelsStr;
        try {
            defaultProps = loadPropertiesFromClasspath();
            if (defaultProps == null) {
                Utils.logMessage("WARNING: file " + " : " + PKCS_PROP_FILE_NAME + " non trovato nel classpath",
                        ModulesRadioButtons.class.getName());
            } else {
                Utils.logMessage("found CA: " + defaultProps.toString(), ModulesRadioButtons.class.getName());
            }
            caLabelsStr = defaultProps.getProperty("CA").split(",");
        } catch (Exception ecp) {
            Utils.logMessage("WARNING: Impossibile caricare : " + PKCS_PROP_FILE_NAME + " dal classpath, lo carica da "
                    + DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_CLIENT_INST_PATH),
                    ModulesRadioButtons.class.getName());
            try {
                File pkcsPropFilePath = new File(DS_ConfigData.getInstance().getValue(
                        DS_ConfigParameter.DS_CLIENT_INST_PATH)
                        + File.separatorChar + PKCS_PROP_FILE_NAME);
                Utils.logMessage("Looking for  : " + pkcsPropFilePath.getAbsolutePath(),
                        ModulesRadioButtons.class.getName());
                // The stream is closed in finally even when load fails, and any failure in this
                // block makes getCA return null.
                FileInputStream in = new FileInputStream(pkcsPropFilePath);
                try {
                    // If the classpath load threw, defaultProps still holds its earlier contents,
                    // so keys from this file are added on top of them.
                    defaultProps.load(in);
                } finally {
                    in.close();
                }
                caLabelsStr = defaultProps.getProperty("CA").split(",");
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return caLabelsStr;
    }

    /**
     * Returns the raw library list for a label, or null when the label has no entry.
     */
    private String getPkcs11DriversList(String key) {
        try {
            return defaultProps.getProperty(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Never returns null. A missing resource or a read error surfaces as an IOException whose
     * message names only the file, and getCA treats that as the cue to try the installation path.
     */
    private static Properties loadPropertiesFromClasspath() throws IOException {
        Properties oProperties = new Properties();
        try {
            // The resource is looked up through the system class loader, only on the application
            // classpath.
            InputStream inputStream = ClassLoader.getSystemClassLoader().getResourceAsStream(PKCS_PROP_FILE_NAME);
            if (inputStream == null) {
                throw new IOException("Error while loading properties file " + PKCS_PROP_FILE_NAME + " from classpath");
            }
            try {
                oProperties.load(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            throw new IOException("Error while loading properties file " + PKCS_PROP_FILE_NAME + " ");
        }
        return oProperties;
    }

}
