/*
 * Wraps a JCA X509Certificate behind DS_IX509Certificate and answers validity dates, issuer and
 * subject principals, serial number and key usage straight from the wrapped certificate. CRL
 * distribution point URIs are pulled out by decoding the extension with Bouncy Castle's ASN.1
 * classes. A verify exit can be attached and read back, and this class only stores it.
 */
package it.lanvilia.pa.digitalsignature.ds.bc;

import it.lanvilia.pa.digitalsignature.ds.auth.x500.DS_IX500Principal;
import it.lanvilia.pa.digitalsignature.ds.auth.x500.DS_X500Principal;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateVerifyExit;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_IX509Certificate;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;

/**
 * Bouncy Castle implementation for digital certificates.
 */
public class DS_BC_X509Certificate implements DS_IX509Certificate {

	private X509Certificate _cert = null;

	private DS_CertificateVerifyExit verifyExit = null;

	/**
	 * The null check lets every other method use _cert without checking it first.
	 */
	protected DS_BC_X509Certificate(X509Certificate cert) {
		if (cert == null) {
			throw new IllegalArgumentException("Il certificato Non pu\u00ef\u00bf\u00bd essere null!");
		}
		_cert = cert;
	}

	/**
	 * Get the X.509 certificate encapsulated.
	 * 
	 * @return The X.509 certificate encapsulated.
	 */
	public X509Certificate getX509Certificate() {
		return _cert;
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getNotAfter() {
		return _cert.getNotAfter();
	}

	/**
	 * {@inheritDoc}
	 */
	public Date getNotBefore() {
		return _cert.getNotBefore();
	}

	/**
	 * {@inheritDoc}
	 */
	public DS_IX500Principal getIssurer() {
		return DS_X500Principal.getInstance(_cert.getIssuerX500Principal());
	}

	/**
	 * {@inheritDoc}
	 */
	public DS_IX500Principal getSubject() {
		return DS_X500Principal.getInstance(_cert.getSubjectX500Principal());
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getLdapURI() {
		ArrayList<String> uris = new ArrayList<String>(1);
		try {
			// The JDK returns the extension wrapped in a DER OCTET STRING, so the bytes are
			// decoded twice: once to unwrap the octet string, then again to reach the
			// CRLDistributionPoints sequence. A certificate without the extension yields an empty
			// array.
			byte[] crldpExt = _cert.getExtensionValue(X509Extension.cRLDistributionPoints.getId());
			if (crldpExt != null) {
				ASN1InputStream asnInStream = new ASN1InputStream(new ByteArrayInputStream(crldpExt));
				DERObject derObjCrlDP = asnInStream.readObject();
				asnInStream.close();
				DEROctetString crldpOctetString = (DEROctetString) derObjCrlDP;
				byte[] crldpExtOctets = crldpOctetString.getOctets();
				asnInStream = new ASN1InputStream(new ByteArrayInputStream(crldpExtOctets));
				DERObject crldpObj = asnInStream.readObject();
				asnInStream.close();
				CRLDistPoint distPoint = CRLDistPoint.getInstance(crldpObj);

				for (DistributionPoint dp : distPoint.getDistributionPoints()) {
					DistributionPointName dpn = dp.getDistributionPoint();
					// Look for URIs in fullName
					if (dpn != null) {
						// Only fullName distribution points are searched, and names relative to
						// the CRL issuer are skipped. Every general name that is not a URI is also
						// skipped, but the scheme is not checked, so http and ldap URIs both end
						// up in the result.
						if (dpn.getType() == DistributionPointName.FULL_NAME) {
							GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
							// Look for an URI
							for (int j = 0; j < genNames.length; j++) {
								if (genNames[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
									String url = DERIA5String.getInstance(genNames[j].getName()).getString();
									uris.add(url);
								}
							}
						}
					}
				}
			}
			return uris.toArray(new String[uris.size()]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new String[0];
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DS_BC_X509Certificate)) {
			return false;
		}
		DS_BC_X509Certificate other = (DS_BC_X509Certificate) o;
		// Delegates to the wrapped certificate, so two wrappers are equal when their certificates
		// are; hashCode uses the same certificate to stay consistent.
		return _cert.equals(other._cert);
	}
	
	@Override
	public int hashCode() {
		return _cert.hashCode();
	}

	public boolean isNonRepudiationUsage() {
		try {
			// Index 1 of the key usage bit string is nonRepudiation. Without a key usage extension
			// getKeyUsage returns null, and the resulting NullPointerException is caught, so the
			// answer is false.
			return this._cert.getKeyUsage()[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public BigInteger getSerialNumber() {
		return this._cert.getSerialNumber();
	}
	
	public DS_CertificateVerifyExit getVerifyExit() {
		return this.verifyExit;
	}
	
	public void setVerifyExit(DS_CertificateVerifyExit exit) {
		this.verifyExit = exit;
	}
}
