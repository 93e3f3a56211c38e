/*
 * Adds a visible, detached CMS signature to a PDF, using a PKCS#11 certificate and session.
 * signDocument opens the document and picks a new or append-mode stamper. It then has
 * getPdfSignature set the signature dictionary, field position and both appearance layers, and
 * reserve space for the signature bytes. The byte ranges outside that space are signed through
 * DS_BC_Utils, and the encoded CMS structure is written into the reserved /Contents slot when the
 * appearance is closed. The appearance must be pre-closed before the range stream is read, and
 * closed once afterwards.
 */
package it.lanvilia.pa.digitalsignature.ds.bc;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;

import it.lanvilia.pa.digitalsignature.ds.DS_SignatureException;
import it.lanvilia.pa.digitalsignature.ds.bc.pkcs11.DS_BC_PKCS11Certificate;
import it.lanvilia.pa.digitalsignature.ds.bc.util.DS_BC_Utils;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISession;
import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;
import it.lanvilia.pa.digitalsignature.ds.service.DS_IPDFSignatureService;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DS_BC_PDFSignatureService implements DS_IPDFSignatureService {
	
	/**
	 * Number of hex digits reserved for the encoded signature, so the CMS bytes may take at most
	 * half of it, 5144 bytes.
	 */
	private static final int CONTENTS_SIZE = 10288;
	private static SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy (HH:mm:ss)");
	
	protected DS_BC_PDFSignatureService(){
		// Adding the provider when one of the same name is already installed leaves the existing
		// one in place, since Security.addProvider then does nothing.
		Security.addProvider(new BouncyCastleProvider());
	}

	@Override
	public void signDocument(InputStream is, OutputStream os,DS_ICertificate certificate,DS_ISession session,
							 int pageNum, float x, float y) throws DS_SignatureException {
		
		try {
			DS_BC_PKCS11Certificate cert = (DS_BC_PKCS11Certificate) certificate;
			
			List<X509Certificate> certList = new ArrayList<X509Certificate>();
		    certList.add(cert.getX509Certificate());
		    
		    PdfReader reader = new PdfReader(is , null );
		    AcroFields af = reader.getAcroFields();
		    ArrayList<String> signatureNames = af.getSignatureNames();
		    
		    PdfStamper stamper = null;
		    // A document with earlier signatures is stamped in append mode so their signed byte
		    // ranges stay unchanged; a first signature rewrites the file.
		    if( signatureNames.size() <=0 ){
		    	stamper = PdfStamper.createSignature(reader, os, '\0');
		    }
		    else {
		    	stamper = PdfStamper.createSignature(reader, os, '\0', null, true);
		    }
		    
		    PdfSignatureAppearance sap = getPdfSignature(cert, certList, signatureNames,
					stamper, pageNum,x, y);
		
		    // The whole range stream is read into memory and signed as detached content.
		    CMSTypedData data = new CMSProcessableByteArray(IOUtils
					.toByteArray(sap.getRangeStream()));
		    
		    DS_BC_SignerInfoGenerator signerInfoGenerator = DS_BC_Utils
					.createSignerInfo(data, cert, session, true);
		    
		    CMSSignedData signedData = DS_BC_Utils.generateSignature(data,
					certList, signerInfoGenerator,
					new DS_BC_CMSSignedDataGenerator(), true);
		    
		    byte[] encoded = signedData.getEncoded();
		    
		    // written as hex, so each byte takes two characters of the reserved space
		    byte[] out = new byte[CONTENTS_SIZE / 2];
		    // Copies into a zero-padded buffer; an encoding longer than the buffer makes arraycopy
		    // throw, which surfaces as ERR_UNABLETOSIGNDOCUMENT.
		    System.arraycopy(encoded, 0, out, 0, encoded.length);

		    PdfDictionary dic2 = new PdfDictionary();
		    dic2.put(PdfName.CONTENTS, new PdfString(out).setHexWriting(true));
		    sap.close(dic2);
		
		} catch (Exception e) {
			e.printStackTrace();
			throw new DS_SignatureException(DS_IErrorCode.ERR_UNABLETOSIGNDOCUMENT, new String[]{e.getMessage()});
		}	
	}

	private PdfSignatureAppearance getPdfSignature(DS_BC_PKCS11Certificate cert,
			List<X509Certificate> certList, ArrayList<String> signatureNames,
			PdfStamper stamper, int pageNum, float x, float y)
			throws IOException, DocumentException {
		PdfSignatureAppearance sap = stamper.getSignatureAppearance();
		
		// Only the certificate chain is given; no private key is set here, because the signature
		// bytes come from the PKCS#11 session later.
		sap.setCrypto(null,
				certList.toArray(new Certificate[certList.size()]), null,
				PdfSignatureAppearance.SELF_SIGNED);
		sap.setReason("Firma di approvazione.");
		sap.setExternalDigest(new byte[128], new byte[20],
				CMSSignedGenerator.ENCRYPTION_RSA);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
			
		PdfDictionary dic = new PdfDictionary();
		dic.put(PdfName.FT, PdfName.SIG);
		dic.put(PdfName.FILTER, new PdfName("Adobe.PPKLite"));
		dic.put(PdfName.SUBFILTER, new PdfName("adbe.pkcs7.detached"));
		// The same calendar feeds this signing time and the date printed in layer 2, so both show
		// the same instant.
		dic.put(PdfName.M, new PdfDate(cal));
		dic.put(PdfName.NAME, new PdfString(cert.getSubject().getCommonName()));

		// The field name counts existing signatures, so a document already holding two signatures
		// gets a field named Signature2.
		sap.setVisibleSignature(getSignPosition(stamper, pageNum, x, y),
				pageNum, "Signature" + signatureNames.size());
		
		sap.setCertificationLevel(PdfSignatureAppearance.NOT_CERTIFIED);
		sap.setCryptoDictionary(dic);
		
		sap.setAcro6Layers(true);
		
		personalizeLayer0(sap);
		
		personalizeLayer2(cert, sap,cal);
		
		HashMap<PdfName, Integer> exclusionSizes = new HashMap<PdfName, Integer>();
		
		// The two extra bytes cover the angle brackets that delimit a PDF hex string around the
		// reserved digits.
		exclusionSizes.put(PdfName.CONTENTS, CONTENTS_SIZE + 2);
		// preClose fixes the byte ranges and the reserved gap; only after this can signDocument
		// read the range stream.
		sap.preClose(exclusionSizes);
		
		return sap;
	}

	private void personalizeLayer2(DS_BC_PKCS11Certificate cert, PdfSignatureAppearance sap, Calendar cal) throws DocumentException 
	{		
		PdfTemplate n2 = sap.getLayer(2);
		ColumnText ct = new ColumnText(n2);
		// The column covers the whole bounding box of layer 2, so the text table fills the visible
		// field.
		ct.setSimpleColumn(n2.getBoundingBox().getLeft(), n2.getBoundingBox().getBottom(), n2.getBoundingBox().getRight(), n2.getBoundingBox().getTop());
		
		Paragraph p = new Paragraph("Firmato da "+cert.getSubject().getCommonName() + "\nIl "+formatter.format(cal.getTime()));
		PdfPTable table = new PdfPTable(1);
		table.setWidthPercentage(100);
		
		PdfPCell cell;
		
		cell = new PdfPCell(p);
		cell.setBorder(Rectangle.NO_BORDER);
		// A fixed height equal to the layer's height, together with middle alignment, centres the
		// two text lines vertically in the field.
		cell.setFixedHeight(n2.getBoundingBox().getHeight());
		cell.setHorizontalAlignment(Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);
		
		ct.addElement(table);
		ct.go();
	}

	private void personalizeLayer0(PdfSignatureAppearance sap)
			throws BadElementException, MalformedURLException, IOException,
			DocumentException {
		PdfTemplate n0 = sap.getLayer(0);		
		float x1 = n0.getBoundingBox().getLeft();
		float y1 = n0.getBoundingBox().getBottom();
			
		Image img = Image.getInstance(DS_BC_PDFSignatureService.class.getResource("/it/lanvilia/pa/digitalsignature/ds/applet/gui/images/signature.png"));
		// The image is anchored one point inside the layer's lower-left corner and drawn at the
		// size it loads with.
		img.setAbsolutePosition(x1+1, y1+1);
		n0.addImage(img);
	}

	private Rectangle getSignPosition(PdfStamper stamper, int pageNum, float x, float y)
	{
		Utils.logMessage("getSignPosition x:"+x+" y:"+y+" pageNum:"+pageNum, DS_BC_PDFSignatureService.class.getName());
		
		float pageWidth = stamper.getReader().getPageSize(pageNum)
				.getWidth();

		float pageHeight = stamper.getReader().getPageSize(pageNum)
				.getHeight();

		// x and y are percentages, of the page width from the left and of the page height from the
		// top. For a 595 by 842 page with x 10 and y 20: llx 59.5, ury 673.6, lly 617.6, urx
		// 239.5, giving a fixed 180 by 56 box.
		float llx = x * pageWidth / 100;

		float ury = (100 - y) * pageHeight / 100;
		float lly = ury - 56;

		float urx = llx + 180;
		return new Rectangle(llx, lly, urx, ury);
	}
}
