/*
 * Answers trust and revocation questions for X.509 certificates, using a trust-anchor finder and a
 * CRL finder passed in at construction. A certificate is trusted when its issuer's common name
 * resolves to a trust-anchor id above zero. Revocation follows one of two paths. If the CRL finder
 * already knows every LDAP URI of the certificate, it is asked by trust-anchor id and serial
 * number. Otherwise the certificate is written to disk for later CRL updates, and each CRL is
 * downloaded and checked live. The remaining methods wrap raw or PKCS#11 certificates in this
 * package's certificate types.
 */
package it.lanvilia.pa.digitalsignature.ds.bc;

import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;

import it.lanvilia.pa.digitalsignature.ds.CRL.CrlAndUri;
import it.lanvilia.pa.digitalsignature.ds.CRL.DS_ICRLService;
import it.lanvilia.pa.digitalsignature.ds.CRL.ICrlFinder;
import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.bc.pkcs11.DS_BC_PKCS11Certificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateException;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificateService;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_IX509Certificate;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;
import it.lanvilia.pa.digitalsignature.ds.iaik.util.DS_IAIK_KeyAndCertificate;
import it.lanvilia.pa.digitalsignature.ds.ta.ITaFinder;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class DS_BC_CertificateService implements DS_ICertificateService {

	/**
	 * Looks up trust anchors by issuer common name; the returned id serves both as the trust test
	 * and as the key for stored CRL lookups.
	 */
	private ITaFinder taFinder;
	/**
	 * Knows which CRL URIs are already stored, and answers revocation for them by trust-anchor id
	 * and serial number.
	 */
	private ICrlFinder crlFinder;

	public DS_BC_CertificateService(ITaFinder taFinder, ICrlFinder crlFinder) {
		this.taFinder = taFinder;
		this.crlFinder = crlFinder;
	}

	public boolean isTrustedCertificate(DS_ICertificate cert)
			throws DS_CertificateException {
		try {

			// A certificate that is not a DS_IX509Certificate fails this cast, and like any lookup
			// error it is rethrown as DS_CertificateException.
			int taId = taFinder.isTaExist(((DS_IX509Certificate) cert)
					.getIssurer().getCommonName());

			Utils.logMessage("----- Id TA --------> " + taId,
					DS_BC_CertificateService.class.getName());

			return taId > 0;

		} catch (Throwable e) {
			throw new DS_CertificateException(e.getMessage(), e);
		}
	}

	public boolean isRevokedCertificate(DS_ICertificate cert) throws DS_CertificateException {
		if (cert == null) {
			throw new IllegalArgumentException();
		}

		DS_IX509Certificate x509Cert = (DS_IX509Certificate) cert;
		// An empty URI list counts as present, because isUriPresentInDb starts from true, so a
		// certificate with no LDAP URIs always takes the stored-data branch.
		if (isUriPresentInDb(x509Cert.getLdapURI()))
		{
			try {
				int taId = taFinder.isTaExist((x509Cert.getIssurer()
						.getCommonName()));
				return crlFinder
						.isRevokedCertificate(taId, x509Cert.getSerialNumber()
								.toString());
			} catch (Throwable e) {
				throw new DS_CertificateException(e.getMessage(), e);
			}
		}
		else {
			// The certificate file is written before any download, so a write failure aborts the
			// check with DS_CertificateException.
			storeCertificateForFuturCrlUpdate(x509Cert);

			CrlAndUri[] crls = getCRL(x509Cert);
			// The first CRL that lists the certificate decides; if no URI yielded a CRL the result
			// is false.
			for (CrlAndUri crlUri : crls) {
				if (crlUri.getCrl().isRevoked(x509Cert.getX509Certificate())) {
					return true;
				}
			}
			return false;
		}
	}

	public CrlAndUri[] getCRLs(X509Certificate cert) {
		if (cert == null) {
			throw new IllegalArgumentException();
		}

		try {
			CrlAndUri[] crls = new CrlAndUri[0];

			DS_IX509Certificate x509Cert = new DS_BC_X509Certificate(cert);
			// Only certificates whose URIs are not all stored get a live download; otherwise an
			// empty array is returned. Any failure, including a lookup error, is printed and
			// turned into a null result rather than an exception.
			if (isUriPresentInDb(x509Cert.getLdapURI()) == false) {
				crls = getCRL(x509Cert);
			}

			return crls;
		} catch (Throwable e) {
			e.printStackTrace();

			return null;
		}
	}

	private CrlAndUri[] getCRL(DS_IX509Certificate x509Cert)throws DS_CertificateException {
		try {
			DS_ICRLService crlManager = DS_ObjectFactory.getInstance().getCRLService();

			String[] ldapURIs = x509Cert.getLdapURI();
			Utils.logMessage("Found [" + ldapURIs.length + "] ldap services!",
					DS_BC_CertificateService.class.getName());
			X509CRL CRL = null;
			List<CrlAndUri> crls = new ArrayList<CrlAndUri>();
			// Each URI is tried on its own: a download failure is logged and skipped, so the
			// result holds only the CRLs that loaded, possibly none.
			for (int i = 0; i < ldapURIs.length; i++) {
				CRL = null;
				try {
					Utils.logMessage("Using service [" + ldapURIs[i] + "]",
							DS_BC_CertificateService.class.getName());
					CRL = crlManager.getX509Crl(ldapURIs[i]);
					Utils.logMessage("CRL loaded from URL!",
							DS_BC_CertificateService.class.getName());

				} catch (Exception e) {
					Utils.logMessage(
							"Unable to get CRL from URL [" + ldapURIs[i]
									+ "caused by : " + e.getMessage()
									+ "]. Trying NEXT...",
							DS_BC_CertificateService.class.getName());
				}
				if (CRL != null) {
					crls.add(new CrlAndUri(CRL, ldapURIs[i]));
				}

			}
			return crls.toArray(new CrlAndUri[crls.size()]);
		} catch (Exception e) {
			e.printStackTrace();
			throw new DS_CertificateException(e.getMessage(), e);
		}

	}

	private boolean isUriPresentInDb(String[] uris) throws DS_CertificateException {
		try {
			boolean exit = true;
			// Stops at the first URI the CRL finder does not know; for example, URIs {a, b} with
			// only a stored give false.
			for (String uri : uris) {
				if (crlFinder.isUriExist(uri) == false) {
					exit = false;
					break;
				}
			}
			return exit;
		} catch (Throwable e) {
			e.printStackTrace();
			throw new DS_CertificateException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the DER encoding to <install path>/<tal working path>/certificates/<issuer CN without
	 * spaces and path separators><serial>.cer, the folder CaCrlUpdater reads, replacing any existing file. For example, issuer "CA Test" with serial
	 * 1234 gives CATest1234.cer.
	 */
	private void storeCertificateForFuturCrlUpdate(DS_IX509Certificate cert)
			throws DS_CertificateException {
		FileOutputStream crlAndUriFile = null;
		String dir = DS_ConfigData.getInstance().getValue(
				DS_ConfigParameter.DS_CLIENT_INST_PATH)
				+ File.separator + DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TAL_WORKIGN_PATH)
				+ File.separator + "certificates";
		File dirFile = new File(dir);
		if (dirFile.exists() == false) {
			dirFile.mkdirs();
		}
		// Spaces, slashes and backslashes are stripped from the common name so it stays a single
		// file name inside the certificates folder.
		String path = dir + File.separator
				+ cert.getIssurer().getCommonName().replaceAll("[ /\\\\]", "")
				+ cert.getSerialNumber() + ".cer";
		try {
			crlAndUriFile = new FileOutputStream(path);
			crlAndUriFile.write(cert.getX509Certificate().getEncoded());
			crlAndUriFile.flush();

		} catch (Exception e) {
			throw new DS_CertificateException(e.getMessage(), e);
		} finally {
			try {
				if (crlAndUriFile != null) {
					crlAndUriFile.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public DS_IX509Certificate getCertificate(Object x509Cert) {
		return new DS_BC_X509Certificate((X509Certificate) x509Cert);
	}

	@Override
	public DS_IX509Certificate getP11Certificate(Key key,
			X509PublicKeyCertificate x509Cert) {
		return new DS_BC_PKCS11Certificate(new DS_IAIK_KeyAndCertificate(key,
				x509Cert));
	}
}
