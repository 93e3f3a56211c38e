/*
 * Base applet that holds the command names, applet parameter names and response header names
 * shared by the concrete applets, and on init wraps the JVM-wide security policy. The wrapping
 * ThreadOrientedPolicy passes each permission lookup to the policy that was installed before. It
 * then adds AllPermission when the code being checked comes from this applet's own code source and
 * the checking thread's group is the group of the thread that ran init, or an ancestor of that
 * group. After destroy has run, the wrapper stops adding anything and returns the parent's
 * permissions as they are.
 */
package it.lanvilia.pa.digitalsignature.ds.applet;

import java.applet.Applet;
import java.security.AccessControlException;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.ProtectionDomain;

/**
 * Applet principale, da cui dipendono le altre Applet: definisce comandi, parametri
 * e header comuni e installa una policy di sicurezza estesa.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractApplet extends Applet {

  private static final long serialVersionUID = 5486633386366837445L;  
  
  /** Cartella di lavoro */
  public static final String APPLET_WORKING_DIRECTORY = "folium";

  /** Estensione dei file firmati */
  public static final String SIGNED_FILE_EXTENSION = ".p7m";
  
  /** Estensione dei file PDF */
  public static final String PDF_FILE_EXTENSION = ".pdf";

  /** Command */
  public static final String CHECK_OUT_DOC_CMD ="checkoutAndDownload";
  
  /** Command */
  public static final String DOWNLOAD_DOC_CMD ="download"; 
  
  /** Command */
  public static final String DOWNLOAD_ENVELOPED_DATA_CMD ="downloadEnvelopeData"; 
  
  /** Command */
  public static final String UNDO_CHECK_OUT_DOC_CMD ="undoCheckout"; 

  /** Command */
  public static final String UPLOAD_AND_CHECKIN_DOC_CMD ="uploadSignedDocumetAndCheckin";

  /** Command */
  public static final String UPLOAD_DOC_CMD ="uploadSignedDocumet";
  
  /** Command */
  public static final String GET_SIGANTURE_TREE_CMD="getSignatureTree";
  
  /** Applet parameter */
  public static final String USER_AGENT_PARAM="userAgent";
  
  /** Applet parameter */
  public static final String SESSION_ID_PARAM="sessionid";

  /** Applet parameter */
  public static final String DOC_ID_PARAM="idDocument";
  
  /** Applet parameter */
  public static final String SIGNED_STATE_PARAM="signed";
  
  /** Applet parameter */
  public static final String SIGNATURE_TYPE_PARAM="pdfSignature";
  
  /** Applet parameter */
  public static final String PRATICA_ID_PARAM="idPratica";
  
  /** Applet parameter */
  public static final String FOLDER_ID_PARAM="idFolder";
  
  /** Applet parameter */
  public static final String PROFILO_ID_PARAM="idProfilo";
  
  /** Applet parameter */
  public static final String FILE_NAME_PARAM="fileName";
  
  /** Applet parameter */
  public static final String BASIC_AUTH_REQUIRED_PARAM="basicAuthRequired";
  
  /** Applet parameter */
  public static final String USERNAME_PARAM="username";
  
  /** Applet parameter */
  public static final String PASSWORD_PARAM="password";
  
  // ******* Response Headers *******
  
    /** Response header */
    public static final String ERROR_HEADER="folium-applet-error-msg";
    public static final String PROFILO_ID_HEADER="folium-applet-new-profilo-id";
    public static final String DOCUMENT_ID_HEADER="folium-applet-new-document-id";
    public static final String ONLY_CHECK_OUT_FAILED__HEADER="folium-applet-only-checkout-failed";  

  
  protected static final String SIGNATURE_ACTION="/signature.do";
  
  /** Thread */
  protected Thread thread;
  
  /**
   * Initializes the applet.
   */
  @Override
  public void init() {
    super.init();
    // The thread running init is recorded first, because the policy built next compares each
    // checking thread's group against this thread's group.
    thread=Thread.currentThread();
    try {
      // If the security manager refuses to let the policy be replaced, the AccessControlException
      // is printed to standard output and the applet goes on under the unchanged policy, without
      // the extra permissions.
      Policy oldPolicy = Policy.getPolicy();
      Policy newPolicy = new ThreadOrientedPolicy(oldPolicy, this);
      Policy.setPolicy(newPolicy);
    } catch (AccessControlException e) {
      e.printStackTrace(System.out);
    }
  }
  
  /** 
   * Destroyed */
  private boolean destroyed = false;  
  
  /**
   * Read by the policy wrapper on each permission lookup, from whichever thread performs the
   * check.
   */
  public boolean isDestroyed() {
    return destroyed; 
  }

  @Override
  public synchronized void destroy() {
    // Setting the flag switches off the permission extension in ThreadOrientedPolicy; notifyAll
    // wakes any thread waiting on this applet's monitor, and the method is synchronized because
    // notifyAll requires holding that monitor.
    destroyed = true;
    this.notifyAll();
   }
  
  
  /**
   *
   * Gestisce Thread
   */
  private final static class ThreadOrientedPolicy extends Policy {

    /**
     * The policy that was installed before this wrapper; it supplies the base permission set for
     * every lookup, and this class only ever adds to that set.
     */
    private final Policy parentPolicy;
    
    private final AbstractApplet abstractApplet;

    /**
     * Guard against re-entry: getExtendedPermissions is synchronized, but Java monitors are
     * reentrant, so a nested permission lookup on the same thread would get past the lock; the
     * flag makes such a nested call return the parent's set unchanged.
     */
    private boolean inCheck=false;

    /** Only the applet's own code is extended. */
    private final CodeSource appletCodeSource;

    private ThreadOrientedPolicy(Policy policy, AbstractApplet abstractApplet) {
      this.parentPolicy = policy;
      this.abstractApplet=abstractApplet;
      // Taken from the concrete subclass's class; if it is null, no code source matches and
      // nothing is added.
      this.appletCodeSource = abstractApplet.getClass().getProtectionDomain().getCodeSource();
   }

    public PermissionCollection getPermissions(CodeSource codesource) {
      return getExtendedPermissions(codesource, parentPolicy.getPermissions(codesource));
    }

    public PermissionCollection getPermissions(ProtectionDomain domain) {
      return getExtendedPermissions(domain.getCodeSource(), parentPolicy.getPermissions(domain));
    }

    /**
     * Empty, so refreshing this policy does not refresh the parent policy.
     */
    public void refresh() {      
    }

    private synchronized PermissionCollection getExtendedPermissions(CodeSource codesource, PermissionCollection permissions) {
      // Checks run in this order: destroyed applet, nested call, then the code source and thread
      // group test; the finally block clears inCheck even if the test throws.
      if(abstractApplet.isDestroyed()) return permissions;
      if(inCheck) return permissions;
      inCheck=true;
      try {
      // Example: init ran on a thread in group G; a lookup for the applet's code source from a
      // thread in G, or in a group above G, gets AllPermission added, while one from a subgroup of
      // G, or for code from any other code source, gets only the parent's permissions.
      if(appletCodeSource != null && appletCodeSource.equals(codesource) && Thread.currentThread().getThreadGroup()
                        .parentOf(abstractApplet.thread.getThreadGroup())) {
        permissions.add(new AllPermission());                
      }
      } finally {
      inCheck=false;
      }
      return permissions;
    }

  }; // End extended permissions    
  
}
