/*
 * Answers existence questions against URILIST and CRLLIST. Each query comes in two forms. One runs
 * on the shared read-only connection from DbConnection, which sees only committed data. The other
 * runs on a connection the caller supplies, which also sees that connection's pending inserts, as
 * CaCrlUpdater relies on while it fills the tables. Every method prepares a statement per call and
 * closes it before returning.
 */
package it.lanvilia.pa.digitalsignature.civilia.verify.db;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CrlFinder {


    /**
     * Matches the URI text exactly.
     */
    private static final String SELECT_URI = "SELECT ID FROM URILIST WHERE URI = ?";
    /**
     * A certificate counts as revoked only when both its issuing CA's ID and its serial match a
     * row.
     */
    private static final String SELECT_CRL = "SELECT ID FROM CRLLIST WHERE CAID = ? AND SERIAL = ?";

    public static boolean isUriExist(String uri) throws Exception {
        DbConnection conn = null;
        PreparedStatement uriStatment = null;
        try {
            conn = DbConnection.getInstance();
            uriStatment = conn.getReadOnlyConnection().prepareStatement(SELECT_URI);
            uriStatment.setString(1, uri);
            ResultSet res = uriStatment.executeQuery();
            // True when at least one row matches; the ID itself is not read.
            return res.next();
        } finally {
            try {
                if (uriStatment != null) {
                    uriStatment.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static boolean isUriExist(Connection conn, String uri) throws Exception {
        PreparedStatement uriStatment = null;
        try {
            uriStatment = conn.prepareStatement(SELECT_URI);
            uriStatment.setString(1, uri);
            ResultSet res = uriStatment.executeQuery();
            return res.next();
        } finally {
            try {
                if (uriStatment != null) {
                    uriStatment.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The whole serial is compared, as CaCrlUpdater stored it.
     */
    public static boolean isRevokedCertificate(int caId, BigInteger serial) throws Exception {
        DbConnection conn = null;
        PreparedStatement crlStatment = null;
        try {
            conn = DbConnection.getInstance();
            // DbConnection reopens the read-only connection here if a read-write session has
            // closed it.
            crlStatment = conn.getReadOnlyConnection().prepareStatement(SELECT_CRL);
            crlStatment.setInt(1, caId);
            // Example: serial 255 becomes BigDecimal 255 and matches the value CaCrlUpdater stored
            // for that serial.
            crlStatment.setBigDecimal(2, new BigDecimal(serial));
            ResultSet res = crlStatment.executeQuery();
            return res.next();
        } finally {
            try {
                if (crlStatment != null) {
                    crlStatment.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static boolean isRevokedCertificateExist(Connection conn, int caId, BigInteger serial) throws Exception {
        PreparedStatement crlStatment = null;
        try {

            crlStatment = conn.prepareStatement(SELECT_CRL);
            crlStatment.setInt(1, caId);
            crlStatment.setBigDecimal(2, new BigDecimal(serial));
            ResultSet res = crlStatment.executeQuery();
            return res.next();
        } finally {
            try {
                if (crlStatment != null) {
                    crlStatment.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
