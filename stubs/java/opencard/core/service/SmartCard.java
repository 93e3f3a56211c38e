/*
 * Stand-in for the OpenCard Framework: start and shutdown of the framework, and the card in the
 * reader (the card stand-in folder of CardTerminal).
 */
package opencard.core.service;

import java.util.Enumeration;

import opencard.core.OpenCardException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.opt.iso.fs.FileAccessCardService;

public class SmartCard {

	private static final long WAIT_MILLIS = 10000;

	private final CardTerminal terminal;
	private boolean closed = false;

	private SmartCard(CardTerminal terminal) {
		this.terminal = terminal;
	}

	public static void start() throws OpenCardException, ClassNotFoundException {
		CardTerminalRegistry.start();
	}

	public static void shutdown() throws OpenCardException {
		CardTerminalRegistry.shutdown();
	}

	/**
	 * The first card present, waiting a few seconds for one.
	 */
	public static SmartCard waitForCard(CardRequest request) throws OpenCardException {
		if (CardTerminalRegistry.getRegistry() == null) {
			throw new OpenCardException("OpenCard not started");
		}
		// The request's wait behavior is ignored, so NEWCARD takes a card already present, and the
		// wait gives up after ten seconds.
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		while (true) {
			Enumeration<CardTerminal> terminals = CardTerminalRegistry.getRegistry().getCardTerminals();
			while (terminals.hasMoreElements()) {
				CardTerminal terminal = terminals.nextElement();
				if (terminal.isCardPresent(0)) {
					return new SmartCard(terminal);
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new OpenCardException("No card inserted");
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new OpenCardException("Interrupted while waiting for a card");
			}
		}
	}

	public Object getCardService(Class<?> serviceClass, boolean block) throws OpenCardException, ClassNotFoundException {
		if (closed) {
			throw new OpenCardException("Card closed");
		}
		// Only FileAccessCardService or a supertype of it is served, and block is ignored.
		if (!serviceClass.isAssignableFrom(FileAccessCardService.class)) {
			throw new ClassNotFoundException(serviceClass.getName());
		}
		return new FileAccessCardService(terminal.getCardDir());
	}

	public void close() throws OpenCardException {
		closed = true;
	}
}
