/*
 * Signs freshly made two-page PDFs through OpenDS_Manager, with the token PIN answered by a
 * DialogAnswerer. The results are checked twice: with iText's AcroFields and PdfPKCS7 for each
 * signature field, and by counting valid signatures in the pdfsig report. One test checks the
 * stamp's page and size. The other signs the same file twice in place and checks the two
 * revisions.
 */
package it.lanvilia.pa.digitalsignature.ds.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.lanvilia.pa.digitalsignature.civilia.civiliaopen.OpenDS_Manager;
import it.lanvilia.pa.digitalsignature.testutil.DialogAnswerer;
import it.lanvilia.pa.digitalsignature.testutil.TestInstall;
import it.lanvilia.pa.digitalsignature.testutil.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

/**
 * PDF signing with a visible stamp through OpenDS_Manager, checked with iText and pdfsig.
 */
public class PdfJobsTest {

	private static final File WORK = new File("target/pdfjobs");
	private static DialogAnswerer answerer;
	private static OpenDS_Manager manager;

	@BeforeClass
	public static void start() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		FileUtils.deleteDirectory(WORK);
		WORK.mkdirs();
		answerer = DialogAnswerer.pinAndOk("12345678");
		// Logs go under the work directory, and the install comes from TestInstall.prepare.
		manager = new OpenDS_Manager(WORK + "/logs", TestInstall.prepare().getPath());
	}

	@AfterClass
	public static void release() {
		manager.release();
		answerer.finish();
	}

	/**
	 * Writes "Pagina uno" and "Pagina due" on separate pages, so page numbers 1 and 2 both exist.
	 */
	private static File twoPagePdf(String name) throws Exception {
		File pdf = new File(WORK, name);
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(pdf));
		document.open();
		document.add(new Paragraph("Pagina uno"));
		document.newPage();
		document.add(new Paragraph("Pagina due"));
		document.close();
		return pdf;
	}

	/**
	 * Each named signature must verify and carry the CN Mario Rossi. pdfsig must then report the
	 * same count of valid signatures. Splitting with limit -1 keeps trailing empty pieces, so two
	 * matches give three pieces, which counts as 2.
	 */
	@SuppressWarnings("unchecked")
	private static void assertSignaturesValid(File pdf, int count) throws Exception {
		AcroFields fields = new PdfReader(pdf.getPath()).getAcroFields();
		ArrayList<String> names = fields.getSignatureNames();
		assertEquals(count, names.size());
		for (String name : names) {
			PdfPKCS7 pkcs7 = fields.verifySignature(name);
			assertTrue(name, pkcs7.verify());
			assertEquals("Mario Rossi", PdfPKCS7.getSubjectFields(pkcs7.getSigningCertificate()).getField("CN"));
		}
		Process pdfsig = new ProcessBuilder("pdfsig", pdf.getPath()).redirectErrorStream(true).start();
		String report = new String(pdfsig.getInputStream().readAllBytes());
		assertEquals(report, count, report.split("Signature Validation: Signature is Valid", -1).length - 1);
	}

	@Test
	public void signsAPdfWithAVisibleStampOnTheChosenPage() throws Exception {
		File pdf = twoPagePdf("atto.pdf");
		File signed = new File(WORK, "atto-firmato.pdf");
		// Arguments after the paths are the page (2) and the stamp position (10, 20).
		assertTrue(manager.signPdfDocument(pdf.getPath(), signed.getPath(), 2, 10, 20));
		// No intermediate file named after the input is left behind.
		assertFalse(new File(pdf.getPath() + ".p7m.pdf").exists());
		assertSignaturesValid(signed, 1);
		AcroFields fields = new PdfReader(signed.getPath()).getAcroFields();
		// For each field, getFieldPositions gives page, llx, lly, urx and ury. The stamp must be
		// on page 2 and measure 180 by 56 points, within 0.5.
		float[] position = fields.getFieldPositions("Signature0");
		assertEquals(2, (int) position[0]);
		assertEquals(180, position[3] - position[1], 0.5);
		assertEquals(56, position[4] - position[2], 0.5);
	}

	@Test
	public void secondSignatureIsAnotherRevisionAndTheFirstStaysValid() throws Exception {
		File pdf = twoPagePdf("contratto.pdf");
		// Without an output path, the file is signed in place. The second stamp sits at x 50 on
		// the same page.
		assertTrue(manager.signPdfDocument(pdf.getPath(), 1, 10, 20));
		assertTrue(manager.signPdfDocument(pdf.getPath(), 1, 50, 20));
		assertSignaturesValid(pdf, 2);
		AcroFields fields = new PdfReader(pdf.getPath()).getAcroFields();
		// Each signature is its own revision. The first one covers only revision 1, yet it passed
		// the check above.
		assertEquals(1, fields.getRevision("Signature0"));
		assertEquals(2, fields.getRevision("Signature1"));
		assertFalse(fields.signatureCoversWholeDocument("Signature0"));
	}
}
