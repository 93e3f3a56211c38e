package it.lanvilia.pa.digitalsignature.ds.service;

import it.lanvilia.pa.digitalsignature.ds.DS_SignatureException;
import it.lanvilia.pa.digitalsignature.ds.SignatureEnvelope;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateList;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_SignerInfoList;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISession;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;

/**
 * Interface for the signature service provider implementation.
 */
public interface DS_ISignatureService {
	
	/**
	 * Signs an exploded envelope
	 * @param inStream
	 * @param outStream
	 * @param certificate
	 * @param session
	 * @throws DS_SignatureException
	 */
	public void signDocument(InputStream inStream,
			 					   OutputStream outStream,
			 					   DS_ICertificate certificate,
			 					   DS_ISession session) throws DS_SignatureException;
	
	
	/**
	 * Adds a signature to a regular envelope
	 * @param inStream
	 * @param outStream
	 * @param certificate
	 * @param session
	 * @throws DS_SignatureException
	 */
	public void addSignToDocument(InputStream inStream,
								 OutputStream outStream,
								 DS_ICertificate certificate,
								 DS_ISession session) throws DS_SignatureException;
	
	/**
	 * Return the content of the envelope
	 * @param outStream the output stream where the signed content will be placed
	 * @param inStream the content to verify
	 * @param bSkipVerification if true verification will be a light consistency check (NOT recommended)
	 * @throws DS_SignatureException if any internal error occurs
	 */
	public void getEnvelopeData(OutputStream outStream, InputStream inStream, boolean bSkipVerification) throws DS_SignatureException ;
	
	/**
	 * Returns a list of DS_ICertificate extracted from the specified signed envelope
	 * @param inStream the signed envelope
	 * @return a list of DS_ICertificate tuples
	 * @throws DS_SignatureException if any internal error occurs
	 */
	public DS_ICertificate[] getCertificates(InputStream inStream) throws DS_SignatureException ;
	
	/**
	 * Return the signature tree of a multiple signed envelope
	 * @param inStream
	 * @return
	 * @throws DS_SignatureException
	 */
	public SignatureEnvelope getSignatureTree(InputStream inStream) throws DS_SignatureException ;
	
	/**
	 * Verify a signed envelope
	 * @param inStream the strem containing the envelope to verify
	 * @param trustedCertificates the list of trusted root certificates to use during verification
	 * @param revokedCertificates the list of revoked certificates to use during verification
	 * @return true if the envelope is correctly verified
	 * @throws DS_SignatureException if any internal error occurs
	 */
	public boolean verifyEnvelope(InputStream inStream, DS_CertificateList trustedCertificates, DS_CertificateList revokedCertificates) throws DS_SignatureException ;
	
	/**
	 * Return the certificate chain of the envelope
	 * @param inStream the signed envelope to verify
	 * @param trustedCertificates the list of trusted root certificates to use during verification
	 * @param revokedCertificates the list of revoked certificates to use during verification
	 * @return a list of all DS_ICertificate extracted from the envelope
	 * @throws DS_SignatureException if any internal error occurs
	 */
	public DS_CertificateList checkEnvelopeCertificates(InputStream inStream, DS_CertificateList trustedCertificates, DS_CertificateList revokedCertificates) throws DS_SignatureException ;
	
	/**
	 * Return the Cryptographic provider loaded to handle current service
	 * @return the cryptographic provider
	 */
	public Provider getProvider();
	
	/**
	 * Return signer informations about the specified singed envelope
	 * @param inStream the envelope to process
	 * @return a structure containing informations about the signature
	 * @throws DS_SignatureException if an internal error occurs
	 */
	public DS_SignerInfoList getSignerInfos(InputStream inStream) throws DS_SignatureException;
	
	/**
	 * Create a TimeStamp token for the specified envelope
	 * @param inStream the envelope to timestamp
	 * @param timeStampUri the URL of the timestamp server
	 * @param outStream the stream that will contains the signed timestamp
	 * @throws DS_SignatureException
	 */
	public void createTimeStamp(InputStream inStream, String timeStampUri,
								OutputStream outStream, String tsaUser,
								String tsaPwd, String policyId) throws DS_SignatureException;

}
