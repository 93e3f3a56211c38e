package it.lanvilia.pa.kernel.ds.smartcard;

import java.io.FileNotFoundException;

import opencard.core.OpenCardException;
import opencard.core.service.CardRequest;
import opencard.core.service.SmartCard;
import opencard.opt.iso.fs.CardFile;
import opencard.opt.iso.fs.FileAccessCardService;

public class ReadFile2 {

	public static void main(String[] args) throws ClassNotFoundException {
		System.out.println("reading smartcard file...");
		try {
			// Start smartcard services
			SmartCard.start();

			// Wait for a card...
			CardRequest cr = new CardRequest(CardRequest.NEWCARD, null, FileAccessCardService.class);
			SmartCard sc = SmartCard.waitForCard(cr);

			// ...and try to access the file
			FileAccessCardService facs = (FileAccessCardService) sc.getCardService(FileAccessCardService.class, true);

			// Get the reference to the file.
			 CardFile root = new CardFile(facs);
			CardFile file = new CardFile(root, ":c009");

			// And now read and display its content.
			byte[] data = facs.read(file.getPath(), 0, file.getLength());
			sc.close();

			// This decodes with the platform charset. trim then drops leading and trailing spaces
			// and control characters, NULs included.
			String entry = new String(data);
			entry = entry.trim();
			System.out.println(entry);
		} catch (OpenCardException e) {
			e.printStackTrace(System.err);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			// Don't forget to shutdown the smart card system.
			try {
				SmartCard.shutdown();
			} catch (OpenCardException e) {
				e.printStackTrace(System.err);
			}
		}

		// Close the JVM
		System.exit(0);
	}
}
