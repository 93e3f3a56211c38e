/*
 * Stand-in for the OpenCard Framework: a card's identity, its answer to reset.
 */
package opencard.core.terminal;

public class CardID {

	private final byte[] atr;

	public CardID(byte[] atr) {
		this.atr = atr;
	}

	public byte[] getATR() {
		return atr;
	}
}
