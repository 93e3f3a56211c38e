/*
 * Answers trusted-authority existence queries by passing the common name to CaFinder.isCaExist and
 * returning its int unchanged.
 */
package it.lanvilia.pa.digitalsignature.civilia.ta;

import it.lanvilia.pa.digitalsignature.civilia.verify.db.CaFinder;
import it.lanvilia.pa.digitalsignature.ds.ta.ITaFinder;

public class TaFinderImpl implements ITaFinder {

    /**
     * @see it.lanvilia.pa.digitalsignature.ds.ta.ITaFinder#isTaExist(java.lang.String)
     */
    public int isTaExist(String oCn) throws Throwable {
        return CaFinder.isCaExist(oCn);
    }

}
