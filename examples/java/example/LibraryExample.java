/*
 * Example caller of the library classes: calls one public method of OpenDS_Manager or
 * SignatureAppletHelper by name, with string/number arguments, as a caller program would, and
 * prints what it returns.
 * Usage: LibraryExample OpenDS_Manager <log path> <install path> <method> [<argument> ...]
 *        LibraryExample SignatureAppletHelper <home path> <method> [<argument> ...]
 */
package example;

import it.lanvilia.pa.digitalsignature.civilia.civiliaopen.OpenDS_Manager;
import it.lanvilia.pa.digitalsignature.ds.applet.SignatureAppletHelper;

import java.util.Arrays;

import applethost.AppletHost;

public final class LibraryExample {

	private LibraryExample() {
	}

	public static void main(String[] args) throws Exception {
		if ("OpenDS_Manager".equals(args[0])) {
			OpenDS_Manager manager = new OpenDS_Manager(args[1], args[2]);
			// OpenDS_Manager sends System.out to <log path>/dsLog.txt: the answer goes to stderr.
			System.err.println(args[3] + " returned: " + AppletHost.call(manager, args[3], Arrays.copyOfRange(args, 4, args.length)));
			manager.release();
		} else {
			SignatureAppletHelper helper = new SignatureAppletHelper(args[1]);
			System.out.println(args[2] + " returned: " + AppletHost.call(helper, args[2], Arrays.copyOfRange(args, 3, args.length)));
			System.out.println("errorMsg=" + helper.getErrorMsg() + " userCancel=" + helper.hasUserCancelOp());
			helper.release();
		}
		System.exit(0);
	}
}
