/*
 * Rebuilds the CA and revocation tables of the local database in one run. updateCaCrlsDb opens a
 * read-write connection with auto-commit off, wipes all three tables and inserts one CALIST row
 * per map key. It then commits, so that lookups on the separate read-only connection can see those
 * CAs. addStoredCertificate next loads each certificate file from the working directory, finds the
 * issuer's CA ID, fetches its CRLs and inserts URIs and revoked serials, committing after each
 * certificate. The ID counters and the three prepared statements are instance fields shared by
 * these methods.
 */
package it.lanvilia.pa.digitalsignature.civilia.verify.db;

import it.lanvilia.pa.digitalsignature.ds.CRL.CrlAndUri;
import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.auth.x500.DS_X500Principal;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificateService;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;

public class CaCrlUpdater {

    /**
     * Shared by all instances; gives the CRLs, paired with their URIs, for each stored
     * certificate.
     */
    private static final DS_ICertificateService certService = DS_ObjectFactory.getInstance().getCertificateService();

    private static final String INSERT_CA = "INSERT INTO CALIST (ID,CN) VALUES(?,?)";
    private static final String INSERT_URI = "INSERT INTO URILIST (ID,URI) VALUES(?,?)";
    private static final String INSERT_CRL = "INSERT INTO CRLLIST (ID,SERIAL,CAID,URIID) VALUES(?,?,?,?)";

    private static final String DELETE_CA = "DELETE FROM CALIST";
    private static final String DELETE_URI = "DELETE FROM URILIST";
    private static final String DELETE_CRL = "DELETE FROM CRLLIST";


    /**
     * Prepared in createStatment and cleared in updateCaCrlsDb's finally block; the add methods
     * need them set first.
     */
    private PreparedStatement caStatment = null;
    private PreparedStatement uriStatment = null;
    private PreparedStatement crlStatment = null;

    /**
     * Next IDs to assign, starting at 1 for a new instance. idCa is also overwritten with a
     * looked-up CA ID before each certificate's CRLs are added.
     */
    private int idCa = 1;
    private int idCrl = 1;
    private int idUri = 1;

    public void updateCaCrlsDb(Map<String, X509Certificate> caMap) throws Exception {
        Connection conn = null;
        try {
            conn = DbConnection.getInstance().getReadWriteConnection();
            conn.setAutoCommit(false);
            // Runs in the same transaction as the inserts that follow, so other connections see
            // none of it until the first commit.
            deleteALL(conn);
            createStatment(conn);

            for (Map.Entry<String, X509Certificate> e : caMap.entrySet()) {
                // The map key becomes the CN column; the certificate values are not read here.
                addCA(caStatment, idCa, e.getKey());

                idCa++;
            }

            conn.commit();
            // Must follow the commit above, because its CA lookup runs on the read-only connection
            // and sees only committed rows.
            addStoredCertificate(conn);
            conn.commit();
        } catch (Throwable e) {
            e.printStackTrace();
            throw new Exception(e);
        } finally {
            try {
                if (conn != null) {
                    // Closing the connection also releases its statements, and the fields are
                    // nulled so the next run prepares fresh ones.
                    conn.close();
                    caStatment = null;
                    uriStatment = null;
                    crlStatment = null;
                }
            } catch (Exception e) {
            }
        }
    }

    private void addCRLs(Connection conn, CrlAndUri[] crlUris) throws Exception {
        Set<? extends X509CRLEntry> revokedList = null;

        // Null entries are skipped, and so is any CRL without revoked certificates. Such a CRL
        // gets no URILIST row and uses up no URI ID.
        for (CrlAndUri crlUri : crlUris) {
            if (crlUri != null) {
                revokedList = crlUri.getCrl().getRevokedCertificates();
                if (revokedList != null) {
                    // Example: with idUri at 4, this CRL's URI becomes row 4, each new serial from
                    // it is stored with URIID 4, and the next CRL gets 5.
                    addURI(uriStatment, idUri, crlUri.getUri());

                    for (X509CRLEntry revoked : revokedList) {
                        // Checked on the same connection, so rows inserted earlier in this
                        // transaction count as duplicates. The whole serial is stored.
                        if (!CrlFinder.isRevokedCertificateExist(conn, idCa, revoked.getSerialNumber())) {
                            addCRL(crlStatment, idCrl, revoked.getSerialNumber(), idCa, idUri);
                            idCrl++;
                        }
                    }

                    idUri++;
                }
            }
        }
    }

    private void addCA(PreparedStatement addCA, int idCa, String desc) throws SQLException {
        addCA.setInt(1, idCa);
        addCA.setString(2, desc);
        addCA.execute();
    }

    private void addURI(PreparedStatement addURI, int idUri, String uri) throws SQLException {
        addURI.setInt(1, idUri);
        addURI.setString(2, uri);
        addURI.execute();
    }

    private void addCRL(PreparedStatement addCRL, int idCrl, BigInteger serial, int idCa, int idUri) throws SQLException {
        addCRL.setInt(1, idCrl);
        // JDBC has no BigInteger setter, so the serial goes through BigDecimal, which holds a
        // value of any size without loss.
        addCRL.setBigDecimal(2, new BigDecimal(serial));
        addCRL.setInt(3, idCa);
        addCRL.setInt(4, idUri);
        addCRL.execute();
    }

    private void deleteALL(Connection conn) throws Exception {
        Statement stat = null;
        try {
            stat = conn.createStatement();
            // CRLLIST rows refer to CA and URI IDs, so they are removed before the URI and CA
            // rows.
            stat.execute(DELETE_CRL);
            stat.execute(DELETE_URI);
            stat.execute(DELETE_CA);
        } finally {
            try {
                if (stat != null) {
                    stat.close();
                }
            } catch (Exception e) {
            }
        }


    }

    private void createStatment(Connection conn) throws Exception {
        caStatment = conn.prepareStatement(INSERT_CA);
        uriStatment = conn.prepareStatement(INSERT_URI);
        crlStatment = conn.prepareStatement(INSERT_CRL);
    }

    private void addStoredCertificate(Connection conn) throws Throwable {

        String dir = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_CLIENT_INST_PATH)
                + File.separator
                + DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TAL_WORKIGN_PATH)
                + File.separator
                + "certificates";

        // Created if it is absent, so a fresh install lists no files and adds no CRLs.
        if (!new File(dir).exists()) {
            new File(dir).mkdirs();
        }

        CertificateFactory cf = CertificateFactory.getInstance("X509");

        File[] certList = new File(dir).listFiles();

        FileInputStream certFileInputStream = null;
        String cn = null;
        X509Certificate x509Cert = null;
        CrlAndUri[] crlUris = null;
        for (File certFile : certList) {
            certFileInputStream = new FileInputStream(certFile);
            try {
                x509Cert = (X509Certificate) cf.generateCertificate(certFileInputStream);
            } finally {
                certFileInputStream.close();
            }
            // The issuer's CN, not the subject's, is matched against CALIST, which ties the
            // certificate to the CA that issued it.
            cn = DS_X500Principal.getInstance(x509Cert.getIssuerX500Principal()).getCommonName();
            idCa = CaFinder.isCaExist(cn);
            // isCaExist returns 0 for an unknown CN, so certificates whose issuer is not in the
            // map are skipped.
            if (idCa > 0) {
                crlUris = certService.getCRLs(x509Cert);
                addCRLs(conn, crlUris);
                // The next certificate's URI lookup runs on the shared read-only connection, which
                // would wait forever on this transaction's uncommitted URILIST rows.
                conn.commit();
            }

        }
    }
}
