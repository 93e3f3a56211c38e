/*
 * Tests the applet's start in two ways. runHost launches a separate JVM that runs
 * applethost.AppletHost on the applet class under a chosen user.home, passes method names through,
 * and returns the combined output. The first test checks the out path, the slot event thread and
 * the copying of the native libraries into a fresh home, then starts again on that home and
 * expects the installation check to pass. The second test removes the library properties file in
 * the working directory, signs in-process through TestApplet, and expects a module dialog and a
 * rewritten file.
 */
package it.lanvilia.pa.digitalsignature.ds.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceLibrary;
import it.lanvilia.pa.digitalsignature.testutil.DialogAnswerer;
import it.lanvilia.pa.digitalsignature.testutil.TestApplet;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * The applet's start: through the host stand-in in a JVM of its own, and the module choice of the
 * first signature when no module list is configured.
 */
public class AppletStartTest {

	/**
	 * The child uses the same java binary, library path and classpath. The two flags open the
	 * PKCS#11 wrapper and the internal loader packages to unnamed-module code. Arguments after the
	 * applet class name, such as "getOutPath", are passed on.
	 */
	private static String runHost(File home, String... call) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"--add-exports=jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
				"--add-opens=java.base/jdk.internal.loader=ALL-UNNAMED", "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
				"applethost.AppletHost", "it.lanvilia.pa.kernel.ds.applet.DS_SignatureApplet"));
		command.addAll(Arrays.asList(call));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so the child never blocks on a full pipe.
		String output = new String(process.getInputStream().readAllBytes());
		// A nonzero exit fails the test and shows the child's whole output.
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	@Test
	public void initSetsOutPathStartsTheDeviceServiceAndInstallsTheLibraries() throws Exception {
		File home = new File("target/appletstart/home");
		// A fresh home makes the first run find the libraries missing and copy them.
		FileUtils.deleteDirectory(home);
		FileUtils.copyFileToDirectory(new File(DS_DeviceLibrary.DEFAULT_LIBRARY_PRPS_FILE), home);

		String first = runHost(home, "getOutPath");
		assertTrue(first, first.contains("init: isOnError=false"));
		// The out path is expected under the given home, named civiliaSignedDoc.
		assertTrue(first, first.contains("getOutPath returned: " + new File(home, "civiliaSignedDoc").getAbsolutePath()));
		assertTrue(first, first.contains("Inited [1] modules!"));
		assertTrue(first, first.contains("SlotEventHandler][MESSAGE] Thread started!"));
		assertTrue(first, first.contains("Library [pkcs11wrapper.dll] not present!"));
		for (String library : new String[] { "pkcs11wrapper.dll", "OCFPCSC1.dll" }) {
			// Each installed library must match, byte for byte, the classpath resource of the same
			// name.
			assertArrayEquals(AppletStartTest.class.getResourceAsStream("/" + library).readAllBytes(), Files.readAllBytes(new File(home, "civilia/dll/" + library).toPath()));
		}

		// Same home, no method call: the libraries installed by the first run are now found.
		String second = runHost(home);
		assertTrue(second, second.contains("Installation checked successfully!"));
	}

	@Test
	public void firstSignatureWithoutModuleListAsksForTheModuleAndWritesTheChosenOne() throws Exception {
		File config = new File(DS_DeviceLibrary.DEFAULT_LIBRARY_PRPS_FILE);
		// Saved so that the finally block can restore the file for other tests.
		byte[] configured = Files.readAllBytes(config.toPath());
		config.delete();
		DialogAnswerer answerer = DialogAnswerer.pinAndOk("12345678");
		DS_SignatureApplet applet = TestApplet.start();
		try {
			File document = new File("target/appletstart/nota.txt");
			FileUtils.writeStringToFile(document, "nota", "UTF-8");
			String signed = applet.signDocument(document.getAbsolutePath());
			assertFalse(applet.getErrorMessage(), applet.isOnError());
			assertTrue(new File(signed).length() > 0);
			// After the dialog, the file holds exactly one line naming the SoftHSM2 module.
			assertEquals("kernel.ds.driver.pkcs11.list=/usr/lib/softhsm/libsofthsm2.so", new String(Files.readAllBytes(config.toPath()), "UTF-8"));
			// The first recorded dialog is the module choice, since its text mentions PKCS#11.
			assertTrue(answerer.seen().toString(), answerer.seen().get(0).contains("PKCS#11"));
		} finally {
			applet.destroy();
			answerer.finish();
			Files.write(config.toPath(), configured);
		}
	}
}
