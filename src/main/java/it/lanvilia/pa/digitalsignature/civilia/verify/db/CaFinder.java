/*
 * Looks up a CA's ID by common name in CALIST and returns 0 when none matches. One overload uses
 * the shared read-only connection and sees only committed rows; the other uses the caller's
 * connection and so also sees that connection's uncommitted inserts.
 */
package it.lanvilia.pa.digitalsignature.civilia.verify.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CaFinder {


    private static final String SELECT_CA = "SELECT ID FROM CALIST WHERE CN = ?";

    public static int isCaExist(String cn) throws Throwable {
        DbConnection conn = null;
        PreparedStatement caStatment = null;
        try {
            conn = DbConnection.getInstance();
            caStatment = conn.getReadOnlyConnection().prepareStatement(SELECT_CA);
            caStatment.setString(1, cn);
            ResultSet res = caStatment.executeQuery();
            // If several rows share a CN, the first one returned is used. Closing the statement in
            // finally also closes this result set.
            return res.next() ? res.getInt("ID") : 0;
        } finally {
            try {
                if (caStatment != null) {
                    caStatment.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public static int isCaExist(Connection conn, String cn) throws Exception {
        PreparedStatement caStatment = null;
        try {
            caStatment = conn.prepareStatement(SELECT_CA);
            caStatment.setString(1, cn);
            ResultSet res = caStatment.executeQuery();
            return res.next() ? res.getInt("ID") : 0;
        } finally {
            try {
                if (caStatment != null) {
                    caStatment.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
