/*
 * Provides JDBC connections to an HSQLDB file database under the configured install and working
 * paths. A single instance, built in the static initializer, keeps one read-only connection open
 * for lookups. getReadWriteConnection closes that connection before it opens a new writable one,
 * and getReadOnlyConnection reopens it on demand afterwards. Callers own and close the write
 * connections they receive, while the read-only connection is shared.
 */
package it.lanvilia.pa.digitalsignature.civilia.verify.db;

import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DbConnection {

    private static final String jdbcDrive = "org.hsqldb.jdbcDriver";

    /**
     * ifexists=true stops HSQLDB from creating a new database when the files are missing, and
     * shutdown=true shuts the database down when its last connection closes.
     */
    private static String dbReadWriteUrl = "jdbc:hsqldb:file:" + DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_CLIENT_INST_PATH)
            + File.separator + DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TAL_WORKIGN_PATH) + File.separator
            + "data" + File.separator + "caCrlDb" + ";ifexists=true;shutdown=true";

    /**
     * Same database file as the read-write URL, opened with readonly=true so these lookups cannot
     * change it.
     */
    private static String dbReadOnlyUrl = "jdbc:hsqldb:file:" + DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_CLIENT_INST_PATH)
            + File.separator + DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TAL_WORKIGN_PATH) + File.separator
            + "data" + File.separator + "caCrlDb" + ";ifexists=true;shutdown=true;readonly=true";

    /**
     * Stays null if the static initializer fails. getInstance then retries and still returns null
     * if the retry also fails.
     */
    private static DbConnection instance = null;

    static {

        try {
            instance = new DbConnection();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Connection readOnlyConnection = null;


    private DbConnection() throws SQLException, ClassNotFoundException {

        // Loads the HSQLDB driver class so that DriverManager can find it.
        Class.forName(jdbcDrive);
        readOnlyConnection = DriverManager.getConnection(dbReadOnlyUrl, "SA", "");
    }

    public static DbConnection getInstance() {

        if (instance == null) {
            try {
                instance = new DbConnection();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    public Connection getReadWriteConnection() throws SQLException {

        closeReadOnlyConnection();
        return DriverManager.getConnection(dbReadWriteUrl, "SA", "");
    }


    public Connection getReadOnlyConnection() throws SQLException {
        if (readOnlyConnection.isClosed() || readOnlyConnection == null)
            readOnlyConnection = DriverManager.getConnection(dbReadOnlyUrl, "SA", "");
        return readOnlyConnection;
    }

    public void closeReadOnlyConnection() throws SQLException {
        readOnlyConnection.close();
    }
}
