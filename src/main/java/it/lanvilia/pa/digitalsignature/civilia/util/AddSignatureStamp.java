/*
 * Adds a signature time-stamp to every signer of a CMS signed file, in place. initializeTsdata
 * stores the service host, port and policy, and it must run before addSignatureTimestamp.
 * addSignatureTimestamp reads the whole file into CMSSignedData and asks TimeStampService for a
 * token over each signer's signature value. It attaches each token as an unsigned attribute and
 * rewrites the same file with the new signer set.
 */
package it.lanvilia.pa.digitalsignature.civilia.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;

public class AddSignatureStamp {

    /**
     * Null until initializeTsdata runs, and addSignatureTimestamp dereferences it immediately.
     */
    TsData m_oTsData = null;

    /**
     * Metodo che inizializza l'oggetto che conterra' i dati di Time Stamp
     * 
     * @param host
     * @param port
     * @param policyOID
     */
    public void initializeTsdata(String host, int port, String policyOID) {
        m_oTsData = new TsData(host, port, policyOID);
    }

    /**
     * Aggiunge a ogni firma del file firmato una marca temporale valida per la firma
     * (signatureTimeStampToken) come attributo non firmato.
     * 
     * @param fP7MFile
     * @throws IOException
     * @throws TimeStampException
     */
    public void addSignatureTimestamp(File fP7MFile) throws IOException, TimeStampException {
        CStreamHandler h = new CStreamHandler();
        try {
            TimeStampService tss = new TimeStampService(m_oTsData.getHost(), m_oTsData.getPort(), m_oTsData
                    .getPolicyOID());
            InputStream in = h.getBufferedInputStream(fP7MFile);
            CMSSignedData oSignedData;
            try {
                oSignedData = new CMSSignedData(in);
            } catch (CMSException e) {
                // A parse failure surfaces as an IOException carrying only the CMS message.
                throw new IOException(e.getMessage());
            } finally {
                // The input is closed before the output is opened below, because opening a
                // FileOutputStream on the same file truncates it.
                in.close();
            }
            SignerInformationStore oOrigSignerInfoStore = oSignedData.getSignerInfos();
            SignerInformationStore oNewSignerInformationStore = null;
            List vNewSigners = new ArrayList();

            Collection ovSigners = oOrigSignerInfoStore.getSigners();
            Iterator iter = ovSigners.iterator();
            while (iter.hasNext()) {
                SignerInformation oSi = (SignerInformation) iter.next();
                TimeStampToken signatureTs;
                try {
                    // The token is requested over this signer's raw signature bytes, so it is
                    // bound to the signature rather than to the signed content.
                    signatureTs = tss.requestTimeStamp(oSi.getSignature());

                    Hashtable ht = new Hashtable();

                    // The encoded token is parsed back into an ASN.1 object so that it can be the
                    // single value in the attribute's DERSet.
                    DERObject derObj = new ASN1InputStream(new ByteArrayInputStream(signatureTs.getEncoded()))
                            .readObject();
                    DERSet derSet = new DERSet(derObj);
                    Attribute unsignAtt = new Attribute(TimeStampService.id_signatureTimeStampToken, derSet);
                    ht.put(TimeStampService.id_signatureTimeStampToken, unsignAtt);

                    AttributeTable unsignedAtts = new AttributeTable(ht);
                    // replaceUnsignedAttributes swaps in this table whole, so any unsigned
                    // attributes the signer already had are not carried over.
                    vNewSigners.add(SignerInformation.replaceUnsignedAttributes(oSi, unsignedAtts));
                } catch (TSPException e) {
                    e.printStackTrace();
                    // the file is not rewritten without this signer
                    throw new TimeStampException(e.getMessage());
                }

            }

            // Signers keep their original order, and the store holds only the stamped copies.
            oNewSignerInformationStore = new SignerInformationStore(vNewSigners);

            CMSSignedData oNewSd = CMSSignedData.replaceSigners(oSignedData, oNewSignerInformationStore);
            OutputStream out = h.getBufferedOutputStream(fP7MFile);
            try {
                // The complete re-encoding replaces the file's previous bytes.
                out.write(oNewSd.getEncoded());
            } finally {
                out.close();
            }
        } finally {
            h.closeAll();
        }

    }

}
