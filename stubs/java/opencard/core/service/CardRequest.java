/*
 * Stand-in for the OpenCard Framework: what a waitForCard asks for.
 */
package opencard.core.service;

public class CardRequest {

	public static final int ANYCARD = 1;
	public static final int NEWCARD = 2;

	private final int waitBehavior;
	private final Class<?> cardServiceClass;

	/**
	 * The terminal argument is dropped, while OpenCard limits the wait to that reader.
	 */
	public CardRequest(int waitBehavior, Object terminal, Class<?> cardServiceClass) {
		this.waitBehavior = waitBehavior;
		this.cardServiceClass = cardServiceClass;
	}

	public int getWaitBehavior() {
		return waitBehavior;
	}

	public Class<?> getCardServiceClass() {
		return cardServiceClass;
	}
}
