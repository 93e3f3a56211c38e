package it.lanvilia.pa.digitalsignature.testutil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * The install path as the README has the user lay it out: install/ copied to ~/civilia.
 */
public final class TestInstall {

	private TestInstall() {
	}

	public static File prepare() throws IOException {
		File installPath = new File(System.getProperty("user.home"), "civilia");
		if (!new File(installPath, "tal/data/caCrlDb.script").exists()) {
			FileUtils.copyDirectory(new File("install"), installPath);
		}
		return installPath;
	}
}
