/*
 * Returns Utils.getCurrentTime, the local time formatted as dd/MM/yyyy HH:mm:ss.SSS.
 */
package it.lanvilia.pa.digitalsignature.civilia.util;

import it.lanvilia.pa.digitalsignature.ds.util.Utils;

public final class DateUtil {

	private DateUtil() {
	}

	public static String getCurrentTime() {
		return Utils.getCurrentTime();
	}
}
