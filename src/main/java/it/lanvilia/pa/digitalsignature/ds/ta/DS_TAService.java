/*
 * Builds a map from trust-service common names to their X.509 certificates. It first has
 * DS_TADownloader fetch the trusted list into a configured working folder, then parses the saved
 * file with TrustServiceListFactory. The folder and file name come from DS_ConfigData. The path
 * computed here must match the one the downloader writes, so both append ".p7m" to a name that has
 * no ".xml" after its first character. All members are static, and the private constructor keeps
 * the class from being instantiated.
 */
package it.lanvilia.pa.digitalsignature.ds.ta;

import it.lanvilia.pa.digitalsignature.ds.auth.x500.DS_IX500Principal;
import it.lanvilia.pa.digitalsignature.ds.auth.x500.DS_X500Principal;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;
import it.lanvilia.pa.digitalsignature.ds.ta.tsl.TrustService;
import it.lanvilia.pa.digitalsignature.ds.ta.tsl.TrustServiceList;
import it.lanvilia.pa.digitalsignature.ds.ta.tsl.TrustServiceListFactory;
import it.lanvilia.pa.digitalsignature.ds.ta.tsl.TrustServiceProvider;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads the Trusted List and loads its certificates
 */
public class DS_TAService {
    /**
     * Private constructor
     */
    private DS_TAService() throws Exception {
    }

    /**
     * return Map of the TA common names and their X509Certificate
     *
     * @return Map of the TA common names and their X509Certificate
     * @throws Exception
     */
    public static final Map<String, X509Certificate> downloadTaList() throws Exception {
        try {
            String foliumPath = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_CLIENT_INST_PATH);
            String talPath = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TAL_WORKIGN_PATH);
            // Creates only the last directory level. A failure is only logged, not thrown, and the
            // downloader then makes its own attempt with mkdirs.
            createFolder(foliumPath + File.separator + talPath);
            String talFile = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TAL_WORKIGN_FILE);
            // the downloader writes a list that is not XML with the .p7m suffix
            String pathFile = foliumPath + File.separator + talPath + File.separator + talFile + (talFile.indexOf(".xml") > 0 ? "" : ".p7m");
            // Must run before parsing, because it writes fresh content to the same path that is
            // read next. Any download error is rethrown here, so the method stops before anything
            // is parsed.
            DS_TADownloader.downloadTAL();
            return getTaCertificteList(new File(pathFile));
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Walks every provider and every service in the parsed list, keying each service certificate
     * by its subject common name. A later certificate with the same common name replaces an
     * earlier one. A certificate with a null common name is logged but left out, so the map can
     * hold fewer entries than there are services.
     */
    private static Map<String, X509Certificate> getTaCertificteList(File tslFile) throws IOException {
        Map<String, X509Certificate> certificateMap = new HashMap<String, X509Certificate>();
        TrustServiceList trustServiceList = TrustServiceListFactory.newInstance(tslFile);
        List<TrustServiceProvider> trustServiceProviders = trustServiceList.getTrustServiceProviders();
        for (TrustServiceProvider trustServiceProvider : trustServiceProviders) {
            List<TrustService> trustServices = trustServiceProvider.getTrustServices();
            for (TrustService trustService : trustServices) {
                X509Certificate cert = trustService.getServiceDigitalIdentity();
                DS_IX500Principal principal = DS_X500Principal.getInstance(cert.getSubjectX500Principal());
                String subjectName = principal.getCommonName();
                Utils.logMessage("Adding common name= " + subjectName, DS_TAService.class.getName());
                if (subjectName != null) {
                    certificateMap.put(subjectName, cert);
                }
            }
        }
        return certificateMap;
    }

    private static void createFolder(String f) {
        File folder = new File(f);
        if (!folder.exists() && !folder.mkdir()) {
            Utils.logMessage("Error creating dir : " + folder.getAbsolutePath(), DS_TAService.class.getName());
        }
    }
}
