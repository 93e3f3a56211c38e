/*
 * Reads a local file and hands it, with a service URL, a user id and an empty password, to
 * TimeStampAutorityClient. The client's output is written to file.tsr in the working directory.
 */
package it.lanvilia.pa.kernel.ds.test;

import it.lanvilia.pa.digitalsignature.ds.bc.tsp.TimeStampAutorityClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.io.IOUtils;

public class TestMarcaTemporale {
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String MIME_RESPONSE = "application/timestamp-reply";

	/**
	 * Passes null because testTimeStamp never reads its arguments.
	 */
	public static void main(String[] args) throws NoSuchAlgorithmException {
		testTimeStamp(null);
	}

	private static void testAppletTimeStamp(Object object) {
	}

	public static void testTimeStamp(String[] args) throws NoSuchAlgorithmException {

		// The empty prefix makes both file paths relative to the working directory.
		String base = "";
        File destTs = new File(base + "file.tsr");

		String ocspUrl = "https://marte.infocert.it/cdie/HttpService";
		String userid = "tsa.user@mail.example";
		String password = "<PASSWORD>";
		// Overwrites the earlier value, so the client is always given an empty password.
		password = "";

		File p7mfile = new File(base+ "pippo.doc.p7m");
		FileInputStream inputStream = null;
		FileOutputStream efos = null;
		try {
			inputStream = new FileInputStream(p7mfile);

            // The output is opened before the client is built, so file.tsr is created or truncated
            // even when the client then fails.
            efos = new FileOutputStream(destTs);

			TimeStampAutorityClient testFirmaTemporale = new TimeStampAutorityClient(inputStream, ocspUrl, userid,
					password);

			testFirmaTemporale.write(efos);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// Both catches only print the stack trace, so main returns normally whatever fails.
			e.printStackTrace();
		} finally {
			// closeQuietly skips a null stream and swallows close errors, so a stream that never
			// opened is harmless here.
			IOUtils.closeQuietly(inputStream);
			IOUtils.closeQuietly(efos);
		}
		
	}

	
}
