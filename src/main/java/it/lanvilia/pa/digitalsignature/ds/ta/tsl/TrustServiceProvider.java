package it.lanvilia.pa.digitalsignature.ds.ta.tsl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A trust service provider of a trusted list: its services (TSPService).
 */
public class TrustServiceProvider {

	private final List<TrustService> trustServices = new ArrayList<TrustService>();

	TrustServiceProvider(Element provider) {
		for (Element service : TrustServiceListFactory.elements(provider, "TSPService")) {
			trustServices.add(new TrustService(service));
		}
	}

	public List<TrustService> getTrustServices() {
		return trustServices;
	}
}
