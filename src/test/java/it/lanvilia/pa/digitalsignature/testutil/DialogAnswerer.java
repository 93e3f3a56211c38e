/*
 * Runs a daemon thread, started by its constructor, that every 300 ms scans all showing JDialogs
 * and answers each one on the Swing event thread. For each dialog it fills password fields with
 * the PIN and records the title plus label, table and text contents as one " | "-joined line. It
 * then clicks the button whose text equals the given label or, when there is none, disposes the
 * dialog. Tests read the recorded lines through seen() and end polling with finish().
 */
package it.lanvilia.pa.digitalsignature.testutil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Answers the program's dialogs as a user would: types the PIN into a PIN dialog and presses the
 * button with the given label; every dialog's texts are recorded.
 */
public class DialogAnswerer extends Thread {

	private final String pin;
	private final String button;
	private final List<String> seen = new ArrayList<String>();
	/**
	 * Volatile so the poller sees finish() called from the test thread; the interrupt in finish()
	 * also cuts the 300 ms sleep short.
	 */
	private volatile boolean stop = false;

	public DialogAnswerer(String pin, String button) {
		this.pin = pin;
		this.button = button;
		setDaemon(true);
		// Daemon, so the JVM can exit while the thread still polls.
		start();
	}

	public static DialogAnswerer pinAndOk(String pin) {
		return new DialogAnswerer(pin, "OK");
	}

	@Override
	public void run() {
		while (!stop) {
			for (final Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					try {
						// invokeAndWait runs answer on the event thread and blocks until it
						// returns, so only one dialog is answered at a time. Any failure there
						// ends the polling thread with an IllegalStateException.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								answer((JDialog) window);
							}
						});
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
			}
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private void answer(JDialog dialog) {
		// The dialog may have closed between the scan on the poller thread and this call on the
		// event thread.
		if (!dialog.isShowing()) {
			return;
		}
		// A null title is recorded as "null"; a typical line reads "Title | label text | cell
		// value".
		StringBuilder texts = new StringBuilder(String.valueOf(dialog.getTitle()));
		List<Component> components = new ArrayList<Component>();
		collect(dialog.getContentPane(), components);
		AbstractButton target = null;
		for (Component component : components) {
			// With a null PIN, a password field falls through to the JTextComponent branch, and
			// its current text is recorded instead of being set.
			if (component instanceof JPasswordField && pin != null) {
				((JPasswordField) component).setText(pin);
			} else if (component instanceof JLabel) {
				texts.append(" | ").append(((JLabel) component).getText());
			} else if (component instanceof JTable) {
				JTable table = (JTable) component;
				for (int row = 0; row < table.getRowCount(); row++) {
					for (int column = 0; column < table.getColumnCount(); column++) {
						texts.append(" | ").append(table.getValueAt(row, column));
					}
				}
			} else if (component instanceof JTextComponent) {
				texts.append(" | ").append(((JTextComponent) component).getText());
			}
			// This check is separate from the chain above. When several buttons carry the label,
			// the last one in container order is clicked.
			if (component instanceof AbstractButton && button.equals(((AbstractButton) component).getText())) {
				target = (AbstractButton) component;
			}
		}
		synchronized (seen) {
			seen.add(texts.toString());
		}
		if (target != null) {
			target.doClick();
		} else {
			// With no button of that label, the dialog is disposed, so it doesn't stay open for
			// the next scan.
			dialog.dispose();
		}
	}

	/**
	 * Depth-first with parents before their children; this order decides which matching button
	 * counts as last.
	 */
	private static void collect(Container container, List<Component> components) {
		for (Component component : container.getComponents()) {
			components.add(component);
			if (component instanceof Container) {
				collect((Container) component, components);
			}
		}
	}

	public List<String> seen() {
		synchronized (seen) {
			// Returns a copy taken under the lock, so callers can iterate while the poller keeps
			// adding.
			return new ArrayList<String>(seen);
		}
	}

	public void finish() {
		stop = true;
		interrupt();
	}
}
