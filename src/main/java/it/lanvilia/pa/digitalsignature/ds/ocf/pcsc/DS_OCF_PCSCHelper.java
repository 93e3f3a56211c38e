/*
 * Lists the smart cards present in the PC/SC readers and matches each one by its ATR against a
 * properties table to find the PKCS#11 library to use. findCards starts OpenCard, walks every
 * terminal and slot, and shuts OpenCard down in all cases. Only cards whose ATR is in the table
 * are returned.
 */
package it.lanvilia.pa.digitalsignature.ds.ocf.pcsc;

import it.lanvilia.pa.digitalsignature.ds.ocf.util.DS_OCF_CardInfo;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * Finds the cards in the PC/SC readers through OpenCard and, by their ATR, the PKCS#11 library of
 * each (table cards.properties beside this class: ATR = library | description | manufacturer).
 */
public class DS_OCF_PCSCHelper {

	private static final String CARDS_TABLE = "cards.properties";

	/**
	 * Only gates the log lines written during findCards.
	 */
	private boolean debug = false;

	public DS_OCF_PCSCHelper(boolean loadLibrary) {
		if (loadLibrary) {
			System.loadLibrary("OCFPCSC1");
		}
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * @return the info of each present card whose ATR is in the table
	 */
	public List<DS_OCF_CardInfo> findCards() throws Exception {
		Properties table = new Properties();
		InputStream in = DS_OCF_PCSCHelper.class.getResourceAsStream(CARDS_TABLE);
		try {
			table.load(in);
		} finally {
			in.close();
		}

		List<DS_OCF_CardInfo> cards = new ArrayList<DS_OCF_CardInfo>();
		SmartCard.start();
		try {
			Enumeration<CardTerminal> terminals = CardTerminalRegistry.getRegistry().getCardTerminals();
			while (terminals.hasMoreElements()) {
				CardTerminal terminal = terminals.nextElement();
				for (int slot = 0; slot < terminal.getSlots(); slot++) {
					if (!terminal.isCardPresent(slot)) {
						continue;
					}
					// The table key is the ATR in uppercase hex with no separators: for example,
					// bytes 3B 8F give the key 3B8F.
					String atr = toHex(terminal.getCardID(slot).getATR());
					String entry = table.getProperty(atr);
					log("Card in [" + terminal.getName() + "] slot " + slot + " ATR [" + atr + "] "
							+ (entry == null ? "unknown" : entry));
					if (entry != null) {
						// The pipe is escaped because split takes a regex. Missing description or
						// manufacturer fields become empty strings.
						String[] fields = entry.split("\\|");
						DS_OCF_CardInfo card = new DS_OCF_CardInfo();
						card.addProperty(DS_OCF_CardInfo.ATR_CODE_PROPERTY, atr);
						card.addProperty(DS_OCF_CardInfo.PKCS11_LIB_NAME_PROPERTY, fields[0].trim());
						card.addProperty(DS_OCF_CardInfo.MODULE_DESCRIPTION_PROPERTY, fields.length > 1 ? fields[1].trim() : "");
						card.addProperty(DS_OCF_CardInfo.MODULE_MANUFACTURER_PROPERTY, fields.length > 2 ? fields[2].trim() : "");
						cards.add(card);
					}
				}
			}
		} finally {
			// Runs even when a terminal throws, so OpenCard is not left started.
			SmartCard.shutdown();
		}
		return cards;
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking keeps each byte in the range 0 to 255, so -1 prints as FF.
			hex.append(String.format("%02X", b & 0xff));
		}
		return hex.toString();
	}

	private void log(String message) {
		if (debug) {
			Utils.logMessage(message, DS_OCF_PCSCHelper.class.getName());
		}
	}
}
