/*
 * Checks that CrlUpdater fills the CA/CRL database from a trusted list and CRL served by a local
 * TestServer and by an LDAP directory run through stubs/ldap.sh. It also checks that
 * OpenDS_Manager.verifySignature reports the certificate state of one file signed during class
 * setup. Setup registers BouncyCastle, prepares an install, starts the http server and the
 * directory, and signs. Teardown releases them in turn. Each test changes what is served, runs the
 * updater in this JVM, then either queries the database or verifies the signed file and matches
 * the one new dialog text the answerer recorded. The static manager, answerer and signed file are
 * shared, so database rows from one update stay until the next.
 */
package it.lanvilia.pa.digitalsignature.civilia.verify.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.lanvilia.pa.digitalsignature.civilia.civiliaopen.CrlUpdater;
import it.lanvilia.pa.digitalsignature.civilia.civiliaopen.OpenDS_Manager;
import it.lanvilia.pa.digitalsignature.testutil.DialogAnswerer;
import it.lanvilia.pa.digitalsignature.testutil.TestInstall;
import it.lanvilia.pa.digitalsignature.testutil.TestServer;

import java.io.File;
import java.security.Security;
import java.sql.ResultSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The trust jobs: the CA/CRL database filled from a served trusted list and CRL, and the
 * certificate check of a signed file against it.
 */
public class TrustJobsTest {

	/**
	 * Log directory given both to the manager and, as the first argument, to CrlUpdater.main.
	 */
	private static final String LOGS = "target/trustjobs/logs";
	private static File installPath;
	private static TestServer server;
	private static DialogAnswerer answerer;
	private static OpenDS_Manager manager;
	/**
	 * Made once in setup; every certificate check in this class verifies this same file.
	 */
	private static File signed;

