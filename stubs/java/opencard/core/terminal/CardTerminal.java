/*
 * Stand-in for the OpenCard Framework: the one reader, whose card is the card stand-in folder named
 * by the system property opencard.card.dir (the card's files by id, and its ATR in hex in "atr").
 */
package opencard.core.terminal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import opencard.core.OpenCardException;

public class CardTerminal {

	private final File cardDir;

	CardTerminal(File cardDir) {
		this.cardDir = cardDir;
	}

	public String getName() {
		return "Card stand-in " + cardDir;
	}

	public int getSlots() {
		return 1;
	}

	public boolean isCardPresent(int slot) {
		return new File(cardDir, "atr").isFile();
	}

	public File getCardDir() {
		return cardDir;
	}

	public CardID getCardID(int slot) throws OpenCardException {
		if (!isCardPresent(slot)) {
			throw new OpenCardException("No card in " + getName());
		}
		try {
			String hex = new String(Files.readAllBytes(new File(cardDir, "atr").toPath()), "US-ASCII").trim();
			byte[] atr = new byte[hex.length() / 2];
			for (int i = 0; i < atr.length; i++) {
				atr[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			}
			return new CardID(atr);
		} catch (IOException e) {
			throw new OpenCardException(e.getMessage());
		}
	}
}
