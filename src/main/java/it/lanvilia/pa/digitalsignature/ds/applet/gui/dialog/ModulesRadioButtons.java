/*
 * Builds a panel of radio buttons, one per certificate-authority label, each carrying that label's
 * PKCS#11 driver list as its action command. Labels come from the comma-separated CA property of
 * pkcs11Drivers.properties, and each label is then used as a key to look up its list. If reading
 * fails, or any label lacks a non-blank list, the built-in parallel arrays are used instead. The
 * first button starts selected, its list is published in FIRST_MODULE_LIST, and the given listener
 * is attached to every button.
 */
package it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog;

import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ModulesRadioButtons extends JPanel {

    private static final long serialVersionUID = 5932820884730872069L;
    /**
     * Names both the resource bundle and the classpath file pkcs11Drivers.properties.
     */
    static String PKCS_PROP_FILE_NAME = "pkcs11Drivers";
    static String[] DEFAULT_CA_LABELS = {"InfoCamere",
            "Postecom",
            "SISS",
            "CRS",
            "Altro"};

    /**
     * Parallel to DEFAULT_CA_LABELS: entry i is the driver list for label i.
     */
    static String[] DEFAULT_DLL_LIST = {"IPMpkiLC.dll | SI_PKCS11.dll | CardOS_PKCS11.dll | SADAPTOR.DLL | cvP11_M4.dll | incryptoki2.dll | cmp11.dll",
            "IPMpkiLC.dll | SI_PKCS11.dll | CardOS_PKCS11.dll | SADAPTOR.DLL | cvP11_M4.dll | incryptoki2.dll | cmp11.dll",
            "sissP11.dll",
            "cnsPKCS11.dll",
            "IPMpkiLC.dll | SI_PKCS11.dll | CardOS_PKCS11.dll | SADAPTOR.DLL | cvP11_M4.dll | incryptoki2.dll | cmp11.dll"
    };
    /**
     * Static and shared; getCA replaces it on each construction before the lookups read it.
     */
    static Properties defaultProps = new Properties();

    /**
     * Holds dllList[0] from the most recent construction and is null before any panel is built.
     */
    public static String FIRST_MODULE_LIST = null;

    public ModulesRadioButtons(ActionListener listener) {
        super(new BorderLayout());

        String[] dllList;

        String[] caLabels = getCA();


        if (caLabels != null) {
            dllList = new String[caLabels.length];
            for (int i = 0; i < caLabels.length; i++) {
                dllList[i] = getPkcs11DriversList(caLabels[i]);
                // One missing or blank entry discards everything read from the file, so labels and
                // lists never come from mixed sources.
                if ((dllList[i] == null) || (dllList[i].trim().equals(""))) {
                    Utils.logMessage("Pkcs11 Drivers list for ca " + caLabels[i] + " not found, taking default list...", ModulesRadioButtons.class.getName());
                    caLabels = DEFAULT_CA_LABELS;
                    dllList = DEFAULT_DLL_LIST;
                    break;
                }
            }
        } else //caLabels == null
        {
            Utils.logMessage("CA labels and  Pkcs11 Drivers list not found : " + PKCS_PROP_FILE_NAME + " taking default list...", ModulesRadioButtons.class.getName());
            caLabels = DEFAULT_CA_LABELS;
            dllList = DEFAULT_DLL_LIST;
        }
        // The first entry feeds both the published default and the preselected button below.
        FIRST_MODULE_LIST = dllList[0];
        //Create the radio buttons.
        ButtonGroup group = new ButtonGroup();
        JPanel radioPanel = new JPanel(new GridLayout(0, 1));

        JRadioButton caButton = new JRadioButton(caLabels[0]);
        // The listener can read the chosen driver list from the event's action command.
        caButton.setActionCommand(dllList[0]);
        caButton.setSelected(true);
        caButton.setBackground(Color.white);
        group.add(caButton);
        caButton.addActionListener(listener);
        radioPanel.add(caButton);

        for (int i = 1; i < caLabels.length; i++) {
            caButton = new JRadioButton(caLabels[i]);
            caButton.setActionCommand(dllList[i]);
            caButton.setBackground(Color.white);
            group.add(caButton);
            caButton.addActionListener(listener);
            radioPanel.add(caButton);
        }

        radioPanel.setBackground(Color.white);
        this.setBackground(Color.white);

        add(radioPanel, BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    }

    private String[] getCA() {
        try {
            convertResourceBundleToProperties();
            // Replaces the properties just filled from the bundle, so only entries from the
            // classpath file are read afterwards.
            defaultProps = loadPropertiesFromClasspath();
            // Labels are not trimmed, so a key must match the text between commas exactly; a
            // missing CA property makes split throw, and the catch then returns null.
            return defaultProps.getProperty("CA").split(",");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    private String getPkcs11DriversList(String key) {
        try {
            // Returns null when the key is absent, which the constructor treats like a blank list.
            return defaultProps.getProperty(key);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void convertResourceBundleToProperties() {
        //Met the properties from resource bundle (if present) in properties
        ResourceBundle configuration = ResourceBundle.getBundle(PKCS_PROP_FILE_NAME);
        Enumeration<String> keys = configuration.getKeys();

        while (keys.hasMoreElements()) {
            String key = keys.nextElement();
            defaultProps.put(key, configuration.getString(key));
        }
    }

    private static Properties loadPropertiesFromClasspath() throws IOException {

        Properties oProperties = new Properties();
        try {
            // Looked up through the system class loader; a null stream means the file is absent
            // and becomes an IOException.
            InputStream inputStream = ClassLoader.getSystemClassLoader().getResourceAsStream(PKCS_PROP_FILE_NAME + ".properties");
            if (inputStream == null)
                throw new IOException("Error while loading properties file " + PKCS_PROP_FILE_NAME + ".properties" + " from classpath");
            oProperties.load(inputStream);
            inputStream.close();
            return oProperties;
        } catch (IOException oParseException) {
            // Any IOException, including the one above, is rethrown with a shorter message and
            // without the original cause.
            throw new IOException("Error while loading properties file " + PKCS_PROP_FILE_NAME + ".properties");
        }
    }

}
