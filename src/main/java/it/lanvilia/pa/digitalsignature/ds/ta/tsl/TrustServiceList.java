/*
 * Wraps each TrustServiceProvider element found under the list's root as a TrustServiceProvider.
 * The list is built once in the constructor and returned as the same mutable list.
 */
package it.lanvilia.pa.digitalsignature.ds.ta.tsl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A trusted list: its trust service providers.
 */
public class TrustServiceList {

	private final List<TrustServiceProvider> trustServiceProviders = new ArrayList<TrustServiceProvider>();

	TrustServiceList(Element statusList) {
		for (Element provider : TrustServiceListFactory.elements(statusList, "TrustServiceProvider")) {
			trustServiceProviders.add(new TrustServiceProvider(provider));
		}
	}

	public List<TrustServiceProvider> getTrustServiceProviders() {
		return trustServiceProviders;
	}
}
