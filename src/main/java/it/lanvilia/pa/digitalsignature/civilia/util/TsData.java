package it.lanvilia.pa.digitalsignature.civilia.util;

/**
 * Stores the timestamp server host, port and request policy OID exactly as given, without checks,
 * so null or zero values pass straight through.
 */
class TsData {

    String host;

    int port = 0;

    String policyOID;

    /**
     * @param host (indirizzo IP o URL da contattare per le marche)
     * @param port (porta su cui contattare le marche)
     * @param policyOID (policy che deve essere utilizzata nella richiesta della Marca)
     */
    public TsData(String host, int port, String policyOID) {
        this.host = host;
        this.port = port;
        this.policyOID = policyOID;
    }

    public String getHost() {
        return host;
    }

    public String getPolicyOID() {
        return policyOID;
    }

    public int getPort() {
        return port;
    }

}
