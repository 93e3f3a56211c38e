/*
 * Starts a TSA server in a daemon thread once and signs through one shared OpenDS_Manager whose
 * PIN dialogs are answered automatically. It checks the time stamps that the manager and the
 * lower-level classes produce: m7m creation and reading, signature time stamps, the
 * TestMarcaTemporale program in a child JVM, the TCP client, a damaged container, and the error
 * when no TSA answers. All tests write under target/timestampjobs and share the one manager, which
 * is released after the last test.
 */
package it.lanvilia.pa.digitalsignature.civilia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.lanvilia.pa.digitalsignature.civilia.civiliaopen.OpenDS_Manager;
import it.lanvilia.pa.digitalsignature.civilia.util.signers.SignerType;
import it.lanvilia.pa.digitalsignature.civilia.util.signers.SignerUtil;
import it.lanvilia.pa.digitalsignature.civilia.util.signers.TsrSigner;
import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.DS_SignatureException;
import it.lanvilia.pa.digitalsignature.testutil.DialogAnswerer;
import it.lanvilia.pa.digitalsignature.testutil.TestInstall;
import it.lanvilia.pa.digitalsignature.testutil.TestServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tsastub.TsaServer;

/**
 * Time stamps against the TSA stand-in on the configured ports (http 3180, tcp 3318, https 443): the
 * m7m round trip through OpenDS_Manager, TestMarcaTemporale, the TCP client and a damaged container.
 */
public class TimeStampJobsTest {

	private static final File WORK = new File("target/timestampjobs");
	private static DialogAnswerer answerer;
	private static OpenDS_Manager manager;

