/*
 * Detects and unwraps CMS/PKCS#7 content and builds RSA signatures over it through a device
 * session. For verification, saveEnvelopeData copies the input to a temporary file, asks
 * getContentType for its CMS type, then peels nested signed-data layers with saveSignedData; for
 * non-CMS input it first decodes PEM or Base64 through checkPemBase64, extractPem and isBase64.
 * For signing, createSignerInfo prepares a SHA-256/RSA signer whose signature the token produces
 * via getSignedDigest and signDigest, and generateSignature attaches that signer and the
 * certificates to a generator. Streams are re-opened from temporary files because content-type
 * detection consumes them.
 */
package it.lanvilia.pa.digitalsignature.ds.bc.util;

import it.lanvilia.pa.digitalsignature.ds.DS_SignatureException;
import it.lanvilia.pa.digitalsignature.ds.bc.DS_BC_CMSSignatureService;
import it.lanvilia.pa.digitalsignature.ds.bc.DS_BC_CMSSignedDataGenerator;
import it.lanvilia.pa.digitalsignature.ds.bc.DS_BC_SignerInfoGenerator;
import it.lanvilia.pa.digitalsignature.ds.bc.pkcs11.DS_BC_PKCS11Certificate;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISession;
import it.lanvilia.pa.digitalsignature.ds.device.DS_SignMechanism;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64InputStream;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfoParser;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataParser;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DS_BC_Utils {

	/**
	 * extractPem compares the trimmed first line of a file with this value, so a file counts as
	 * PEM only when its very first line matches; body lines equal to PEM_FOOTER are dropped.
	 */
	public static final String PEM_HEADER = "-----BEGIN PKCS7-----";
	public static final String PEM_FOOTER = "-----END PKCS7-----";

	/**
	 * Only static methods are offered, so no instances are created.
	 */
	private DS_BC_Utils() {
	}

	/**
	 * Copies the signed content of the given parser into contentBufferTmp and returns true only if
	 * that copied content can itself be opened as CMS signed data; any Throwable, including a
	 * parser without encapsulated content, yields false.
	 */
	public static boolean saveSignedData(CMSSignedDataParser signedDataParser, File contentBufferTmp) {
		OutputStream contentBufferOut = null;
		InputStream contentBufferIn = null;
		try {
			contentBufferOut = new FileOutputStream(contentBufferTmp);
			IOUtils.copy(signedDataParser.getSignedContent().getContentStream(), contentBufferOut);
			contentBufferIn = new FileInputStream(contentBufferTmp);
			// The parser built here only decides the return value; the caller opens its own parser
			// on the same file.
			signedDataParser = new CMSSignedDataParser(contentBufferIn);

			return true;
		} catch (Throwable e) {
			return false;
		} finally {
			try {
				if (contentBufferOut != null) {
					contentBufferOut.flush();
					contentBufferOut.close();
				}
				if (contentBufferIn != null) {
					contentBufferIn.close();
				}
			} catch (IOException e) {
				/** IGNORE **/
			}
		}
	}

	/**
	 * Returns a new temporary file holding the decoded bytes: PEM bodies and Base64 text are
	 * decoded, while other input is copied unchanged.
	 */
	public static File checkPemBase64(File fileToCheck) throws IOException {

		File tempFile = Utils.getTempFile();
		InputStream reader = null;
		OutputStream contentBufferOut = null;
		boolean isBase64 = true;
		try {
			// Controllo se è PEM
			if (extractPem(tempFile, fileToCheck)) {
				// A PEM body is Base64 text, so isBase64 stays true; the extracted file becomes
				// the input and a fresh temporary file receives the decoded output.
				fileToCheck = tempFile;
				tempFile = Utils.getTempFile();
			} else {
				isBase64 = isBase64(fileToCheck);
			}

			// Base64InputStream decodes while reading, so the copy below writes binary DER instead
			// of text.
			reader = isBase64 ? new Base64InputStream(new FileInputStream(fileToCheck))
					: new FileInputStream(fileToCheck);

			contentBufferOut = new FileOutputStream(tempFile);
			IOUtils.copy(reader, contentBufferOut);
			return tempFile;

		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (contentBufferOut != null) {
					contentBufferOut.close();
				}
			} catch (IOException ignore) {
			}
		}
	}

	private static boolean extractPem(File tempFile, File fileToCheck) throws IOException {
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			reader = new BufferedReader(new FileReader(fileToCheck));
			writer = new BufferedWriter(new FileWriter(tempFile));
			// controllo riga 0 <PEM_HEADER>
			String currentLine = reader.readLine();
			// Only the first line is tested; a header on a later line makes the method return
			// false.
			if ((currentLine != null) && (currentLine.trim().equals(PEM_HEADER))) {
				while ((currentLine = reader.readLine()) != null) {
					if (!currentLine.trim().equals(PEM_FOOTER)) {
						// Lines are written without separators, so the body becomes one continuous
						// Base64 string: header, "QUJD", "REVG", footer gives "QUJDREVG".
						writer.write(currentLine);
					}
				}
				writer.flush();
				writer.close();
				return true;
			}
			return false;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * A file passes only if every line is accepted by Base64.isArrayByteBase64; an empty file
	 * returns true.
	 */
	private static boolean isBase64(File fileToCheck) throws IOException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(fileToCheck));
			String currentLine = null;
			while ((currentLine = reader.readLine()) != null) {
				if (!Base64.isArrayByteBase64(currentLine.getBytes()))
					return false;
			}
			return true;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Se l'input stream è pkcs7 ritorna CMSContentType
	 * 
	 * @param input
	 * @return
	 * @throws IOException
	 */
	public static CMSContentType getContentType(InputStream input) throws IOException {

		CMSContentType contentType = CMSContentType.UNKNOWN;

		// The parser reads from the caller's stream, so the stream is consumed past the content
		// type and must be re-opened before full parsing.
		ASN1StreamParser streamParser = new ASN1StreamParser(input);

		// In case of a P7S, the first ASNSequence will be a SignedData
		Object object = streamParser.readObject();

		// Any top-level object other than a sequence is reported as UNKNOWN.
		if (object instanceof ASN1SequenceParser) {
			ASN1SequenceParser sequenceParser = (ASN1SequenceParser) object;
			contentType = getContentType(sequenceParser);
		}

		return contentType;
	}

	/**
	 * Se l'input stream contiene un content type conosciuto, lo ritorna
	 * 
	 * @param sequenceParser
	 * @return
	 * @throws IOException
	 */
	private static CMSContentType getContentType(ASN1SequenceParser sequenceParser) throws IOException {

		CMSContentType contentType = CMSContentType.UNKNOWN;

		ContentInfoParser contentInfoParser = new ContentInfoParser(sequenceParser);

		DERObjectIdentifier derContentType = contentInfoParser.getContentType();

		// Object identifiers not matched by this chain leave the result UNKNOWN.
		if (CMSObjectIdentifiers.data.equals(derContentType)) {
			contentType = CMSContentType.DATA;
		} else if (CMSObjectIdentifiers.signedData.equals(derContentType)) {
			contentType = CMSContentType.SIGNEDDATA;
		} else if (CMSObjectIdentifiers.envelopedData.equals(derContentType)) {
			contentType = CMSContentType.ENVELOPEDDATA;
		} else if (CMSObjectIdentifiers.signedAndEnvelopedData.equals(derContentType)) {
			contentType = CMSContentType.SIGNEDANDENVELOPEDDATA;
		} else if (CMSObjectIdentifiers.digestedData.equals(derContentType)) {
			contentType = CMSContentType.DIGESTEDDATA;
		} else if (CMSObjectIdentifiers.encryptedData.equals(derContentType)) {
			contentType = CMSContentType.ENCRYPTEDDATA;
		} else if (CMSObjectIdentifiers.compressedData.equals(derContentType)) {
			contentType = CMSContentType.COMPRESSEDDATA;
		}

		return contentType;
	}

	/**
	 * Metodo ad hoc per la firma
	 * 
	 * @param data
	 * @param certList
	 * @param signerInfoGenerator
	 * @param generator
	 * @param isPdf
	 * @return
	 * @throws Exception
	 */
	public static CMSSignedData generateSignature(CMSTypedData data, List<X509Certificate> certList,
			DS_BC_SignerInfoGenerator signerInfoGenerator, DS_BC_CMSSignedDataGenerator generator, boolean isPdf)
			throws Exception {

		// The signer info must already carry its signed bytes, as produced by createSignerInfo,
		// before it is attached here.
		generator.addSignerInf(signerInfoGenerator);

		// Generazione certs store
		CertStore store = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList),
				BouncyCastleProvider.PROVIDER_NAME);
		generator.setCertificatesAndCRLs(store);

		// For PDF the content is set on the generator and the no-data overload is called;
		// otherwise the data goes straight to the overload with true.
		if (isPdf) {
			generator.setContent(data);
		}

		return isPdf ? generator.generateSignedData(false) : generator.generateSignedData(data, true);
	}

	/**
	 * Metodo ad hoc per la firma
	 * 
	 * @param data
	 * @param cert
	 * @param session
	 * @param isPdf
	 * @return
	 * @throws Exception
	 */
	public static DS_BC_SignerInfoGenerator createSignerInfo(CMSTypedData data, DS_BC_PKCS11Certificate cert,
			DS_ISession session, boolean isPdf) throws Exception {

		// The signer always uses SHA-256 with RSA, whose OID feeds getSignedDigest in the non-PDF
		// branch.
		DS_BC_SignerInfoGenerator signerInfoGenerator = new DS_BC_SignerInfoGenerator(CMSSignedGenerator.DIGEST_SHA256,
				CMSSignedGenerator.ENCRYPTION_RSA);
		signerInfoGenerator.setCertificate(cert.getX509Certificate());
		byte[] toSign = signerInfoGenerator.getBytesToSign(PKCSObjectIdentifiers.data, data,
				BouncyCastleProvider.PROVIDER_NAME, isPdf);
		// For PDF the bytes from getBytesToSign are passed to the token as they are; otherwise
		// they are first hashed and wrapped in a DigestInfo by the four-argument getSignedDigest.
		signerInfoGenerator.setSignedBytes(isPdf ? getSignedDigest(toSign, cert, session)
				: getSignedDigest(signerInfoGenerator.getDigestAlgOID(), toSign, cert, session));

		return signerInfoGenerator;
	}

	/**
	 * Metodo per la verifica
	 * 
	 * @param inputStream
	 * @param pemController
	 * @return
	 * @throws DS_SignatureException
	 */
	public static List<File> saveEnvelopeData(InputStream inputStream, boolean pemController)
			throws DS_SignatureException {

		// Returns the temporary files of each signed-data layer, outermost first; non-signed input
		// without PEM handling yields an empty list.
		InputStream contentBufferIn = null;
		OutputStream contentBufferOut = null;
		try {
			List<File> tmpFileList = new ArrayList<File>();
			// The whole input is buffered in a file so it can be read once for type detection and
			// again for parsing.
			File contentBufferTmp = Utils.getTempFile();
			contentBufferOut = new FileOutputStream(contentBufferTmp);
			IOUtils.copy(inputStream, contentBufferOut);
			contentBufferOut.close();
			inputStream = new FileInputStream(contentBufferTmp);
			CMSContentType type = DS_BC_Utils.getContentType(inputStream);
			if (type == CMSContentType.SIGNEDDATA) {
				inputStream.close();
				// Detection consumed the first stream, so the file is opened again for the parser.
				inputStream = new FileInputStream(contentBufferTmp);
				tmpFileList.add(contentBufferTmp);
				CMSSignedDataParser signedDataParser = new CMSSignedDataParser(inputStream);
				contentBufferTmp = Utils.getTempFile();
				contentBufferIn = new FileInputStream(contentBufferTmp);
				// Each pass writes the current layer's content to the next temporary file and
				// continues while that content is again signed data: for a file signed twice the
				// list ends as original, inner envelope, and the file with the final unsigned
				// content is written but not listed.
				while (DS_BC_Utils.saveSignedData(signedDataParser, contentBufferTmp)) {
					contentBufferIn.close();
					tmpFileList.add(contentBufferTmp);
					contentBufferIn = new FileInputStream(contentBufferTmp);
					signedDataParser = new CMSSignedDataParser(contentBufferIn);
					contentBufferTmp = Utils.getTempFile();
				}
			} else if (pemController){
				InputStream pemStream = new FileInputStream(DS_BC_Utils.checkPemBase64(contentBufferTmp));
				try {
					// The recursive call passes false, so PEM/Base64 decoding is attempted at most
					// once and a decoded file that is still not signed data ends with an empty
					// list.
					return DS_BC_Utils.saveEnvelopeData(pemStream, false);
				} finally {
					pemStream.close();
				}
			}
			return tmpFileList;
		} catch (Exception e) {
			e.printStackTrace();
			Utils.logMessage("Exception: " + e.getMessage(), DS_BC_CMSSignatureService.class.getName());
			// Every failure is logged and rethrown as DS_SignatureException, keeping the cause.
			throw new DS_SignatureException(e.getMessage(), e);
		} finally {
			try {
				if (contentBufferIn != null) {
					contentBufferIn.close();
				}
				if (contentBufferOut != null){
					contentBufferOut.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				/** IGNORE **/
			}
		}
	}

	/**
	 * Ritorna hash firmato
	 * 
	 * @param digestAlg
	 * @param bytes     input da firmare
	 * @param cert
	 * @param session
	 * @return
	 * @throws Exception
	 */
	private static byte[] getSignedDigest(String digestAlg, byte[] bytes, DS_BC_PKCS11Certificate cert,
			DS_ISession session) throws Exception {

		// digestAlg is used both to look up the digest and as the AlgorithmIdentifier OID, so it
		// must be a dotted OID string such as the one from getDigestAlgOID.
		MessageDigest md = MessageDigest.getInstance(digestAlg);
		md.update(bytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DEROutputStream derOut = new DEROutputStream(out);
		DERObjectIdentifier objId = new DERObjectIdentifier(digestAlg);
		AlgorithmIdentifier algId = new AlgorithmIdentifier(objId, null);
		// The DER DigestInfo, not the bare hash, is what the RSA_PKCS mechanism receives, so
		// hashing happens here rather than on the device.
		DigestInfo info = new DigestInfo(algId, md.digest());
		derOut.writeObject(info);
		byte[] signedBytes = signDigest(out.toByteArray(), cert, session);
		derOut.close();
		return signedBytes;
	}

	/**
	 * Ritorna hash firmato
	 * 
	 * @param bytes
	 * @param cert
	 * @param session
	 * @return
	 * @throws Exception
	 */
	private static byte[] getSignedDigest(byte[] bytes, DS_BC_PKCS11Certificate cert, DS_ISession session)
			throws Exception {
		// Used for PDF, where the bytes are sent to the device without hashing or wrapping.
		return signDigest(bytes, cert, session);
	}

	/**
	 * Firma bytes con RSA_PKCS
	 * 
	 * @param toBeEncrypted
	 * @param cert
	 * @param session
	 * @return
	 * @throws Exception
	 */
	private static byte[] signDigest(byte[] toBeEncrypted, DS_BC_PKCS11Certificate cert, DS_ISession session)
			throws Exception {
		// The private key comes from the certificate object and the signature is computed by the
		// session with the RSA_PKCS mechanism.
		return session.signData(DS_SignMechanism.RSA_PKCS, cert.getPrivateKey(), toBeEncrypted);
	}
}
