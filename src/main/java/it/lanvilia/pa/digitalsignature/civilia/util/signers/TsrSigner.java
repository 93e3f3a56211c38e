/*
 * Recognises a timestamp in any of four encodings and keeps the parsed token for later reads.
 * isSignedType(byte[]) tries a DER TimeStampResponse, then the same response in Base64, then CMS
 * signed data that wraps the token, then Base64 CMS signed data that is itself the token, and
 * stops at the first that parses. The token goes into a field that getTimeStampToken returns, so
 * that getter only has a value after a successful check on the same instance. The other signer
 * methods report that this format has no content to sign and no CRLs, certificates or token array
 * of its own.
 */
package it.lanvilia.pa.digitalsignature.civilia.util.signers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;

// cms signedData, base64
// cms signedContentInfo, base64

public class TsrSigner extends AbstractSigner {

    /**
     * Set only by the fourth decoding attempt in isSignedType.
     */
    CMSSignedData cmsSignedData = null;
    /**
     * Assigned only when a decoding attempt succeeds, so it holds the token from the last
     * successful check on this instance.
     */
    TimeStampToken timestamptoken = null;


    @Override
    public boolean isSignedType(File file) {

        if (file == null) return false;

        byte[] buffer = null;

        // Reads the whole file into memory. A read failure is printed and reported as not a
        // timestamp rather than thrown.
        try {
            buffer = FileUtils.readFileToByteArray(file);
            return isSignedType(buffer);

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    public boolean isSignedType(byte[] buffer) {

        boolean isTsr = false;

        try {

            // First attempt: the raw bytes as a DER TimeStampResponse.
            timestamptoken = new TimeStampResponse(buffer).getTimeStampToken();
            isTsr = true;
        } catch (Exception e1) {
            e1.getMessage();
            try {
                // Second attempt: the same response, with the input treated as Base64 text.
                byte[] buffer64 = Base64.decode(buffer);
                timestamptoken = new TimeStampResponse(buffer64).getTimeStampToken();
                isTsr = true;
            } catch (Exception e) {
                e.getMessage();
                try {
                    // Third attempt treats the input as CMS signed data whose encapsulated content
                    // is the timestamp token. Draining uses up the parser's content, so a fresh
                    // parser reads it.
                    CMSSignedDataParser cmsSignedDataParser = new CMSSignedDataParser(buffer);
                    cmsSignedDataParser.getSignedContent().drain();
                    timestamptoken = new TimeStampToken(new CMSSignedData(new CMSSignedDataParser(buffer).getSignedContent().getContentStream()));
                    isTsr = true;
                } catch (Exception e2) {
                    e2.getMessage();
                    try {
                        // Fourth attempt: the Base64-decoded input is read as CMS signed data and
                        // taken directly as the token.
                        byte[] buffer64 = Base64.decode(buffer);
                        cmsSignedData = new CMSSignedData(buffer64);
                        timestamptoken = new TimeStampToken(cmsSignedData);
                        isTsr = true;
                    } catch (Exception e3) {
                        e3.getMessage();
                        isTsr = false;
                    }

                }

            }
        }



        return isTsr;
    }


    @Override
    public SignerType getFormat() {
        return SignerType.TSR;
    }


    public final TimeStampToken getTimeStampToken() {
        return timestamptoken;
    }

    @Override
    public boolean canContentBeSigned() {
        return false;
    }


    /**
     * These accessors return null rather than empty collections or streams, so callers must check
     * for null.
     */
    @Override
    public Collection<CRL> getEmbeddedCRLs() {
        return null;
    }

    @Override
    public Collection<? extends Certificate> getEmbeddedCertificates() {
        return null;
    }

    @Override
    public TimeStampToken[] getTimeStampTokens() {
        return null;
    }

    @Override
    public InputStream getUnsignedContent() {
        return null;
    }

    @Override
    public byte[] getUnsignedContentDigest(MessageDigest digestAlgorithm) {
        return null;
    }

}
