/*
 * Delegates to Utils.copyOf, which is Arrays.copyOf: it pads with nulls or truncates to newLength.
 */
package it.lanvilia.pa.digitalsignature.civilia.util;

import it.lanvilia.pa.digitalsignature.ds.util.Utils;

public final class ArraysUtils {

	private ArraysUtils() {
	}

	public static <T> T[] copyOf(T[] original, int newLength) {
		return Utils.copyOf(original, newLength);
	}
}
