/*
 * Gets an RFC 3161 time-stamp token for a byte array from a TSA over a raw TCP socket.
 * requestTimeStamp hashes the data, builds a request with a random nonce, sends one framed message
 * and reads one framed answer. It then checks the response against the request before returning
 * its token. Each call opens and closes its own socket; the instance holds only the host, the port
 * and the optional policy.
 */
package it.lanvilia.pa.digitalsignature.civilia.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * RFC 3161 client over the TCP transport (section 3.3): each message is a 4-byte length, a flag
 * byte (0 = tsaMsg, 5 = finalMsgRep) and the DER request or response.
 */
public class TimeStampService {

    /** The unsigned attribute that carries a signature's time stamp (RFC 3161 appendix A). */
    public static final ASN1ObjectIdentifier id_signatureTimeStampToken = PKCSObjectIdentifiers.id_aa_signatureTimeStampToken;

    private static final int TSA_MSG = 0;
    private static final int FINAL_MSG_REP = 5;
    /**
     * Read timeout of 30 s for the socket: if the TSA stays silent that long, readInt throws.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    private final String host;
    private final int port;
    private final String policyOID;

    public TimeStampService(String host, int port, String policyOID) {
        this.host = host;
        this.port = port;
        this.policyOID = policyOID;
    }

    /**
     * A time stamp over the SHA-256 digest of data, under the configured policy.
     */
    public TimeStampToken requestTimeStamp(byte[] data) throws IOException, TSPException {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new TimeStampException(e.getMessage());
        }
        TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
        // Asks the TSA to include its signing certificate in the token.
        generator.setCertReq(true);
        if (policyOID != null) {
            generator.setReqPolicy(policyOID);
        }
        TimeStampRequest request = generator.generate(TSPAlgorithms.SHA256, digest,
                BigInteger.valueOf(new SecureRandom().nextLong()));
        byte[] encodedRequest = request.getEncoded();

        Socket socket = new Socket(host, port);
        byte[] answer;
        try {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            // The length counts the flag byte too. For example, a 100-byte request is sent as
            // length 101, then flag 0, then the 100 bytes.
            out.writeInt(encodedRequest.length + 1);
            out.writeByte(TSA_MSG);
            out.write(encodedRequest);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = in.readInt();
            int flag = in.readUnsignedByte();
            // The body is the length less the flag byte. readFully waits for all of it or throws
            // at end of stream.
            answer = new byte[length - 1];
            in.readFully(answer);
            if (flag != FINAL_MSG_REP) {
                throw new TimeStampException("Unexpected TSA message type " + flag);
            }
        } finally {
            socket.close();
        }

        TimeStampResponse response = new TimeStampResponse(answer);
        // validate throws a TSPException when the response does not match the request, for example
        // when the nonce or the message imprint differs.
        response.validate(request);
        TimeStampToken token = response.getTimeStampToken();
        // A rejected request carries no token, so its status string goes into the error instead.
        if (token == null) {
            throw new TimeStampException("No time stamp: " + response.getStatusString());
        }
        return token;
    }
}
