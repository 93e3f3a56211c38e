/*
 * Stand-in for the OpenCard Framework: the readers SmartCard.start found.
 */
package opencard.core.terminal;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import opencard.core.OpenCardException;

public class CardTerminalRegistry {

	private static CardTerminalRegistry registry = null;

	private final Vector<CardTerminal> terminals = new Vector<CardTerminal>();

	private CardTerminalRegistry() {
	}

	public static CardTerminalRegistry getRegistry() {
		return registry;
	}

	/**
	 * Registers the card stand-in folder of opencard.card.dir as the one reader.
	 */
	public static void start() throws OpenCardException {
		// Reads only this property instead of OpenCard's configured terminal factories, and always
		// registers exactly one reader.
		String dir = System.getProperty("opencard.card.dir");
		if (dir == null || !new File(dir).isDirectory()) {
			throw new OpenCardException("No card terminal: opencard.card.dir does not name a folder (" + dir + ")");
		}
		registry = new CardTerminalRegistry();
		registry.terminals.add(new CardTerminal(new File(dir)));
	}

	public static void shutdown() {
		registry = null;
	}

	public Enumeration<CardTerminal> getCardTerminals() {
		return terminals.elements();
	}
}