	@BeforeClass
	public static void signAFile() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		installPath = TestInstall.prepare();
		server = new TestServer();
		// The directory stays up for the whole class, except for a short stop inside the first
		// test.
		ldap("start");
		// Enters 12345678 at the PIN prompt, presses OK on dialogs and keeps their texts, which
		// assertCheckResult counts and reads.
		answerer = DialogAnswerer.pinAndOk("12345678");
		manager = new OpenDS_Manager(LOGS, installPath.getPath());
		File document = new File("target/trustjobs/delibera.txt");
		FileUtils.writeStringToFile(document, "Delibera da verificare", "UTF-8");
		signed = new File("target/trustjobs/delibera.txt.p7m");
		// Every verification test depends on this file, so a failed signature stops the class
		// here.
		assertTrue(manager.signDocument(document.getPath(), signed.getPath()));
	}

	@AfterClass
	public static void stop() {
		// The ldap call throws a checked exception that this method does not declare, so the
		// failure is rethrown unchecked.
		manager.release();
		server.stop();
		answerer.finish();
		try {
			ldap("stop");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds "bash stubs/ldap.sh <verb> target/ldap <rest...>". For example, ldap("crl",
	 * "target/ldap/ca.crl") gives five entries with the file path last. At least one argument is
	 * needed, since args[0] is the verb.
	 */
	private static void ldap(String... args) throws Exception {
		String[] command = new String[args.length + 3];
		command[0] = "bash";
		command[1] = "stubs/ldap.sh";
		command[2] = args[0];
		command[3] = "target/ldap";
		System.arraycopy(args, 1, command, 4, args.length - 1);
		// The script's output goes to the test log, and its exit code must be 0.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/**
	 * Serves the CRL over http and ldap, the signer's two distribution points.
	 */
	private static void serveCrl(byte[] crl) throws Exception {
		// The same bytes are published at both points, so either download yields the same
		// revocation list.
		server.put("/ca.crl", crl);
		File file = new File("target/ldap/ca.crl");
		FileUtils.writeByteArrayToFile(file, crl);
		ldap("crl", file.getPath());
	}

	private static void updateDatabase(byte[] trustedList, byte[] crl) throws Exception {
		server.put("/tsl.xml", trustedList);
		serveCrl(crl);
		// Runs the updater synchronously through its main method, with the log directory and the
		// install path.
		CrlUpdater.main(new String[] { LOGS, installPath.getPath() });
	}

	/**
	 * verifySignature must return true even for revoked or unknown certificates, because the
	 * result is read from exactly one new dialog text. On a mismatch, that text becomes the
	 * failure message.
	 */
	private static void assertCheckResult(String expected) {
		int before = answerer.seen().size();
		assertTrue(manager.verifySignature(signed.getPath()));
		List<String> seen = answerer.seen();
		assertEquals(before + 1, seen.size());
		assertTrue(seen.get(before), seen.get(before).contains(expected));
	}

	/**
	 * Two minutes, covering two updater runs and a directory stop and restart.
	 */
	@Test(timeout = 120000)
	public void updaterFillsTheDatabaseFromTheTrustedListAndTheStoredCertificatesCrls() throws Exception {
		// Places the signer's certificate in the install's store; the two URIs expected below are
		// that certificate's distribution points.
		File stored = new File(installPath, "tal/certificates/TestCA4097.cer");
		FileUtils.copyFile(new File(TestServer.TOKEN, "signer.der"), stored);
		// A second stored certificate is read after the first one's CRL rows are written.
		File storedTwice = new File(installPath, "tal/certificates/TestCA4097-2.cer");
		FileUtils.copyFile(stored, storedTwice);
		try {
			// The CRL lists serials 4097, 77 and 2^40+77 = 1099511627853. The last one needs more
			// than 32 bits.
			updateDatabase(TestServer.trustedList(TestServer.certificate("ca.pem")), TestServer.crl(4097, 77, (1L << 40) + 77));
		} finally {
			// Deleted in finally, so the copy is gone even when the update throws.
			storedTwice.delete();
		}

		// The updater ran in this JVM, so the DbConnection singleton reads the database it just
		// wrote.
		java.sql.Connection conn = DbConnection.getInstance().getReadOnlyConnection();
		ResultSet ca = conn.createStatement().executeQuery("SELECT ID, CN FROM CALIST");
		assertTrue(ca.next());
		assertEquals("Test CA", ca.getString("CN"));
		// Ordering by URI puts the http entry before the ldap one, because 'h' sorts before 'l'.
		ResultSet uri = conn.createStatement().executeQuery("SELECT URI FROM URILIST ORDER BY URI");
		assertTrue(uri.next());
		assertEquals("http://localhost:18080/ca.crl", uri.getString(1));
		assertTrue(uri.next());
		assertEquals("ldap://localhost:3389/cn=TestCA?certificateRevocationList;binary", uri.getString(1));
		// DISTINCT merges serials that appear in more than one row. The order is 77, 4097, then
		// 1099511627853.
		ResultSet crl = conn.createStatement().executeQuery("SELECT DISTINCT SERIAL FROM CRLLIST ORDER BY SERIAL");
		assertTrue(crl.next());
		assertEquals(77, crl.getInt(1));
		assertTrue(crl.next());
		assertEquals(4097, crl.getInt(1));
		assertTrue(crl.next());
		// Read as a long because the value exceeds the int range.
		assertEquals((1L << 40) + 77, crl.getLong(1));

		// The directory is down: only the http CRL is taken, under its own URI.
		ldap("stop");
		// The new CRL goes to the http point only.
		server.put("/ca.crl", TestServer.crl(4097));
		CrlUpdater.main(new String[] { LOGS, installPath.getPath() });
		// Restarted for the next test and for the stop in teardown.
		ldap("start");
		uri = DbConnection.getInstance().getReadOnlyConnection().createStatement().executeQuery("SELECT URI FROM URILIST");
		assertTrue(uri.next());
		assertEquals("http://localhost:18080/ca.crl", uri.getString(1));
		// The ldap URI is no longer listed after this update, so URILIST holds only what the last
		// run read.
		assertFalse(uri.next());
		// Removes the signer certificate from the store once the checks have passed.
		stored.delete();
	}

	@Test
	public void certificateCheckGivesNotFoundValidAndRevoked() throws Exception {
		// The trusted list carries only the tsa certificate, so the signer's CA is absent.
		updateDatabase(TestServer.trustedList(TestServer.certificate("tsa.pem")), TestServer.crl());
		assertCheckResult("Certificato di CA non trovato");

		// With ca.pem listed and an empty CRL, the signer's CA is found and nothing is revoked.
		updateDatabase(TestServer.trustedList(TestServer.certificate("ca.pem")), TestServer.crl());
		assertCheckResult("Certificato di CA valido");

		// Only the served CRL changes and no update runs, yet the next check reports a revocation.
		serveCrl(TestServer.crl(4097));
		assertCheckResult("Certificato revocato");

		// Both CRL URIs now in the database: the check reads it and downloads nothing.
		updateDatabase(TestServer.trustedList(TestServer.certificate("ca.pem")), TestServer.crl(4097));
		// The served CRL is emptied after the update, yet revoked is still reported.
		serveCrl(TestServer.crl());
		assertCheckResult("Certificato revocato");

		// A serial that differs from the signer's only above 32 bits is another certificate.
		updateDatabase(TestServer.trustedList(TestServer.certificate("ca.pem")), TestServer.crl((1L << 32) + 4097));
		assertCheckResult("Certificato di CA valido");
	}
}
