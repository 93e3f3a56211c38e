/*
 * Upper-case string tokens naming four protocols: HTTP, FILE, TCP and EMAIL. They must be compared
 * by exact, case-sensitive equality.
 */
package it.lanvilia.pa.digitalsignature.ds.tsp;

public interface DS_TSP_IConstant {
	public static final String TSP_PROTOCOL_HTTP = "HTTP";
	public static final String TSP_PROTOCOL_FILE = "FILE";
	public static final String TSP_PROTOCOL_TCP = "TCP";
	public static final String TSP_PROTOCOL_EMAIL = "EMAIL";
}
