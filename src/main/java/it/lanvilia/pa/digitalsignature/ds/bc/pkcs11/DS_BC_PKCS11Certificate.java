/*
 * Presents a certificate stored on a PKCS#11 token, paired with its private key, as a
 * DS_IX509Certificate. The certificate is held only as the raw DER bytes of the IAIK certificate
 * object. getX509Certificate decodes them through the JCA CertificateFactory and
 * getBCX509Certificate through a Bouncy Castle holder, and each accessor decodes anew on every
 * call. Failures are printed and turned into null, false, an empty array or BigInteger.ZERO
 * instead of being thrown. Construction also logs the CRL distribution points and subject name
 * parts to standard output, and the verify exit accessors are not supported.
 */
package it.lanvilia.pa.digitalsignature.ds.bc.pkcs11;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import it.lanvilia.pa.digitalsignature.ds.auth.x500.DS_IX500Principal;
import it.lanvilia.pa.digitalsignature.ds.auth.x500.DS_X500Principal;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateVerifyExit;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_IX509Certificate;
import it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11.DS_IAIK_PKCS11Key;
import it.lanvilia.pa.digitalsignature.ds.iaik.util.DS_IAIK_KeyAndCertificate;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class DS_BC_PKCS11Certificate implements DS_IX509Certificate {
	
	/**
	 * The sole state of the object; the certificate and key are read from it on demand.
	 */
	private DS_IAIK_KeyAndCertificate _keyAndCert = null;
	
	
	/**
	 * Logging is wrapped in a try block, so a certificate that cannot be decoded still produces an
	 * instance; the later accessors then report their own failures.
	 */
	public DS_BC_PKCS11Certificate(DS_IAIK_KeyAndCertificate keyCert) {
		if (keyCert == null) {
			throw new IllegalArgumentException();
		}
		_keyAndCert = keyCert;
		try {
			printExtensionValues(this.getX509Certificate());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	private void printExtensionValues(X509Certificate certificate) {
		try {
			// Get CRLDistributionPoints value
			X509Extension.cRLDistributionPoints.getId();
			
			// The extension value comes back wrapped in a DER OCTET STRING, so it is decoded once
			// to unwrap it and again to reach the CRLDistributionPoints sequence.
			byte[] crldpExt = this.getX509Certificate().getExtensionValue(X509Extension.cRLDistributionPoints.getId());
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
			  int i = 0;
			  for (DistributionPoint dp : distPoint.getDistributionPoints())
			  {
				  // Points are numbered from 1 by the pre-increment, and a point without a CRL
				  // issuer prints as null.
				  System.out.println(Utils.getCurrentTime() + " DIST POINT issurer [" + ++i + "] = " + dp.getCRLIssuer());
			      DistributionPointName dpn = dp.getDistributionPoint();
			      if (dpn != null) {

			      //  Look for URIs in fullName

			          if (dpn.getType() == DistributionPointName.FULL_NAME)
			          {
			              GeneralName[] genNames = GeneralNames.getInstance(
			                          dpn.getName()).getNames();

			              // Look for an URI

			              for (int j = 0; j < genNames.length; j++)
			              {
			                  if (genNames[j].getTagNo() == GeneralName.uniformResourceIdentifier)
			                  {
			                      System.out.println(Utils.getCurrentTime() + " URI = ["
			                              + DERIA5String.getInstance(
			                                      genNames[j].getName()).getString() + "]");
			                  }
			              }
			          }
			          // These lines sit inside the dpn != null block. The subject's country,
			          // locality, organization, unit and common name are therefore printed once
			          // for each distribution point that has a name, and not at all when the
			          // extension is absent.
			          System.out.println(Utils.getCurrentTime() + " Country = "+ getRDN(BCStyle.C));
			          System.out.println(Utils.getCurrentTime() + " Locality = "+getRDN(BCStyle.L));
			          System.out.println(Utils.getCurrentTime() + " Organization = "+getRDN(BCStyle.O));
			          System.out.println(Utils.getCurrentTime() + " Oragnizational Unit = "+getRDN(BCStyle.OU));
			          System.out.println(Utils.getCurrentTime() + " Common Name= "+getRDN(BCStyle.CN));

			         
			      }
			   }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Re-encodes the certificate into a Bouncy Castle holder to read the subject as an X500Name.
	 * It then returns getFirst() of the first RDN carrying the given attribute type, or an empty
	 * string when none does. For a subject of CN=Test Signer, O=Example and id CN, the result is
	 * Test Signer.
	 */
	private String getRDN(ASN1ObjectIdentifier id) throws CertificateEncodingException {
		X500Name x500name = new JcaX509CertificateHolder(getX509Certificate()).getSubject();
		return x500name.getRDNs(id).length > 0 ? IETFUtils.valueToString(x500name.getRDNs(id)[0].getFirst().getValue()) : "";
	}


	public X509Certificate getX509Certificate() {
		try {
			// The encoded bytes are re-parsed on every call, so a caller that needs the
			// certificate repeatedly can keep the returned object. A null return means the token
			// value could not be decoded as X.509.
			byte[] encCertificate = this._keyAndCert.getCertificate()
				.getValue().getByteArrayValue();
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(
				encCertificate));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public final org.bouncycastle.cert.X509CertificateHolder getBCX509Certificate()
			throws Exception {
			// Unlike getX509Certificate, this throws on a bad encoding; the date and serial
			// accessors below call it and catch the exception themselves.
			return new X509CertificateHolder(
				this._keyAndCert.getCertificate().getValue()
					.getByteArrayValue());
		}

	public DS_IAIK_PKCS11Key getPrivateKey() {
		// Each call builds a new key wrapper around the same token key object.
		return new DS_IAIK_PKCS11Key(_keyAndCert.getKey());
	}


	public Date getNotAfter() {
		try {
			// Returns null when the certificate bytes cannot be parsed.
			return this.getBCX509Certificate().getNotAfter();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Date getNotBefore() {
		try {
			return this.getBCX509Certificate().getNotBefore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public DS_IX500Principal getIssurer() {
		try {
			// If getX509Certificate returned null, the call on it throws; the exception is caught
			// and the method returns null.
			return DS_X500Principal.getInstance(this.getX509Certificate()
				.getIssuerX500Principal());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public DS_IX500Principal getSubject() {
		try {
			return DS_X500Principal.getInstance(this.getX509Certificate()
				.getSubjectX500Principal());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}



	/**
	 * Print the content of the attribute table of a certificate.
	 * 
	 * @param pkcert
	 *            The certificate whose attributes are printed
	 */
	protected void printAttributeTable(X509PublicKeyCertificate pkcert) {
		if (pkcert == null) {
			throw new IllegalArgumentException();
		}
		// Prints each attribute of the IAIK object's table with its verbose toString, in the map's
		// iteration order.
		Map<String, Attribute> table = pkcert.getAttributeTable();
		Collection<Attribute> attributes = table.values();
		for (Attribute attribute : attributes) {
			System.out.println(Utils.getCurrentTime() + " Attribute ["
					+ attribute.toString(true) + "]");
		}
	}	
	
	public String[] getLdapURI() {
		ArrayList<String> uris = new ArrayList<String>(1);
		try {
			// Uses the same decoding as printExtensionValues, but collects every URI general name
			// from fullName distribution points instead of printing it. Any error, including a
			// null certificate, drops the partial results and yields an empty array.
			byte[] crldpExt = this.getX509Certificate().getExtensionValue(X509Extension.cRLDistributionPoints.getId());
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

	
	public boolean isNonRepudiationUsage() {
		try {
			// Bit 1 of key usage is nonRepudiation; a missing extension makes getKeyUsage return
			// null, and the caught exception yields false.
			return this.getX509Certificate().getKeyUsage()[1];
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}


	public BigInteger getSerialNumber() {
		try {
			return this.getBCX509Certificate().getSerialNumber();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Parse failures are reported as BigInteger.ZERO rather than thrown.
		return BigInteger.ZERO;
	}


	public DS_CertificateVerifyExit getVerifyExit() {
		// Always throws, so code holding a DS_IX509Certificate cannot use verify exits with this
		// implementation.
		throw new UnsupportedOperationException();
	}


	public void setVerifyExit(DS_CertificateVerifyExit exit) {
		throw new UnsupportedOperationException();
	}


}
