/*
 * Command-line entry point that, given at least two arguments, builds an OpenDS_Manager from them,
 * calls updateCaCrlDb and then release, and reports problems through Swing error dialogs. A static
 * block first switches to the system look and feel. If that fails, a flag records it and a dialog
 * is shown, and main then shows no second dialog about missing arguments.
 */
package it.lanvilia.pa.digitalsignature.civilia.civiliaopen;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class CrlUpdater {

    private static boolean INIT_FAILED = false;
    private static String errorMsg = "";

    static {
        try {
            // Use the system Look And Feel
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            INIT_FAILED = true;
            JOptionPane.showMessageDialog(null, "Initialization failed : " + e.getMessage(), "Errore",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public static void main(String[] args) {
        OpenDS_Manager ds = null;
        try {
            // Only the first two arguments are used and any extra ones are ignored.
            if(args.length > 1) {
                ds = new OpenDS_Manager(args[0], args[1]);
                ds.updateCaCrlDb();
                ds.release();
            } else if(!INIT_FAILED) {
                errorMsg = "No Argument found, Specify at least the path for log file and for cnipa files.";
                JOptionPane.showMessageDialog(null, errorMsg, "Errore", JOptionPane.ERROR_MESSAGE);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (ds != null) {
                ds.release();
            }
            errorMsg = "Runtime error : " + e.getMessage();
            JOptionPane.showMessageDialog(null, errorMsg, "Errore", JOptionPane.ERROR_MESSAGE);
        }
    }

}
