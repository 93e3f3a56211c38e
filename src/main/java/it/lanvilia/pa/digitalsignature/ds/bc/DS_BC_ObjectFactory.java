/*
 * Builds the BouncyCastle-based services, returning a new instance on each call; every certificate
 * service gets the trust-anchor and CRL finders held by the factory's base class.
 */
package it.lanvilia.pa.digitalsignature.ds.bc;

import it.lanvilia.pa.digitalsignature.ds.DS_IObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificateService;
import it.lanvilia.pa.digitalsignature.ds.service.DS_ICMSSignatureService;
import it.lanvilia.pa.digitalsignature.ds.service.DS_IPDFSignatureService;

public class DS_BC_ObjectFactory extends DS_IObjectFactory {
	
	public DS_ICMSSignatureService getCMSSignatureService()  {
		return new DS_BC_CMSSignatureService();
	}
	
	public DS_ICertificateService getCertificateService()  {
		return new DS_BC_CertificateService(taFinder, crlFinder);
	}

	@Override
	public DS_IPDFSignatureService getPDFSignatureService()
	{
		return new DS_BC_PDFSignatureService();
	}
}
