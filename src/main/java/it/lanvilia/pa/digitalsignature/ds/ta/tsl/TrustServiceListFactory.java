/*
 * Parses a trusted-list XML file into a TrustServiceList and offers the element lookup, which
 * ignores namespaces, that the tsl classes share.
 */
package it.lanvilia.pa.digitalsignature.ds.ta.tsl;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads an ETSI trusted list (TSL) XML file.
 */
public final class TrustServiceListFactory {

	private TrustServiceListFactory() {
	}

	public static TrustServiceList newInstance(File tslFile) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Needed so that getElementsByTagNameNS in elements can match by local name.
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(tslFile);
			return new TrustServiceList(document.getDocumentElement());
		} catch (IOException e) {
			// I/O errors pass through unchanged; parser and configuration errors are wrapped in an
			// IOException that names the file.
			throw e;
		} catch (Exception e) {
			throw new IOException("Trusted list not readable: " + tslFile + " (" + e.getMessage() + ")", e);
		}
	}

	/**
	 * The child elements of the given local name, in any namespace, below parent.
	 */
	static java.util.List<org.w3c.dom.Element> elements(org.w3c.dom.Element parent, String localName) {
		java.util.List<org.w3c.dom.Element> result = new java.util.ArrayList<org.w3c.dom.Element>();
		// Matches descendants at any depth, not only direct children, in document order.
		org.w3c.dom.NodeList nodes = parent.getElementsByTagNameNS("*", localName);
		for (int i = 0; i < nodes.getLength(); i++) {
			result.add((org.w3c.dom.Element) nodes.item(i));
		}
		return result;
	}
}
