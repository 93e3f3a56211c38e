/*
 * Checked exception that the certificate service's revocation and trust checks declare, carrying a
 * message and optionally a cause.
 */
package it.lanvilia.pa.digitalsignature.ds.certificate;

public class DS_CertificateException extends Exception {

    private static final long serialVersionUID = 1982560907907067589L;

    public DS_CertificateException(final String msg) {
        super(msg);
    }
    /**
     * Keeps the underlying cause attached.
     */
    public DS_CertificateException(final String msg, final Throwable t) {
        super(msg, t);
    }

}
