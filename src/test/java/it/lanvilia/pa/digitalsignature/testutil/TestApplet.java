/*
 * Starts the kernel's applet subclass as a browser host would: it gets a stub whose only parameter
 * is locale=it, then init and start are called and the running applet is returned.
 */
package it.lanvilia.pa.digitalsignature.testutil;

import it.lanvilia.pa.digitalsignature.ds.applet.DS_SignatureApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * The applet as a page starts it: created, given its locale parameter, initialised and started.
 */
public final class TestApplet {

	private TestApplet() {
	}

	public static DS_SignatureApplet start() {
		DS_SignatureApplet applet = new it.lanvilia.pa.kernel.ds.applet.DS_SignatureApplet();
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				// The document base, code base and applet context are null here, so applet code
				// that reads them gets null.
				return null;
			}

			public URL getCodeBase() {
				return null;
			}

			public String getParameter(String name) {
				return "locale".equals(name) ? "it" : null;
			}

			public AppletContext getAppletContext() {
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		applet.init();
		applet.start();
		return applet;
	}
}
