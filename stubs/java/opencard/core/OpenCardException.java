/*
 * Stand-in for the OpenCard Framework (not served by any registry), written from this project's
 * calls. The card is a device: the stand-in reads a card stand-in folder (see SmartCard).
 */
package opencard.core;

public class OpenCardException extends Exception {

	private static final long serialVersionUID = 1L;

	public OpenCardException(String message) {
		super(message);
	}
}
