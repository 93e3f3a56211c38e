/*
 * Obtains an RFC 3161 time-stamp token from a Time Stamp Authority over HTTP and writes it out
 * Base64-encoded. Each constructor does the whole exchange. The input is hashed with SHA-256, and
 * a request carrying that digest and a time-based nonce is POSTed to the given URL with optional
 * Basic authentication. The reply is checked for content type, status, nonce and signature before
 * the token is stored in tsToken. write(OutputStream) then encodes that stored token, so it is
 * meaningful only after a constructor has returned normally; logging goes through the private info
 * and error methods to Utils.logMessage.
 */
package it.lanvilia.pa.digitalsignature.ds.bc.tsp;

import it.lanvilia.pa.digitalsignature.civilia.util.IOFileUtil;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;


/**
 * TimeStampAutorityClient (RFC3161 compliant)
 *
 */
public class TimeStampAutorityClient
{

	/**
	 * Points at the instance itself, so logger.info and logger.error resolve to the private info
	 * and error methods below.
	 */
	private TimeStampAutorityClient logger = this;
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String MIME_RESPONSE = "application/timestamp-reply";
	
	TimeStampToken tsToken; 
	
	/**
	 * Reads the whole stream into memory before hashing; NoSuchAlgorithmException and IOException
	 * are printed and rethrown unchanged.
	 */
	public TimeStampAutorityClient(InputStream inputStream, String ocspUrl, String username, String password)throws Exception 
	{
		try {
			this.tsToken = getTimeStampToken(inputStream, ocspUrl, username, password);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} 
	}
	
	
	public TimeStampAutorityClient(byte[] inputbytes, String ocspUrl, String username, String password)throws Exception 
	{
		try {
			this.tsToken = getTimeStampToken(inputbytes, ocspUrl, username, password);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} 
	}
	
	
	private TimeStampToken getTimeStampToken(InputStream inputStream, String ocspUrl,String username, String password) throws Exception  {
		
		// The URL is checked before the stream is read, so a missing URL leaves the stream
		// unconsumed.
		if(ocspUrl == null || "".equals(ocspUrl))
			throw new Exception("URL della Time Stamp Autority assente, non configurato");
		
		byte[] inputbytes = IOFileUtil.streamToByteArray(inputStream);
		return getTimeStampToken(inputbytes,  ocspUrl, username, password);
	}
	
	
	/**
	 * Metodo di recupero della timeStamp token da una determinata Time Stamp Authority
	 * 
	 * @param inputbytes
	 * @param ocspUrl
	 * @param username
	 * @param password
	 * @return
	 * @throws Exception 
	 */
	private TimeStampToken getTimeStampToken(byte[] inputbytes, String ocspUrl,String username, String password) throws Exception 
	{
		TimeStampToken tsToken = null;
		// SHA-256 hash of the input
		MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
		messageDigest.update(inputbytes);
		// Only this 32-byte digest is sent to the TSA, never the input itself.
		byte[] digest = messageDigest.digest();
		// The nonce is the current time in milliseconds; the TSA echoes it in the token, and it is
		// compared below to tie the reply to this request.
		try {
		// generate a nonce
		BigInteger nonce =  BigInteger.valueOf(System.currentTimeMillis());
		// Setup TSA request generator
		TimeStampRequestGenerator reqgen = new TimeStampRequestGenerator();

		reqgen.setCertReq(true); // ask the TSA to include its certificate
		// The algorithm OID must match the digest passed next; the SHA-256 OID tells the TSA that
		// the 32-byte imprint is a SHA-256 hash.
		String algo = NISTObjectIdentifiers.id_sha256.getId();
		TimeStampRequest req = reqgen.generate(algo, digest, nonce);
		byte[] request = req.getEncoded();

		//Call TSA server with request
		byte[] respBytes = getTSAResponse(ocspUrl,  username, password, request, nonce);

		// Parse response
		TimeStampResponse response = new TimeStampResponse(respBytes);
		new TimeStampResponse(response.getEncoded());
		
		// Check response: 0 = granted, 1 = granted with modifications
		int responseStatusCode = response.getStatus();
		// Status 0 or 1 carries a token; any other status, such as 2 for a rejection, ends in a
		// TSPException whose message includes the code.
		if (responseStatusCode == 0 || responseStatusCode == 1)
		{
			// everything ok. Compare the nonce val
			if (nonce.equals(response.getTimeStampToken().getTimeStampInfo().getNonce())) 
			{				
				// Validate the time stamp token   
				response.validate(req);  
				tsToken = response.getTimeStampToken();
				if (tsToken==null) {
					logger.error("NO TST");
					throw new IOException("Unable to create Detached Timestamp");
				}
				// the token's signature is checked with the TSA certificate it carries
				X509CertificateHolder tsaCert = (X509CertificateHolder) tsToken.getCertificates().getMatches(tsToken.getSID()).iterator().next();
				// The signer certificate is looked up by the token's signer ID, which relies on
				// setCertReq(true) having asked the TSA to embed it; validate throws TSPException
				// if the signature does not verify with it.
				tsToken.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));

				logger.info("TimeStamp verified.");

				// Log the token details
				TimeStampTokenInfo tsInfo = tsToken.getTimeStampInfo();

				// The signer's serial number and issuer are logged to identify which TSA
				// certificate signed the token.
				SignerId signer_id = tsToken.getSID();
				BigInteger cert_serial_number = signer_id.getSerialNumber();
				info("Generation time " + tsInfo.getGenTime());
				info("Signer ID serial " + cert_serial_number);
				info("Signer ID issuer " + signer_id.getIssuerAsString());
				
				info(response.getTimeStampToken().getTimeStampInfo().getGenTime());
				
			}
			else 
			{
				String msg = "La verifica nonce ï¿½ fallita.";		
				logger.error(msg);
				throw new TSPException(msg);
			}
		}
		else 
		{
			logger.error("La richiesta ï¿½ fallita: [" + respBytes+ "].");
			String msg = "La richiesta alla TSA ï¿½ fallita (" + response.getStatus() + ")";
			logger.error(msg);
			throw new TSPException(msg);
		}
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		} 
		catch (TSPException tsex) 
		{
			System.out.println(tsex.getMessage());
			throw tsex;
		}

		return tsToken;

	}

	/**
	 * Gets the TSR from the URL
	 * 
	 * @param ocspUrl
	 * @param username
	 * @param password
	 * @param requestBytes
	 * @param nonce
	 * @return byte[] 
	 */
	private byte[] getTSAResponse(String ocspUrl, String username, String password, byte[] requestBytes, BigInteger nonce) throws Exception 
	{
		// Returns the raw reply body, Base64-decoded when the server declares that content
		// encoding; HTTP and content-type failures are raised as exceptions rather than returned.
		OutputStream out = null;
		byte[] respBytes = null;
		try
		{
			// Setup the tsa url connection
			URL url = new URL(ocspUrl);
			HttpURLConnection con;
			con = (HttpURLConnection) url.openConnection();
			
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");
			// Hardcoded Content-type as setRequestProperty
			con.setRequestProperty("Content-type", "application/timestamp-query");
			con.setRequestProperty("Content-Transfer-Encoding", "binary");
			// Declared from the encoded request, since the whole body is written in one call.
			con.setRequestProperty("Content-length", String
					.valueOf(requestBytes.length));
			
			// Basic authentication is added only for a non-empty username; the string
			// username:password is encoded with the platform default charset.
			if (username != null && !username.equals("")) 
			{
				String userPassword = username + ":" + password;
				byte[] authEncBytes = org.apache.commons.codec.binary.Base64.encodeBase64(userPassword.getBytes());
				con.setRequestProperty("Authorization","Basic " + new String(authEncBytes));
			}
			
			// The request body is written before any response call; getResponseCode then sends it
			// and waits for the reply.
			out = con.getOutputStream();
			out.write(requestBytes);
			out.flush();
			// Get TSA response as a byte array
			if(con.getResponseCode() != HttpURLConnection.HTTP_OK) 
			{
				// Any status other than 200 becomes an IOException carrying the code and message,
				// so the body of an error reply is never read.
				throw new IOException("Received HTTP error: "+ con.getResponseCode() + " - " + con.getResponseMessage());
			}

			Map mapheadersFields =con.getHeaderFields();
			Set headers = mapheadersFields.entrySet();
			Iterator iterator = headers.iterator();
			while(iterator.hasNext()){
			 Map.Entry entry=(Map.Entry)iterator.next();
			 logger.info("response:"+entry.getKey()+" : "+entry.getValue()+"");}


			// Content-Type:
			String contentType = con.getHeaderField("Content-Type");
			logger.info("Content-Type:[" + contentType + "]");
			String contentLength = con.getHeaderField("Content-length");
			logger.info("Content-Length:[" + contentLength + "]");

			InputStream in = con.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			// read returns -1 only at end of stream, so a zero-byte read just loops again; each
			// chunk is appended until then.
			while ((bytesRead = in.read(buffer, 0, buffer.length)) >= 0) 
			{
				baos.write(buffer, 0, bytesRead);
			}
			respBytes = baos.toByteArray();
			
			// decode a base64 content encoding
			String encoding = con.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("base64")) 
			{
				respBytes = new org.apache.commons.codec.binary.Base64().decode(respBytes);
			}
			
			// The content type is checked only after the body is read, so that a reply that is not
			// a time-stamp reply can be logged as text; the header must contain
			// application/timestamp-reply.
			if (!contentType.toString().contains(MIME_RESPONSE)) 
			{
				String msg = "Il server TSA non e' stato in grado di elaborare la richiesta.";
				logger.error("La richiesta non e' stata correttamente elaborata: [" + new String(respBytes)+ "].");
				logger.error(msg);
				throw new Exception(msg);
			}
		
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			throw e;
		} 
		return respBytes;
	} // getTSAResponse


	
	/**
	 * Encodes the token obtained by the constructor and closes the given stream.
	 */
	public void write (OutputStream efos)
	{
		write (this.tsToken, efos);
	}
	
	/**
	 * Write time stamp token to a file
	 * Base64 encoded
	 * 
	 * @param tsToken
	 * 				TimeStampToken object
	 * @param destTs
	 * 				Destination file       
	 */
	private void write (TimeStampToken tsToken, File destTs)
	{
		
		try 
		{
			
			FileOutputStream efos = new FileOutputStream(destTs);
			write (tsToken, efos);
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}    
	}


	private void write (TimeStampToken tsToken, OutputStream efos)
	{
		
		try 
		{
			// The DER bytes of the whole token are written as chunked Base64, split into
			// 76-character lines ending in CRLF, and the stream is then closed; IOExceptions are
			// printed and not rethrown.
			byte[] tsrdata = tsToken.getEncoded();
			logger.info("Got tsr " + tsrdata.length +" bytes");
			
			
			logger.info("Now I encode it in base64");
			efos.write(org.apache.commons.codec.binary.Base64.encodeBase64Chunked(tsrdata)); 
			efos.close();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	
	}
	
	
	private void info (Object messageObject)
	{
		// Byte arrays are logged as text decoded with the platform default charset.
		if(messageObject instanceof byte[])
		{
			Utils.logMessage(new String((byte[])messageObject) , TimeStampAutorityClient.class.getName());
		}
		
		// Date values are logged through Date.toString.
		if(messageObject instanceof Date)
		{
			Date date = (Date)messageObject;
			Utils.logMessage(date.toString() , TimeStampAutorityClient.class.getName());
		}
		else
		{
			Utils.logMessage(messageObject.toString() , TimeStampAutorityClient.class.getName());
		}
		
		
	}	
	
	private void error(String message)
	{
		// Error messages go through the same Utils.logMessage call as info, so they carry no
		// separate error level.
		Utils.logMessage(message , TimeStampAutorityClient.class.getName());
	}
	
}
