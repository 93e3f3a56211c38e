/*
 * Implements DS_ITAService for a trusted list delivered as a signed zip archive of certificate
 * files. downloadTaList has DS_TADownloader save the signed envelope under the configured name
 * plus ".p7m". It then extracts the envelope's content through the CMS signature service into a
 * file with the plain configured name. Finally it opens that file as a zip and loads each
 * certificate entry into a map keyed by subject common name. The open ZipFile is kept in a field
 * so the finally block can close it whichever step fails.
 */
package it.lanvilia.pa.digitalsignature.ds.ta;

import it.lanvilia.pa.digitalsignature.civilia.util.DateUtil;
import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.auth.x500.DS_IX500Principal;
import it.lanvilia.pa.digitalsignature.ds.auth.x500.DS_X500Principal;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;
import it.lanvilia.pa.digitalsignature.ds.service.DS_ISignatureService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This class is responsible to download, extract and load into memory the Trusted List
 */
public class DS_TAServiceZip implements DS_ITAService {

    /**
     * Holds the archive opened by the latest downloadTaList call; the method body and its finally
     * block share it.
     */
    private ZipFile zf = null;

    public DS_TAServiceZip() throws Exception {
    }

    /**
     * return Map of the TA common names and their X509Certificate
     *
     * @return Map of the TA common names and their X509Certificate
     * @throws Exception
     */
    public final Map<String, X509Certificate> downloadTaList() throws Exception {

        InputStream theIS = null;
        FileOutputStream os = null;
        try {
            Map<String, X509Certificate> certificateMap = new HashMap<String, X509Certificate>();
            String civiliaPath = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_CLIENT_INST_PATH);
            String talPath = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TAL_WORKIGN_PATH);
            createFolder(civiliaPath + File.separator + talPath);
            String talFile = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TAL_WORKIGN_FILE);
            String pathFile = civiliaPath + File.separator + talPath + File.separator + talFile;
            DS_TADownloader.downloadTAL();
            File file = new File(pathFile);
            // The downloader adds ".p7m" when the configured name has no ".xml". For a name such
            // as "tal", this reads "tal.p7m" and writes the extracted archive to "tal".
            File filep7m = new File(pathFile + ".p7m");
            theIS = new FileInputStream(filep7m);
            logMessage("Extracting envelope data....");
            DS_ISignatureService ss = DS_ObjectFactory.getInstance().getCMSSignatureService();
            os = new FileOutputStream(file);
            // Passing false requests the full verification described by the interface instead of
            // the light consistency check, before the content is written to os.
            ss.getEnvelopeData(os, theIS, false);
            // Closed here so that all extracted bytes are in the file before ZipFile opens it. The
            // finally block closes it again, which FileOutputStream allows.
            os.close();
            logMessage("CNIPA zip data file extracted!");
            zf = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                logMessage("Processing entry with name [" + entry.getName() + "]");
                // A name matches when it contains ".der", ".crt" or ".cer" anywhere, not only at
                // the end, so both "ca.cer" and "dir/ca.crt.bak" qualify. Directories and other
                // entries are only logged.
                if (!entry.isDirectory() && (entry.getName().indexOf(".der") != -1 || entry.getName().indexOf(".crt") != -1 || entry.getName().indexOf(".cer") != -1)) {
                    logMessage("Loading certificate [" + entry.getName() + "]");
                    CertificateFactory cf = CertificateFactory.getInstance("X509");
                    // Each matching entry must hold one encoded X.509 certificate. A parse failure
                    // throws an exception that ends the whole load, and no partial map is
                    // returned.
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(zf.getInputStream(entry));
                    DS_IX500Principal principal = DS_X500Principal.getInstance(cert.getSubjectX500Principal());
                    String subjectName = principal.getCommonName();
                    logMessage("Adding common name= " + subjectName);
                    // A later entry with the same common name replaces an earlier one. Entries
                    // without a common name are dropped.
                    if (subjectName != null) {
                        certificateMap.put(subjectName, cert);
                    }
                }
            }
            zf.close();
            return certificateMap;
        } catch (Exception e) {
            throw e;
        } finally {
            if (theIS != null) {
                theIS.close();
            }
            if (os != null) {
                os.close();
            }
            if (zf != null) {
                zf.close();
            }
        }

    }

    /**
     * mkdir makes only the final directory level. A failure is logged, not thrown.
     */
    private static void createFolder(String f) {
        File folder = new File(f);
        if (!folder.exists() && !folder.mkdir()) {
            logMessage("Error creating dir : " + folder.getAbsolutePath());
        }
    }

    /**
     * Writes to standard output with the current time from DateUtil, the class name and a fixed
     * MESSAGE tag.
     */
    protected static void logMessage(String message) {
        System.out.println(DateUtil.getCurrentTime() + " [" + DS_TAServiceZip.class.getName() + "]" +
                "[" + "MESSAGE" + "] " +
                message);
    }

}
