/*
 * Wraps one CMS signer information with the certificate that signed it, and judges that signature.
 * The signing date comes from an embedded signature time-stamp token if there is one, else from
 * the signed signingTime attribute, else the current time. verify compares that date with the
 * CADES_INIT cut-off to choose the rule. After it, the signature needs SHA-256 and a
 * signingCertificateV2 attribute; on or before it, SHA-1. verify records the outcome on the
 * certificate, then checks integrity with the certificate's RSA key.
 */
package it.lanvilia.pa.digitalsignature.ds.bc;

import it.lanvilia.pa.digitalsignature.ds.DS_InvalidSignatureException;
import it.lanvilia.pa.digitalsignature.ds.bc.tsp.DS_BC_TimeStampToken;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateVerifyExit;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ISignerInfo;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_IX509Certificate;
import it.lanvilia.pa.digitalsignature.ds.tsp.DS_TSP_ITimeStampToken;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.tsp.TimeStampToken;

public class DS_BC_SignerInfo implements DS_ISignerInfo {

	private SignerInformation si = null;

	/**
	 * Provides the public key for the integrity check and receives the verify exit that verify
	 * sets.
	 */
	private DS_IX509Certificate certificate = null;

	public DS_BC_SignerInfo(SignerInformation si, DS_IX509Certificate certificate) {
		this.si = si;
		this.certificate = certificate;

	}

	public DS_IX509Certificate getCertificate() {
		return certificate;
	}

	public DS_TSP_ITimeStampToken getTimeStampToken(){

		try {
			// Missing unsigned attributes, a missing time-stamp attribute and any decoding error
			// all give null; only the first attribute value is decoded.
			if (si.getUnsignedAttributes() == null) {
				return null;
			}

			Attribute timeStamp = si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);

			if(timeStamp == null)
				return null;

			DEREncodable dob  = timeStamp.getAttrValues().getObjectAt(0);
			return new DS_BC_TimeStampToken(new TimeStampToken(new CMSSignedData(dob.getDERObject().getEncoded())));

		} catch (Throwable e) {
			e.printStackTrace();
			Utils.logMessage("Exception: "+e.getMessage(), DS_BC_SignerInfo.class.getName());

			return null;
		}
	}

	public String getSubjectName() {
		return certificate.getSubject().getCommonName();
	}

	public BigInteger getSerialNumber() {
		return certificate.getX509Certificate().getSerialNumber();
	}

	public Date getSignTime() throws ParseException 
	{
		if(si.getSignedAttributes() != null){
			if (si.getSignedAttributes().get(CMSAttributes.signingTime) != null) {
				Attribute attrSigningTime = si.getSignedAttributes().get(CMSAttributes.signingTime);
				Enumeration<ASN1UTCTime> enumer = getSigningTimeValues(attrSigningTime);
				// Only the first value of the signingTime attribute is used.
				return enumer.nextElement().getDate();
			}
		}
			
		return null;
	}

	private Enumeration<ASN1UTCTime> getSigningTimeValues(Attribute attrSigningTime) {
		return attrSigningTime.getAttrValues().getObjects();
	}

	static
	{
		// Clearing first zeroes every time field, so the cut-off is midnight at the start of the
		// set day in the default time zone.
		CADES_INIT.clear();
		CADES_INIT.set(Calendar.YEAR, 2011);
		CADES_INIT.set(Calendar.MONTH, Calendar.JULY);
		CADES_INIT.set(Calendar.DAY_OF_MONTH, 1);
	}

	private Calendar getSignatureDate() throws ParseException
	{
		Calendar signTime=Calendar.getInstance();

		DS_TSP_ITimeStampToken timeStampToken = getTimeStampToken();
		Date signDate = getSignTime();
		// A time-stamp token takes precedence over the signer's own signingTime; with neither, the
		// calendar keeps the current time.
		if(timeStampToken != null){
			signTime.setTimeInMillis(timeStampToken.getTSTInfo().getTimeStamp().getTime());
		}else if(signDate != null){
			signTime.setTimeInMillis(signDate.getTime());
		}

		return signTime;
	}

	public boolean verify() throws DS_InvalidSignatureException {
		boolean isValid = true;
		try{
			boolean isSha256 = si.getDigestAlgOID() != null?si.getDigestAlgOID().equals(CMSSignedGenerator.DIGEST_SHA256):false;
			boolean isSha1 = si.getDigestAlgOID() != null?si.getDigestAlgOID().equals(CMSSignedGenerator.DIGEST_SHA1):false;

			boolean isInsideCertV2 = ( si.getSignedAttributes() != null && si.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2)!= null );

			Calendar signTime = getSignatureDate();

			// before is strict, so a signature dated exactly at the cut-off follows the SHA-1
			// rule. For example, a time-stamped SHA-1 signature dated after the cut-off gets
			// INVALID_CADES and false.
			if(CADES_INIT.before(signTime))
			{
				if(isSha256 && isInsideCertV2){
					this.getCertificate().setVerifyExit(DS_CertificateVerifyExit.TRUSTED_CADES);
				}
				else{
					this.getCertificate().setVerifyExit(DS_CertificateVerifyExit.INVALID_CADES);
					isValid = false;
				}
			}
			else
			{
				if(isSha1)
				{
					this.getCertificate().setVerifyExit(DS_CertificateVerifyExit.TRUSTED_P7M);
				}
				else 
				{
					this.getCertificate().setVerifyExit(DS_CertificateVerifyExit.INVALID_P7M);
					isValid = false;
				}
			}

			// Runs whatever the format result was. An integrity failure throws and is rewrapped
			// below with the general message, while the verify exit set above stays on the
			// certificate.
			verifySignerInfoIntegrity();

			return isValid;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
			throw new DS_InvalidSignatureException("Errore durante la verifica del documento!!",e);
		}
	}

	private void verifySignerInfoIntegrity() throws Exception {

		X509CertificateHolder cert = new X509CertificateHolder(this
				.getCertificate().getX509Certificate().getEncoded());

		// Builds an RSA content verifier from the certificate's public key, with BouncyCastle
		// digest calculators, to check the signer information's signature.
		SignerInformationVerifier verifier = new SignerInformationVerifier(
				new BcRSAContentVerifierProviderBuilder(
						new DefaultDigestAlgorithmIdentifierFinder()).build(cert),
				new BcDigestCalculatorProvider());

		if (si.verify(verifier) == false) {
			throw new DS_InvalidSignatureException(
					"Attenzione la firma non risulta integra!");
		}
	}
}
