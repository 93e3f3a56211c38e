package it.lanvilia.pa.digitalsignature.civilia.util.signers;

/**
 * Checked exception for signer failures; the two-argument form keeps the underlying cause for the
 * stack trace.
 */
public class CryptoSignerException extends Exception {

    public CryptoSignerException(String s) {
        super(s);
    }

    /**
     * Eccezione per embedding del Exception target in caso di errori
     * nella verifica
     *
     * @param msg del errore che si verifica durante l'esecuzione del metodo verificare il segno
     * @param t:  l'eccezione che l'embeddedingsiamo
     */
    public CryptoSignerException(String msg, Throwable t) {
        super(msg, t);
    }

}
