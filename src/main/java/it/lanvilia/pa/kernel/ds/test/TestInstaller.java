/*
 * Runs the installer's check and then its file installation. Any throwable is printed, shown in an
 * error dialog, and ends the run.
 */
package it.lanvilia.pa.kernel.ds.test;

import it.lanvilia.pa.digitalsignature.ds.applet.util.Installer;

import javax.swing.JOptionPane;

public class TestInstaller {

	/**
	 * Stringa contenente l'eventuale messaggio di errore
	 */
	private static String errorMsg = "";

	
	public static void main(String[] args) {
		try {

			
			Installer.checkInstallation(); 
			
			Installer.installRequiredFiles();
			
        } catch (Throwable e) {
        	e.printStackTrace();
			errorMsg = "Runtime error : " + e.getMessage();
			JOptionPane.showMessageDialog(null, errorMsg, "Errore", JOptionPane.ERROR_MESSAGE);
			return;

		} finally {
			// Also runs after the catch's return, so the process exits with status 0 even after a
			// failure.
			System.exit(0);
		}
	}
	
}
