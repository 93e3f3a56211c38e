/*
 * Signals time-stamp failures as a TSPException subtype built from a message.
 */
package it.lanvilia.pa.digitalsignature.civilia.util;

import org.bouncycastle.tsp.TSPException;

public class TimeStampException extends TSPException {

    public TimeStampException(String msg) {
        super(msg);
    }

}
