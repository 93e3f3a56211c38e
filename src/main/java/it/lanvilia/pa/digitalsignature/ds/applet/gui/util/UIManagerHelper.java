package it.lanvilia.pa.digitalsignature.ds.applet.gui.util;

import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Look and feel set up for the applet's and the library's dialogs.
 */
public final class UIManagerHelper {

	private static final String DEFAULT_LOOK_AND_FEEL = "javax.swing.plaf.metal.MetalLookAndFeel";

	private UIManagerHelper() {
	}

	/**
	 * Gives every font of the current look and feel the given size. Throws where the look and feel
	 * keeps its fonts out of the defaults table (no font can be changed).
	 */
	public static void increaseFontSize(int size) {
		UIDefaults defaults = UIManager.getLookAndFeelDefaults();
		List<Object> fontKeys = new ArrayList<Object>();
		for (Object key : new ArrayList<Object>(defaults.keySet())) {
			if (defaults.get(key) instanceof FontUIResource) {
				fontKeys.add(key);
			}
		}
		if (fontKeys.isEmpty()) {
			throw new IllegalStateException("No font to resize in " + UIManager.getLookAndFeel().getName());
		}
		for (Object key : fontKeys) {
			Font font = defaults.getFont(key);
			UIManager.put(key, new FontUIResource(font.deriveFont((float) size)));
		}
	}

	/**
	 * The system look and feel with larger fonts; Metal where the system one can't have them.
	 */
	public static void setLookAndFeel() throws Exception {
		UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		try {
			increaseFontSize(14);
		} catch (Exception e) {
			UIManager.setLookAndFeel(DEFAULT_LOOK_AND_FEEL);
			increaseFontSize(14);
		}
	}
}
