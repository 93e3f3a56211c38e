/*
 * Creates an OpenDS_Manager twice in a row on the relative folder civiliaTestOpen, with logs in
 * its logs subfolder. Each time it shows the token serial number in a dialog and then releases the
 * manager. Any throwable becomes an error dialog, and the finally block then exits.
 */
package it.lanvilia.pa.kernel.ds.test;

import it.lanvilia.pa.digitalsignature.civilia.civiliaopen.OpenDS_Manager;

import javax.swing.JOptionPane;

public class TestSerialNumber {

	/**
	 * Stringa contenente l'eventuale messaggio di errore
	 */
	private static String errorMsg = "";

	public static void main(String[] args) {
		try {

			// Relative folders; the log directory sits under the install path.
			String installpath = "civiliaTestOpen";
			OpenDS_Manager ds = new OpenDS_Manager(installpath + java.io.File.separator + "logs",installpath);
			// If no serial number is returned, toString throws NullPointerException, which the
			// Throwable catch shows as the error dialog.
			String numeroSerie = ds.getTokenSerialNumber().toString();
			JOptionPane.showMessageDialog(null, numeroSerie, "Numero di serie", JOptionPane.INFORMATION_MESSAGE);
			// The manager is released before the second one is built on the same folders.
			ds.release();

			ds = new OpenDS_Manager(installpath + java.io.File.separator + "logs",installpath);
			numeroSerie = ds.getTokenSerialNumber().toString();
			JOptionPane.showMessageDialog(null, numeroSerie, "Numero di serie", JOptionPane.INFORMATION_MESSAGE);
			ds.release();
			
        } catch (Throwable e) {
			errorMsg = "Runtime error : " + e.getMessage();
			JOptionPane.showMessageDialog(null, errorMsg, "Errore", JOptionPane.ERROR_MESSAGE);
			return;

		} finally {
			// Runs on both paths, including after the catch's return, so the process ends with
			// status 0.
			System.exit(0);
		}
	}

}
