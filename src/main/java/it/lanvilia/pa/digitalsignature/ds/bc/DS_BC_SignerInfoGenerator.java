/*
 * Splits the making of a CMS SignerInfo into steps around an external signer. The order is
 * setCertificate, then getBytesToSign to build and keep the signed attributes, then setSignedBytes
 * with the signature over those bytes, then generate. State carries from one step to the next. The
 * signed bytes must therefore come from the latest getBytesToSign call: each call stamps a new
 * signing time, so it gives different attributes.
 */
package it.lanvilia.pa.digitalsignature.ds.bc;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.cms.CMSTypedData;

/**
 * Builds one CMS SignerInfo whose signature value comes from outside (the token): first the bytes
 * to sign (the DER signed attributes), then the signed bytes, then the SignerInfo.
 */
public class DS_BC_SignerInfoGenerator {

	private final String digestOID;
	private final String encryptionOID;
	/**
	 * Must be set before getBytesToSign and generate, which both read its issuer and serial
	 * number.
	 */
	private X509Certificate certificate = null;
	private ASN1Set signedAttributes = null;
	private byte[] signedBytes = null;

	public DS_BC_SignerInfoGenerator(String digestOID, String encryptionOID) {
		this.digestOID = digestOID;
		this.encryptionOID = encryptionOID;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public String getDigestAlgOID() {
		return digestOID;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * The DER signed attributes (content type, signing time, message digest of the content,
	 * signingCertificateV2); with isPdf the DigestInfo of them, ready for the token's RSA_PKCS.
	 */
	public byte[] getBytesToSign(DERObjectIdentifier contentType, CMSTypedData content, String provider,
			boolean isPdf) throws Exception {
		ByteArrayOutputStream contentBytes = new ByteArrayOutputStream();
		content.write(contentBytes);
		// The whole content is written to memory and hashed with the digest named by digestOID,
		// through the given provider.
		byte[] contentDigest = MessageDigest.getInstance(digestOID, provider).digest(contentBytes.toByteArray());
		// This hash of the certificate's encoding goes into the signingCertificateV2 attribute,
		// which binds the signature to this certificate.
		byte[] certHash = MessageDigest.getInstance(digestOID, provider).digest(certificate.getEncoded());

		IssuerSerial issuerSerial = new IssuerSerial(new GeneralNames(new GeneralName(
				getIssuer())), new DERInteger(certificate.getSerialNumber()));
		ESSCertIDv2 certId = new ESSCertIDv2(new AlgorithmIdentifier(new DERObjectIdentifier(digestOID)), certHash,
				issuerSerial);

		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(new Attribute(CMSAttributes.contentType, new DERSet(contentType)));
		attributes.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(new Date()))));
		attributes.add(new Attribute(CMSAttributes.messageDigest, new DERSet(new DEROctetString(contentDigest))));
		attributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2,
				new DERSet(new SigningCertificateV2(new ESSCertIDv2[] { certId }))));
		// Kept for generate, which puts these same attributes into the SignerInfo.
		signedAttributes = new DERSet(attributes);

		// The set is DER encoded, because CMS signs the signed attributes in DER form.
		byte[] attributesBytes = signedAttributes.getEncoded(ASN1Encodable.DER);
		if (!isPdf) {
			return attributesBytes;
		}
		// For RSA_PKCS the DigestInfo must come ready made: the algorithm identifier with NULL
		// parameters plus the hash of the attribute bytes, all DER encoded.
		DigestInfo digestInfo = new DigestInfo(new AlgorithmIdentifier(new DERObjectIdentifier(digestOID), DERNull.INSTANCE),
				MessageDigest.getInstance(digestOID, provider).digest(attributesBytes));
		return digestInfo.getEncoded(ASN1Encodable.DER);
	}

	private X509Name getIssuer() throws java.io.IOException {
		// Converts the issuer principal to a BouncyCastle X509Name through its DER encoding.
		return X509Name.getInstance(ASN1Object.fromByteArray(certificate.getIssuerX500Principal().getEncoded()));
	}

	public void setSignedBytes(byte[] signedBytes) {
		this.signedBytes = signedBytes;
	}

	/**
	 * The SignerInfo of the signed attributes and signature value set before.
	 */
	public SignerInfo generate() throws java.io.IOException {
		BigInteger serial = certificate.getSerialNumber();
		// Identifies the signer by the issuer and serial number of the same certificate used in
		// signingCertificateV2.
		SignerIdentifier sid = new SignerIdentifier(new IssuerAndSerialNumber(
				getIssuer(), serial));
		// signedAttributes and signedBytes are null unless getBytesToSign and setSignedBytes ran
		// first.
		return new SignerInfo(sid, new AlgorithmIdentifier(new DERObjectIdentifier(digestOID), DERNull.INSTANCE),
				signedAttributes, new AlgorithmIdentifier(new DERObjectIdentifier(encryptionOID), DERNull.INSTANCE),
				new DEROctetString(signedBytes), null);
	}
}
