package it.lanvilia.pa.digitalsignature.ds.ocf.pcsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.lanvilia.pa.digitalsignature.ds.ocf.util.DS_OCF_CardInfo;

import java.util.List;

import opencard.core.OpenCardException;

import org.junit.After;
import org.junit.Test;

/**
 * Cards through the OpenCard stand-in: the PC/SC helper's module lookup and ReadFile2.
 */
public class SmartCardTest {

	@After
	public void noCard() {
		System.clearProperty("opencard.card.dir");
	}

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
	public void helperFindsTheModuleOfTheCardByItsAtr() throws Exception {
		System.setProperty("opencard.card.dir", "stubs/card");
		List<DS_OCF_CardInfo> cards = new DS_OCF_PCSCHelper(true).findCards();
		assertEquals(1, cards.size());
		assertEquals("/usr/lib/softhsm/libsofthsm2.so", cards.get(0).getPKCS11LibraryName());
		assertEquals("3B8F8001804F0CA000000306030001000000006A", cards.get(0).getModuleAtr());

		System.clearProperty("opencard.card.dir");
		try {
			new DS_OCF_PCSCHelper(false).findCards();
			fail("cards without a reader");
		} catch (OpenCardException e) {
			// the caller falls back to the configured module list
		}
	}

	@Test
	public void readFile2PrintsFileC009OrTheOpenCardError() throws Exception {
		String output = readFile2("stubs/card");
		assertTrue(output, output.contains("MARIO ROSSI        RSSMRA70A01H501S"));
		String noCard = readFile2("target/no-such-card");
		assertTrue(noCard, noCard.contains("opencard.core.OpenCardException: No card terminal"));
	}
}
