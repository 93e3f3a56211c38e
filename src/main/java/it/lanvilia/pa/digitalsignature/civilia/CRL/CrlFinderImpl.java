package it.lanvilia.pa.digitalsignature.civilia.CRL;

import it.lanvilia.pa.digitalsignature.civilia.verify.db.CrlFinder;
import it.lanvilia.pa.digitalsignature.ds.CRL.ICrlFinder;

public class CrlFinderImpl implements ICrlFinder {

    /**
     * @see it.lanvilia.pa.digitalsignature.ds.CRL.ICrlFinder#isUriExist(java.lang.String)
	 */
    public boolean isUriExist(String strURIPunti) throws Throwable {
        return CrlFinder.isUriExist(strURIPunti);
    }

    /**
     * @see it.lanvilia.pa.digitalsignature.ds.CRL.ICrlFinder#isRevokedCertificate(int,
     *      java.lang.String)
	 */
    public boolean isRevokedCertificate(int PARAM_I_IdCa, String PARAM_S_NumeroSeriale) throws Throwable {
        // The serial number arrives as a decimal string and is compared whole, as CaCrlUpdater
        // stored it.
        return CrlFinder.isRevokedCertificate(PARAM_I_IdCa, new java.math.BigInteger(PARAM_S_NumeroSeriale));
    }

}
