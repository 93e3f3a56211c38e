package it.lanvilia.pa.digitalsignature.ds.ta.tsl;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;

/**
 * A trust service: the X.509 certificate of its ServiceDigitalIdentity.
 */
public class TrustService {

	private final Element service;

	TrustService(Element service) {
		this.service = service;
	}

	/**
	 * @return the first X509Certificate of the service's digital identity, or null when it has none
	 */
	public X509Certificate getServiceDigitalIdentity() {
		for (Element identity : TrustServiceListFactory.elements(service, "ServiceDigitalIdentity")) {
			List<Element> certificates = TrustServiceListFactory.elements(identity, "X509Certificate");
			if (!certificates.isEmpty()) {
				try {
					byte[] der = Base64.decodeBase64(certificates.get(0).getTextContent().trim());
					return (X509Certificate) CertificateFactory.getInstance("X.509")
							.generateCertificate(new ByteArrayInputStream(der));
				} catch (CertificateException e) {
					throw new IllegalArgumentException("Invalid certificate in the trusted list", e);
				}
			}
		}
		return null;
	}
}
