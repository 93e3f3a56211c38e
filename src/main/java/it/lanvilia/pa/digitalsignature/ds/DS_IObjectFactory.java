/*
 * Abstract factory for the library's services. Subclasses supply the CMS, certificate and PDF
 * signature services, while the device and CRL services are fixed here and created anew on each
 * call. The finder objects live in static fields shared by every subclass instance.
 */
package it.lanvilia.pa.digitalsignature.ds;

import it.lanvilia.pa.digitalsignature.ds.CRL.DS_CRLService;
import it.lanvilia.pa.digitalsignature.ds.CRL.DS_ICRLService;
import it.lanvilia.pa.digitalsignature.ds.CRL.ICrlFinder;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificateService;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IDeviceService;
import it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11.DS_IAIK_DeviceService;
import it.lanvilia.pa.digitalsignature.ds.service.DS_ICMSSignatureService;
import it.lanvilia.pa.digitalsignature.ds.service.DS_IPDFSignatureService;
import it.lanvilia.pa.digitalsignature.ds.ta.ITaFinder;

public abstract class DS_IObjectFactory {

	/**
	 * Static, so setTaCrlFinders replaces both finders for the whole process; each call overwrites
	 * the previous ones, nulls included.
	 */
	protected static ITaFinder taFinder;
	protected static ICrlFinder crlFinder;
	public abstract DS_ICMSSignatureService getCMSSignatureService();

	public abstract DS_ICertificateService getCertificateService();

	public abstract DS_IPDFSignatureService getPDFSignatureService();
	
	public final void setTaCrlFinders(ITaFinder taFinderObj,ICrlFinder crlFinderObj) {
		DS_IObjectFactory.taFinder = taFinderObj;
		DS_IObjectFactory.crlFinder = crlFinderObj;
	}

	public final DS_IDeviceService getDeviceService() {
		return new DS_IAIK_DeviceService();
	}

	/**
	 * Creating a DS_CRLService first loads that class, whose static block calls back into
	 * DS_ObjectFactory to get the CMS service's provider.
	 */
	public final DS_ICRLService getCRLService() {
		return new DS_CRLService();
	}
}
