/*
 * Applet base that, on init, wraps the JVM-wide security policy. The wrapper grants the applet's
 * own code every permission when it is called from the init thread's group or an ancestor of it.
 * Destroy turns this extension off.
 */
package it.lanvilia.pa.digitalsignature.ds.document.util;

import java.applet.Applet;
import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;

public abstract class DocumentAppletBase extends Applet
{
	private static final long serialVersionUID = 5486633386366837445L;
	protected Thread thread;

	public void init()
	{
		super.init();
		// Recorded so the policy can compare the group of each calling thread against this
		// thread's group.
		thread = Thread.currentThread();
		
		try
		{
			Policy oldPolicy = Policy.getPolicy();

			Policy newPolicy = new ThreadOrientedPolicy(oldPolicy, this);
			
			// Replaces the policy for the whole JVM; if this is refused, the exception is only
			// logged and the old policy stays in place.
			Policy.setPolicy(newPolicy);
		}
		catch(AccessControlException ace)
		{
			ace.printStackTrace(System.out);
		}
	}

	private boolean destroyed = false;
	
	public boolean isDestroyed()
	{
		return destroyed;
	}

	public synchronized void destroy()
	{
		destroyed = true;
		// Wakes any threads waiting on this applet; from now on the policy adds no permissions.
		notifyAll();
	}

	private static final class ThreadOrientedPolicy extends Policy
	{
		private final Policy parentPolicy;
		private final DocumentAppletBase documentApplet;
		private boolean inCheck = false; 
		/** Only the applet's own code is extended. */
		private final CodeSource appletCodeSource;
		
		private ThreadOrientedPolicy(Policy policy, DocumentAppletBase documentApplet)
		{
			parentPolicy = policy;
			this.documentApplet = documentApplet;
			appletCodeSource = documentApplet.getClass().getProtectionDomain().getCodeSource();
		}
		/* (non-Javadoc)
		 * @see java.security.Policy#getPermissions(java.security.CodeSource)
		 */
		public PermissionCollection getPermissions(CodeSource codesource)
		{
			return getExtendedPermissions(codesource, parentPolicy.getPermissions(codesource));
		}

		/* (non-Javadoc)
		 * @see java.security.Policy#getPermissions(java.security.ProtectionDomain)
		 */
		public PermissionCollection getPermissions(ProtectionDomain domain)
		{
			return getExtendedPermissions(domain.getCodeSource(), parentPolicy.getPermissions(domain));
		}

		/* (non-Javadoc)
		 * @see java.security.Policy#refresh()
		 */
		public void refresh()
		{
		}

		/**
		 * Adds AllPermission to the given collection in place, but only when the code source is
		 * the applet's own and the calling thread's group is the init thread's group or one of its
		 * ancestors.
		 */
		private synchronized PermissionCollection getExtendedPermissions(CodeSource codesource, PermissionCollection permissions)
		{
			if (documentApplet.isDestroyed())
			{
				return permissions;
			}
			// evita la ricorsione durante il controllo dei thread group
			if (inCheck)
			{
				return permissions;
			}
			// Set before the check so that any nested permission lookup returns early, and reset
			// in finally even if the check throws.
			inCheck = true;
			try
			{
				if (appletCodeSource != null && appletCodeSource.equals(codesource)
						&& Thread.currentThread().getThreadGroup().parentOf(documentApplet.thread.getThreadGroup()))
				{
					permissions.add(new AllPermission());
				}
			}
			finally
			{
				inCheck = false;
			}
			return permissions;
		}
	}
}
