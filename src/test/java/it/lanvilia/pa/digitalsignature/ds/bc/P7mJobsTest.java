/*
 * Signs one document once through the applet with the SoftHSM2 token, then each test reads that
 * p7m. The tests verify it with BouncyCastle and openssl, add a second signature, run the batch
 * signing, extract the content from DER, base64 and PEM forms, read certificates, signer info and
 * tree through the CMS service, and reject a tampered copy. The applet, answerer and signed file
 * are static and shared. The tests that count one signer in the shared file need it to keep a
 * single signer.
 */
package it.lanvilia.pa.digitalsignature.ds.bc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.SignatureEnvelope;
import it.lanvilia.pa.digitalsignature.ds.applet.DS_SignatureApplet;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateList;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ISignerInfo;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_IX509Certificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_SignerInfoList;
import it.lanvilia.pa.digitalsignature.ds.service.DS_ICMSSignatureService;
import it.lanvilia.pa.digitalsignature.testutil.DialogAnswerer;
import it.lanvilia.pa.digitalsignature.testutil.TestApplet;
import it.lanvilia.pa.digitalsignature.testutil.TestInstall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.Security;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The p7m jobs with the SoftHSM2 token, through the applet and the CMS service.
 */
public class P7mJobsTest {

	/**
	 * Encoded with the platform charset; indexOf decodes with the same charset, so the tampering
	 * test can find these bytes.
	 */
	private static final byte[] CONTENT = "Determina n. 42: contenuto da firmare\n".getBytes();
	private static final File WORK = new File("target/p7mjobs");

	private static DS_SignatureApplet applet;
	private static DialogAnswerer answerer;
	private static File signed;
	/**
	 * A new service from the factory for each test instance.
	 */
	private final DS_ICMSSignatureService service = DS_ObjectFactory.getInstance().getCMSSignatureService();

	@BeforeClass
	public static void signOnce() throws Exception {
		// Needed because assertAllSignersVerify asks for the "BC" provider by name.
		Security.addProvider(new BouncyCastleProvider());
		FileUtils.deleteDirectory(WORK);
		WORK.mkdirs();
		TestInstall.prepare();
		answerer = DialogAnswerer.pinAndOk("12345678");
		applet = TestApplet.start();
		File document = new File(WORK, "determina.txt");
		FileUtils.writeByteArrayToFile(document, CONTENT);
		// Returns the output path. A failure shows up through isOnError, and its message is used
		// in the assertion.
		String out = applet.signDocument(document.getAbsolutePath());
		assertFalse(applet.getErrorMessage(), applet.isOnError());
		signed = new File(out);
	}

	@AfterClass
	public static void destroy() {
		applet.destroy();
		answerer.finish();
	}

