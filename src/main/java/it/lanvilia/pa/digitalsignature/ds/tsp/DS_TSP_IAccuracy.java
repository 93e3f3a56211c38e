/*
 * Read-only view of a time-stamp accuracy split into seconds, milliseconds and microseconds.
 */
package it.lanvilia.pa.digitalsignature.ds.tsp;

public interface DS_TSP_IAccuracy {
	public int getSeconds();
	public int getMillis();
	public int getMicros();
}
