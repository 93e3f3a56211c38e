/**
 * Binds the JAXB elements of this package to the XML digital signature namespace, with every
 * element name qualified.
 */
@XmlSchema(namespace = "http://www.w3.org/2000/09/xmldsig#", elementFormDefault = XmlNsForm.QUALIFIED)
package it.lanvilia.pa.digitalsignature.ds.ta.tsl.jaxb.xmldsig;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