	@BeforeClass
	public static void startTsa() throws Exception {
		// TsaServer.main runs on this thread; the daemon flag lets the JVM exit without stopping
		// it.
		Thread tsa = new Thread(() -> {
			try {
				TsaServer.main(new String[] { "3180", "3318", TestServer.TOKEN.getPath(), "443" });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		tsa.setDaemon(true);
		tsa.start();
		// A fixed pause gives the server time to open its ports before the first test connects.
		Thread.sleep(1000);
		// Answers the signing dialogs with this PIN and OK until finish is called.
		answerer = DialogAnswerer.pinAndOk("12345678");
		manager = new OpenDS_Manager(WORK + "/logs", TestInstall.prepare().getPath());
	}

	@AfterClass
	public static void release() {
		manager.release();
		answerer.finish();
	}

	@Test
	public void signedWithTimeStampM7mGivesBackTheContentAndAValidStamp() throws Exception {
		File document = new File(WORK, "verbale.txt");
		FileUtils.writeStringToFile(document, "Verbale con marca temporale", "UTF-8");
		File m7m = new File(WORK, "verbale.txt.m7m");
		// signDocumentWithTimeStamp returns the path of the container it wrote.
		assertEquals(m7m.getPath(), manager.signDocumentWithTimeStamp(document.getPath(), m7m.getPath()));

		M7mReader reader = new M7mReader();
		reader.read(m7m);
		TsrSigner tsr = new TsrSigner();
		assertTrue(tsr.isSignedType(reader.getTsr()));
		TimeStampToken token = tsr.getTimeStampToken();
		token.validate(TestServer.certificate("tsa.pem"), "BC");
		// The stamp covers the p7m bytes: its imprint is their SHA-256.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(reader.getP7m()), token.getTimeStampInfo().getMessageImprintDigest());
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSigner(TestServer.key("tsa.key"), TestServer.certificate("tsa.pem"), CMSSignedDataGenerator.DIGEST_SHA256);
		// Wraps the token in a further CMS envelope signed with the TSA key. TsrSigner must still
		// find the same token inside.
		byte[] wrapped = generator.generate(new CMSProcessableByteArray(token.getEncoded()), true, "BC").getEncoded();
		assertTrue(tsr.isSignedType(wrapped));
		assertArrayEquals(token.getEncoded(), tsr.getTimeStampToken().getEncoded());

		File content = new File(WORK, "verbale.out.txt");
		// getEnvelopedData must give back the original text from the m7m.
		assertTrue(manager.getEnvelopedData(m7m.getPath(), content.getPath()));
		assertEquals("Verbale con marca temporale", FileUtils.readFileToString(content, "UTF-8"));
	}

	@Test
	public void signingFailureGivesNoContainer() throws Exception {
		// A missing input file gives null instead of a container.
		assertNull(manager.signDocumentWithTimeStamp(new File(WORK, "assente.txt").getPath(), new File(WORK, "assente.m7m").getPath()));
	}

	@Test
	public void signatureTimeStampIsAddedToTheSigner() throws Exception {
		File document = new File(WORK, "atto.txt");
		FileUtils.writeStringToFile(document, "Atto con firma marcata", "UTF-8");
		File p7m = new File(WORK, "atto.txt.p7m");
		assertTrue(manager.signDocument(document.getPath(), p7m.getPath()));
		AddSignatureStamp stamp = new AddSignatureStamp();
		stamp.initializeTsdata("localhost", 3318, "1.3.6.1.4.1.99999.1.2");
		// Goes over TCP to port 3318 and adds the token to the signer's unsigned attributes, where
		// the lines below read it back.
		stamp.addSignatureTimestamp(p7m);

		SignerInformation signer = (SignerInformation) new CMSSignedData(new FileInputStream(p7m)).getSignerInfos().getSigners().iterator().next();
		TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes()
				.get(TimeStampService.id_signatureTimeStampToken).getAttrValues().getObjectAt(0).getDERObject().getEncoded()));
		token.validate(TestServer.certificate("tsa.pem"), "BC");
		// A signature time stamp covers the signature value, not the document.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	public void testMarcaTemporaleWritesTheStampOfPippoDocP7mFromTheHttpsTsa() throws Exception {
		File folder = new File(WORK, "marca");
		File p7m = new File(folder, "pippo.doc.p7m");
		File document = new File(folder, "pippo.doc");
		FileUtils.writeStringToFile(document, "Documento da marcare", "UTF-8");
		assertTrue(manager.signDocument(document.getPath(), p7m.getPath()));

		// The child JVM resolves host names through the given hosts file and trusts certificates
		// from the given truststore. It runs in folder, where pippo.doc.p7m lies and where it
		// writes file.tsr.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djdk.net.hosts.file=" + new File(TestServer.TOKEN, "hosts").getAbsolutePath(),
				"-Djavax.net.ssl.trustStore=" + new File(TestServer.TOKEN, "truststore.p12").getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), "it.lanvilia.pa.kernel.ds.test.TestMarcaTemporale")
				.directory(folder).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes());
		// The child's output becomes the failure message if it exits with a non-zero code.
		assertEquals(output, 0, process.waitFor());
		TimeStampToken token = new TimeStampToken(new CMSSignedData(
				Base64.decodeBase64(Files.readAllBytes(new File(folder, "file.tsr").toPath()))));
		token.validate(TestServer.certificate("tsa.pem"), "BC");
		assertArrayEquals(output, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(p7m.toPath())),
				token.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	public void tcpClientGetsATokenForTheData() throws Exception {
		byte[] data = "firma".getBytes();
		TimeStampToken token = new TimeStampService("localhost", 3318, "1.3.6.1.4.1.99999.1.2").requestTimeStamp(data);
		token.validate(TestServer.certificate("tsa.pem"), "BC");
		// The policy sent in the request comes back in the token.
		assertEquals("1.3.6.1.4.1.99999.1.2", token.getTimeStampInfo().getPolicy());
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), token.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	public void damagedContainerLosesItsPartsAndGivesNoContent() throws Exception {
		ByteArrayOutputStream saved = new ByteArrayOutputStream();
		// Tiny byte arrays are enough here, since the saver does not check what the parts contain.
		M7mSaver.saveM7m(saved, "a.p7m", new byte[] { 1, 2, 3 }, "a.tsr", new byte[] { 4, 5 });
		M7mReader reader = new M7mReader();
		reader.read(saved.toByteArray());
		assertEquals("a.p7m", reader.getP7mFileName());
		assertEquals("a.tsr", reader.getTsrFileName());
		assertArrayEquals(new byte[] { 4, 5 }, reader.getTsr());

		// Keeps only the first half of the bytes, so the second part, the reply, is lost or
		// incomplete.
		byte[] damaged = Arrays.copyOf(saved.toByteArray(), saved.size() / 2);
		M7mReader damagedReader = new M7mReader();
		// Either reading throws or it yields no reply; both outcomes are accepted.
		try {
			damagedReader.read(damaged);
			assertNull(damagedReader.getTsr());
		} catch (Exception e) {
			// an unreadable container is an error too
		}
		File intact = new File(WORK, "intact.m7m");
		File cut = new File(WORK, "cut.m7m");
		FileUtils.writeByteArrayToFile(intact, saved.toByteArray());
		FileUtils.writeByteArrayToFile(cut, damaged);
		assertEquals(SignerType.M7M, SignerUtil.newInstance().getSignerManager(intact).getFormat());
		// Neither signer class recognises the cut file, so getSignerManager finds none and returns
		// null.
		assertNull(SignerUtil.newInstance().getSignerManager(cut));
	}

	@Test
	public void tsaNotRunningIsAnErrorNotAFile() throws Exception {
		File signed = new File(WORK, "solo.p7m");
		FileUtils.writeStringToFile(signed, "x", "UTF-8");
		try {
			DS_ObjectFactory.getInstance().getCMSSignatureService().createTimeStamp(new FileInputStream(signed), signed.getPath(),
					new ByteArrayOutputStream(), "http://localhost:1/tsa", null, null);
			fail("time stamp without a TSA");
		} catch (DS_SignatureException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("marca temporale"));
		}
	}
}
