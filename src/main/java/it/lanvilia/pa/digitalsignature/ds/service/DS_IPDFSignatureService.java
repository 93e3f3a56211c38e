package it.lanvilia.pa.digitalsignature.ds.service;

import it.lanvilia.pa.digitalsignature.ds.DS_SignatureException;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISession;

import java.io.InputStream;
import java.io.OutputStream;

public interface DS_IPDFSignatureService {
	/**
	 * Digitally sign a PDF document
	 * @param inStream the content to sign
	 * @param outStream the output stream to which signed content will be written
	 * @param certificate the certificate to use for the signature
	 * @param session the digital device to use to sign the document
	 * @param page the page to which the signature stamp (viewable) will be added
	 * @param X the X coordinate of the signature stamp
	 * @param Y the Y coordinate of the signature stamp
	 * @throws DS_SignatureException if any internal error occurs
	 */
	public void signDocument(InputStream inStream,
							 OutputStream outStream,
							 DS_ICertificate certificate,
							 DS_ISession session,
							 int page,
							 float X,
							 float Y) throws DS_SignatureException;
}
