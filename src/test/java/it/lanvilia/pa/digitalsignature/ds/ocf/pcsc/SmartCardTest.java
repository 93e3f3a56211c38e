/*
 * Checks card handling through the card directory named by the opencard.card.dir system property.
 * With stubs/card set, the device service picks a module named for the card and finds one slot
 * with a token; with the property cleared, the same service falls back to a library path.
 * ReadFile2 runs in a separate JVM, and its output is checked for the card file's contents or the
 * OpenCard error.
 */
package it.lanvilia.pa.digitalsignature.ds.ocf.pcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11.DS_IAIK_DeviceService;

import org.junit.After;
import org.junit.Test;

/**
 * Cards through the OpenCard stand-in: the device service's module lookup by card and ReadFile2.
 */
public class SmartCardTest {

	/**
	 * Runs after every test, so a failed assertion doesn't leave the card directory set for the
	 * next test.
	 */
	@After
	public void noCard() {
		System.clearProperty("opencard.card.dir");
	}

	/**
	 * Starts ReadFile2 in a new JVM with this classpath and the given card directory, with stderr
	 * merged into stdout. It reads all output before waitFor and fails, with that output as the
	 * message, unless the exit code is 0.
	 */
	private static String readFile2(String cardDir) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Dopencard.card.dir=" + cardDir, "-cp", System.getProperty("java.class.path"),
				"it.lanvilia.pa.kernel.ds.smartcard.ReadFile2").redirectErrorStream(true);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes());
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	@Test
	public void deviceServiceTakesTheModuleOfTheCardOrFallsBackToTheModuleList() throws Exception {
		System.setProperty("opencard.card.dir", "stubs/card");
		DS_IAIK_DeviceService service = new DS_IAIK_DeviceService();
		service.init();
		assertEquals("SoftHSM2 (carta di prova)", service.getModules()[0].getName());
		assertEquals(1, service.getSlotWithToken().length);
		service.finalize(null);

		// The same instance is initialised again after finalize; this time no card directory is
		// set, so it takes the module list's library path.
		System.clearProperty("opencard.card.dir");
		service.init();
		assertEquals("/usr/lib/softhsm/libsofthsm2.so", service.getModules()[0].getName());
		service.finalize(null);
	}

	@Test
	public void readFile2PrintsFileC009OrTheOpenCardError() throws Exception {
		String output = readFile2("stubs/card");
		assertTrue(output, output.contains("MARIO ROSSI        RSSMRA70A01H501S"));
		// Even without a card terminal, ReadFile2 must exit with 0, which readFile2 checks, and
		// print the OpenCardException.
		String noCard = readFile2("target/no-such-card");
		assertTrue(noCard, noCard.contains("opencard.core.OpenCardException: No card terminal"));
	}
}
