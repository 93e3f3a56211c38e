/*
 * Assembles a CMS SignedData by hand from two sources of signers. The first is SignerInformation
 * objects already present, copied from an existing envelope by the second constructor. The second
 * is DS_BC_SignerInfoGenerator objects whose signature value was made elsewhere. Certificates,
 * CRLs and content accumulate in the fields through the add and set methods. generateSignedData
 * then merges the digest algorithms of all signers, optionally embeds the content, and wraps
 * everything in a ContentInfo of type signedData, with existing signers before new ones.
 */
package it.lanvilia.pa.digitalsignature.ds.bc;

import java.io.ByteArrayOutputStream;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSTypedData;
import org.bouncycastle.cms.SignerInformation;

/**
 * Builds a CMS SignedData from signer infos made with DS_BC_SignerInfoGenerator, keeping the
 * signers, certificates and CRLs of the envelope it is built from (to add a signature).
 */
public class DS_BC_CMSSignedDataGenerator {

	private final List<SignerInformation> signers = new ArrayList<SignerInformation>();
	private final List<DS_BC_SignerInfoGenerator> signerInfs = new ArrayList<DS_BC_SignerInfoGenerator>();
	private final List<DEREncodable> certificates = new ArrayList<DEREncodable>();
	private final List<DEREncodable> crls = new ArrayList<DEREncodable>();
	/**
	 * Used by generateSignedData(boolean); it is set through setContent or the container
	 * constructor.
	 */
	private CMSTypedData content = null;

	public DS_BC_CMSSignedDataGenerator() {
	}

	@SuppressWarnings("unchecked")
	public DS_BC_CMSSignedDataGenerator(SignedDataContainer container) {
		signers.addAll(container.getSigners().getSigners());
		// The casts need the container's stores to hold BouncyCastle holder objects;
		// getMatches(null) returns every entry.
		for (Object cert : container.getStoreCerts().getMatches(null)) {
			certificates.add(((X509CertificateHolder) cert).toASN1Structure());
		}
		for (Object crl : container.getStoreCRLs().getMatches(null)) {
			crls.add(((X509CRLHolder) crl).toASN1Structure());
		}
		content = container.getContent();
	}

	public void addSignerInf(DS_BC_SignerInfoGenerator signerInf) {
		signerInfs.add(signerInf);
	}

	public void addCertificate(X509Certificate certificate) throws Exception {
		DEREncodable cert = ASN1Object.fromByteArray(certificate.getEncoded());
		// Certificates are compared as decoded ASN.1 objects, so adding the same certificate twice
		// keeps one copy. CRLs get no such check.
		if (!certificates.contains(cert)) {
			certificates.add(cert);
		}
	}

	public void setCertificatesAndCRLs(CertStore store) throws Exception {
		for (Certificate certificate : store.getCertificates(null)) {
			addCertificate((X509Certificate) certificate);
		}
		for (CRL crl : store.getCRLs(null)) {
			crls.add(ASN1Object.fromByteArray(((X509CRL) crl).getEncoded()));
		}
	}

	public void setContent(CMSTypedData content) {
		this.content = content;
	}

	public CMSSignedData generateSignedData(boolean encapsulate) throws Exception {
		return generateSignedData(content, encapsulate);
	}

	/**
	 * The SignedData of all signers; with encapsulate the content is inside, else it is detached.
	 */
	public CMSSignedData generateSignedData(CMSTypedData content, boolean encapsulate) throws Exception {
		// Keyed by OID so that signers sharing a digest give one entry: for example, two SHA-256
		// signers yield a single algorithm in the set.
		Map<DERObjectIdentifier, AlgorithmIdentifier> digestAlgorithms = new LinkedHashMap<DERObjectIdentifier, AlgorithmIdentifier>();
		ASN1EncodableVector signerInfos = new ASN1EncodableVector();
		for (SignerInformation signer : signers) {
			digestAlgorithms.put(signer.getDigestAlgorithmID().getObjectId(), signer.getDigestAlgorithmID());
			signerInfos.add(signer.toASN1Structure());
		}
		for (DS_BC_SignerInfoGenerator signerInf : signerInfs) {
			// Each generate call builds the SignerInfo from that generator's signed attributes and
			// signature value, so both must be set before this point.
			org.bouncycastle.asn1.cms.SignerInfo signerInfo = signerInf.generate();
			digestAlgorithms.put(signerInfo.getDigestAlgorithm().getObjectId(), signerInfo.getDigestAlgorithm());
			signerInfos.add(signerInfo);
		}

		BERConstructedOctetString octets = null;
		if (encapsulate) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			content.write(bytes);
			octets = new BERConstructedOctetString(bytes.toByteArray());
		}
		// With encapsulate false the octets stay null and the ContentInfo carries only the content
		// type, which makes the signature detached.
		ContentInfo encapContentInfo = new ContentInfo(content.getContentType(), octets);

		SignedData signedData = new SignedData(toSet(new ArrayList<DEREncodable>(digestAlgorithms.values())), encapContentInfo, toSet(certificates),
				toSet(crls), new DERSet(signerInfos));
		return new CMSSignedData(content, new ContentInfo(CMSObjectIdentifiers.signedData, signedData));
	}

	private static DERSet toSet(List<DEREncodable> objects) {
		// Returning null for an empty list leaves the optional certificates or CRLs field out of
		// the SignedData.
		if (objects.isEmpty()) {
			return null;
		}
		ASN1EncodableVector vector = new ASN1EncodableVector();
		for (DEREncodable object : objects) {
			vector.add(object);
		}
		return new DERSet(vector);
	}
}