	/**
	 * Two independent checks. First, each signer is verified with the first envelope certificate
	 * matching its signer identifier. Then openssl cms verifies the whole file against
	 * token.dir/ca.pem with purpose any, discarding the content. A nonzero openssl exit fails with
	 * openssl's output.
	 */
	private static void assertAllSignersVerify(File envelope, int signers) throws Exception {
		CMSSignedData data = new CMSSignedData(new FileInputStream(envelope));
		assertEquals(signers, data.getSignerInfos().size());
		for (Object si : data.getSignerInfos().getSigners()) {
			X509CertificateHolder cert = (X509CertificateHolder) data.getCertificates()
					.getMatches(((SignerInformation) si).getSID()).iterator().next();
			assertTrue(((SignerInformation) si).verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert)));
		}
		Process openssl = new ProcessBuilder("openssl", "cms", "-verify", "-inform", "DER", "-in", envelope.getPath(),
				"-CAfile", System.getProperty("token.dir") + "/ca.pem", "-purpose", "any", "-out", "/dev/null")
				.redirectErrorStream(true).start();
		assertEquals(new String(openssl.getInputStream().readAllBytes()), 0, openssl.waitFor());
	}

	@Test
	public void signedFileIsAVerifiableP7mWithTheContent() throws Exception {
		assertTrue(signed.getName().endsWith("determina.txt.p7m"));
		assertAllSignersVerify(signed, 1);
		// The content is read back from inside the envelope, so the p7m carries the document
		// attached.
		assertArrayEquals(CONTENT, (byte[]) new CMSSignedData(new FileInputStream(signed)).getSignedContent().getContent());
	}

	@Test
	public void addedSignatureGivesTwoValidSigners() throws Exception {
		String out = applet.addSignatureToEnvelope(signed.getAbsolutePath());
		assertFalse(applet.getErrorMessage(), applet.isOnError());
		assertAllSignersVerify(new File(out), 2);
	}

	@Test
	public void massiveSignSignsEveryFileAndAddsToThoseStartingWithS() throws Exception {
		// Batch signing reads user.home/civilia/daFirmare and writes into firmati next to it.
		File home = new File(System.getProperty("user.home"), "civilia");
		File toSign = new File(home, "daFirmare");
		// Emptied so that only the two files below are signed.
		FileUtils.deleteDirectory(toSign);
		toSign.mkdirs();
		FileUtils.writeByteArrayToFile(new File(toSign, "lettera.txt"), CONTENT);
		// Expected results: lettera.txt becomes lettera.txt.p7m with one signer. The S-prefixed
		// envelope becomes Sdetermina.p7m.p7m with two signers.
		FileUtils.copyFile(signed, new File(toSign, "Sdetermina.p7m"));
		assertTrue(applet.getErrorMessage(), applet.massiveSignDocuments());
		assertAllSignersVerify(new File(home, "firmati/lettera.txt.p7m"), 1);
		assertAllSignersVerify(new File(home, "firmati/Sdetermina.p7m.p7m"), 2);
	}

	@Test
	public void envelopeDataComesOutOfDerPemAndBase64Envelopes() throws Exception {
		byte[] der = Files.readAllBytes(signed.toPath());
		String base64 = new String(Base64.encodeBase64Chunked(der));
		// Three inputs: raw DER, base64 in 76-character lines, and the same base64 inside PEM
		// armour. The chunked encoding ends with a line break, so the footer starts on its own
		// line.
		for (byte[] envelope : new byte[][] { der, base64.getBytes(), ("-----BEGIN PKCS7-----\n" + base64 + "-----END PKCS7-----\n").getBytes() }) {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			service.getEnvelopeData(content, new ByteArrayInputStream(envelope), true);
			assertArrayEquals(CONTENT, content.toByteArray());
		}
	}

	@Test
	public void readsCertificatesSignerInfosTreeAndVerifies() throws Exception {
		DS_ICertificate[] certificates = service.getCertificates(new FileInputStream(signed));
		assertEquals(1, certificates.length);
		assertEquals("Mario Rossi", ((DS_IX509Certificate) certificates[0]).getSubject().getCommonName());
		// The subject serial number attribute, as country prefix and code.
		assertEquals("IT:RSSMRA80A01H501U", ((DS_IX509Certificate) certificates[0]).getSubject().getSerialNumber());

		DS_SignerInfoList signerInfos = service.getSignerInfos(new FileInputStream(signed));
		DS_ISignerInfo signerInfo = signerInfos.get(0);
		assertEquals("Mario Rossi", signerInfo.getSubjectName());
		assertEquals(BigInteger.valueOf(4097), signerInfo.getSerialNumber());
		// The signing time must be within ten minutes (600000 ms) of now, because the file was
		// signed during class setup.
		assertTrue(Math.abs(signerInfo.getSignTime().getTime() - new Date().getTime()) < 600000);

		SignatureEnvelope tree = service.getSignatureTree(new FileInputStream(signed));
		assertEquals("Mario Rossi", tree.getSignerInfoList().get(0).getSubjectName());

		DS_CertificateList valid = new DS_CertificateList();
		// The second argument collects the certificates found valid; the signer is expected in it.
		assertTrue(service.verifyEnvelope(new FileInputStream(signed), valid, new DS_CertificateList()));
		assertEquals("Mario Rossi", ((DS_IX509Certificate) valid.get(0)).getSubject().getCommonName());
	}

	@Test
	public void tamperedEnvelopeIsNeverValid() throws Exception {
		byte[] der = Files.readAllBytes(signed.toPath());
		// Finds the first byte of the attached content and flips its lowest bit, turning 'D'
		// (0x44) into 'E' (0x45).
		int at = indexOf(der, CONTENT);
		der[at] ^= 1;
		DS_CertificateList invalid = new DS_CertificateList();
		boolean valid;
		// Either a false result or an exception counts as not valid.
		try {
			valid = service.verifyEnvelope(new ByteArrayInputStream(der), new DS_CertificateList(), invalid);
		} catch (Exception e) {
			valid = false;
		}
		assertFalse(valid);
		File tampered = new File(WORK, "tampered.p7m");
		FileUtils.writeByteArrayToFile(tampered, der);
		// The applet's own check must also reject the file and leave an error message.
		assertFalse(applet.verifyEnvelop(tampered.getAbsolutePath()));
		assertNotNull(applet.getErrorMessage());
	}

	/**
	 * Compares each window of part.length bytes as a platform-charset string and returns the first
	 * match. Throws if the content never occurs.
	 */
	private static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++) {
			if (new String(data, i, part.length).equals(new String(part))) {
				return i;
			}
		}
		throw new IllegalArgumentException("content not found");
	}
}
