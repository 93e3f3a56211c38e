/*
 * Exposes the shared signature applet under this package's name, changing nothing.
 */
package it.lanvilia.pa.kernel.ds.applet;

public class DS_SignatureApplet extends it.lanvilia.pa.digitalsignature.ds.applet.DS_SignatureApplet {

	private static final long	serialVersionUID	= 1L;

}
