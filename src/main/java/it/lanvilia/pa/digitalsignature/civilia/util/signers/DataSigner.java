/*
 * Holds a list of Class objects, which the plain getter and setter store and return by reference.
 */
package it.lanvilia.pa.digitalsignature.civilia.util.signers;

import java.util.List;

public class DataSigner {
    private List<Class> signersManager;

    public List<Class> getSignersManager() {
        return signersManager;
    }

    public void setSignersManager(List<Class> signersManager) {
        this.signersManager = signersManager;
    }
}
