/*
 * Holds a time-stamp accuracy as seconds, milliseconds and microseconds, set only by the
 * constructor and read through the accuracy interface.
 */
package it.lanvilia.pa.digitalsignature.ds.tsp;

public class DS_TSP_Accuracy implements DS_TSP_IAccuracy {

	private int _seconds = 0;
	private int _millis = 0;
	private int _micros = 0;

	public DS_TSP_Accuracy(int seconds, int millis, int micros) {
		// Any negative part fails with no message, while zero is accepted, so 0, 0, 0 is a valid
		// accuracy.
		if (seconds < 0 || millis < 0 || micros < 0)
			throw new IllegalArgumentException();
		_seconds = seconds;
		_millis = millis;
		_micros = micros;
	}

	public int getMicros() {
		return _micros;
	}

	public int getMillis() {
		return _millis;
	}

	public int getSeconds() {
		return _seconds;
	}

}
