/*
 * Stand-in for the applet's host (the browser's Java Plug-in): creates the applet class named on
 * the command line, gives it an AppletStub (parameter "locale" = it, or -Dapplet.locale), calls
 * init and start, then one public method by name with the given arguments, as the page's
 * JavaScript does; prints what it returns and isOnError/getErrorMessage, then stops and destroys.
 * Usage: AppletHost <applet class> [<method> [<argument> ...]]
 */
package applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

public final class AppletHost implements AppletStub {

	private AppletHost() {
	}

	public static void main(String[] args) throws Exception {
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		applet.setStub(new AppletHost());
		applet.init();
		applet.start();
		System.out.println("init: " + status(applet));
		if (args.length > 1) {
			Object result = call(applet, args[1], java.util.Arrays.copyOfRange(args, 2, args.length));
			System.out.println(args[1] + " returned: " + result);
			System.out.println(args[1] + ": " + status(applet));
		}
		applet.stop();
		applet.destroy();
		System.exit(0);
	}

	/**
	 * Calls the public method of that name and argument count, converting each string argument to
	 * the parameter's type (String, int, float, boolean).
	 */
	public static Object call(Object target, String name, String[] args) throws Exception {
		for (Method method : target.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(name) || types.length != args.length) {
				continue;
			}
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) {
				if (types[i] == int.class) {
					values[i] = Integer.valueOf(args[i]);
				} else if (types[i] == float.class) {
					values[i] = Float.valueOf(args[i]);
				} else if (types[i] == boolean.class) {
					values[i] = Boolean.valueOf(args[i]);
				} else {
					values[i] = "null".equals(args[i]) ? null : args[i];
				}
			}
			return method.invoke(target, values);
		}
		throw new NoSuchMethodException(name + " with " + args.length + " arguments");
	}

	private static String status(Object applet) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String getter : new String[] { "isOnError", "getErrorMessage" }) {
			try {
				text.append(getter).append('=').append(applet.getClass().getMethod(getter).invoke(applet)).append(' ');
			} catch (NoSuchMethodException e) {
				// an applet without that getter
			}
		}
		return text.toString().trim();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return getCodeBase();
	}

	public URL getCodeBase() {
		try {
			return new File(".").toURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getParameter(String name) {
		return "locale".equals(name) ? System.getProperty("applet.locale", "it") : null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
