/*
 * Signs local files with a certificate held on a token device, and also reads certificates and
 * enveloped content from already signed files. Construction prepares the working directory,
 * configuration, resources and installed files. Each signing call clears the status fields, then
 * gets a session through waitForToken and the PIN dialog, picks a certificate, and streams the
 * source file through the CMS or PDF signature service into a new file named with ".p7m" appended.
 * The device service, session and certificate are kept across calls until release clears them,
 * which happens on a module change, a retry of the token search or removal of the whole device.
 * Errors are not thrown to callers: public methods return false, and callers read getErrorMsg and
 * hasUserCancelOp to tell a failure from a user cancellation.
 */
package it.lanvilia.pa.digitalsignature.ds.applet;

import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.DS_SignatureException;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.controller.DS_GUI_CertListController;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog.DS_GUI_InputPinAndSlotDialog;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog.NoDeviceDialog;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog.Pkcs11Dialog;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.util.DS_GUI_SelectedSlotAndPin;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.util.UIManagerHelper;
import it.lanvilia.pa.digitalsignature.ds.applet.util.Installer;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateList;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_IX509Certificate;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceException;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IDeviceService;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISession;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlot;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlotEventHandler;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlotListener;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IToken;
import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceID;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceManager;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;

/**
 * Helper per le operazioni di firma digitale: gestione dispositivo, sessione,
 * certificati, firma e verifica dei documenti.
 */
public class SignatureAppletHelper implements DS_ISlotListener {

  /** Service */
  private volatile DS_IDeviceService _devService = null;

  /** Certificate */
  private volatile DS_IX509Certificate currentCert = null;

  /** Session */
  private volatile DS_ISession currentSession = null;

  // stato
  private String errorMsg = null;

  /**
   * Set when no token is found, the PIN dialog is dismissed or no certificate is chosen; cleared
   * together with errorMsg at the start of each public operation by resetStateIndicators.
   */
  private boolean userCancelOp = false;

  /**
   * Construttore
   * @param homePath
   */
  public SignatureAppletHelper(String homePath) {
    // The constructor does not throw: any setup failure is left in errorMsg for the caller to
    // read.
    init(homePath);
  }

  /**
   * Crea la cartella di lavoro, inizializza configurazione e risorse e verifica l'installazione
   */
  private void init(String homePath) {
    // Any Throwable, including a missing working directory, stops the remaining setup steps and is
    // kept only as errorMsg; the device service is not created here but lazily by
    // getDeviceService.
    try {
      // set LookAndFeel
      UIManagerHelper.setLookAndFeel();

      Utils.logMessage(">> ENTER >> init()", SignatureAppletHelper.class.getName());

      //crea cartella di lavoro
      File homeDir = new File(homePath);
      // An existing directory is reused; if it is missing and mkdirs fails, the thrown exception
      // skips configuration, resources and the installation check.
      if (!homeDir.exists()) {
        if (!homeDir.mkdirs()) {
          Utils.logMessage(">>  Error : homeDir not created created ", SignatureAppletHelper.class.getName());
          throw new Exception(">>  Error : homeDir not created created ");
        }
      }

      // config data
      DS_ConfigData.getInstance().changeInstDir(homePath);
      // resource
      DS_ResourceManager.getInstance();
      // inizializza
      checkInstallation();
    } catch (Throwable e) {
      e.printStackTrace();

      Utils.logMessage("Impossibile avviare il servizio di firma digitale [" +
        e.getMessage() + "]", SignatureAppletHelper.class.getName());

      errorMsg = e.getMessage();
    }
  }

  /**
   *
   * @return
   * @throws DS_DeviceException
   */
  protected synchronized DS_IDeviceService getDeviceService() throws DS_DeviceException {
    // Synchronized so the signing flow and the slot listener callbacks cannot build two services
    // at once; listeners are attached only after init and startSlotEventHandlers have both
    // succeeded.
    if (_devService == null) {
      Utils.logMessage("Creating new device service...", SignatureAppletHelper.class.getName());

      _devService = DS_ObjectFactory.getInstance().getDeviceService();
      DS_ISlotEventHandler[] sehs;
      try {
        Utils.logMessage("Init device service!", SignatureAppletHelper.class.getName());
        _devService.init();

        sehs = _devService.startSlotEventHandlers();
      } catch (DS_DeviceException e) {
        // a service that failed to start is not kept: the next call builds it again
        _devService = null;
        throw e;
      }
      // Registers this helper with every slot event handler so tokenInserted and tokenRemoved
      // reach it; a service rebuilt after release gets its listeners attached again here.
      for (int i = 0; i < sehs.length; i++) {
        sehs[i].addListener(this);
      }
    } else {
      Utils.logMessage("Device service already active!", SignatureAppletHelper.class.getName());
    }

    return _devService;
  }

  /**
   *
   * @param fileName
   * @return
   * @throws IOException
   */
  private File checkFile(String fileName) throws IOException {
    // A null name and a missing file both become an IOException; the missing-file message is the
    // localized text filled in with the file name.
    if (fileName == null) {
      throw new IOException("Null input file!");
    }

    File file = new File(fileName);
    if (!file.exists()) {
      throw new IOException(DS_ResourceManager.getInstance()
        .getResourceValue(DS_ResourceID.error_msg_ERR_NOFILE, new String[]{fileName}));
    }

    return file;
  }

  /**
   * Same flow as signDocument, but through the PDF signature service, which also takes the page
   * number and x, y position; the output name still gets ".p7m" appended, so "a.pdf" is written to
   * "a.pdf.p7m".
   */
  public boolean signPdfDocument(String fileFullName, int pageNum, float x, float y) {
    InputStream is = null;
    OutputStream os = null;
    File destFile = null;
    File srcFile = null;
    try {
      // reset degli indicatori di stato
      resetStateIndicators();

      // messaggio log
      Utils.logMessage("Signing file: [" + fileFullName + "]", SignatureAppletHelper.class.getName());

      // A false result here comes either with errorMsg set (expired or unusable certificates) or
      // with userCancelOp set (no token, dismissed dialog, no certificate chosen).
      if (!setCertificateAndSession()) {
        return false;
      }

      srcFile = checkFile(fileFullName);

      is = new FileInputStream(srcFile);

      // The output file is opened only after a session, a certificate and an existing source file
      // are all in hand, so a cancellation creates no output file.
      destFile = new File(fileFullName += AbstractApplet.SIGNED_FILE_EXTENSION);
      os = new FileOutputStream(destFile);

      DS_ObjectFactory.getInstance().getPDFSignatureService()
        .signDocument(is, os, currentCert, currentSession, pageNum, x, y);

      return true;
    } catch (DS_SignatureException e) {
      e.printStackTrace();


      Utils.logMessage("Impossibile firmare il documento [" + e.getMessage() +
        "]", SignatureAppletHelper.class.getName());
      errorMsg = e.getMessage();

      return false;
    } catch (Throwable e) {
      e.printStackTrace();


      Utils.logMessage("Impossibile firmare il documento [" + e.getMessage() +
        "]", SignatureAppletHelper.class.getName());
      errorMsg = e.getMessage();

      return false;
    } finally {
      // Both streams are closed whether signing succeeded or not; a failure while closing is only
      // printed and does not change the returned value.
      try {
        if (is != null) {
          is.close();
        }
        if (os != null) {
          os.close();
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  /**
   *
   * @param fileFullName
   */
  public boolean signDocument(String fileFullName, boolean isToAdd) {
    InputStream is = null;
    OutputStream os = null;
    File destFile = null;
    File srcFile = null;
    try {
      // reset degli indicatori di stato
      resetStateIndicators();

      // messaggio log
      Utils.logMessage("Signing file: [" + fileFullName + "]", SignatureAppletHelper.class.getName());

      if (!setCertificateAndSession()) {
        return false;
      }

      srcFile = checkFile(fileFullName);

      is = new FileInputStream(srcFile);

      destFile = new File(fileFullName += AbstractApplet.SIGNED_FILE_EXTENSION);
      os = new FileOutputStream(destFile);

      // isToAdd selects the service's addSignToDocument instead of signDocument; both receive the
      // same streams, certificate and session.
      if (isToAdd) {
        DS_ObjectFactory.getInstance().getCMSSignatureService().addSignToDocument(is, os, currentCert,
          currentSession);
      } else {
        DS_ObjectFactory.getInstance().getCMSSignatureService().signDocument(is, os, currentCert,
          currentSession);
      }


      return true;
    } catch (DS_SignatureException e) {
      e.printStackTrace();


      Utils.logMessage("Impossibile firmare il documento [" + e.getMessage() +
        "]", SignatureAppletHelper.class.getName());
      errorMsg = e.getMessage();

      return false;
    } catch (Throwable e) {
      e.printStackTrace();


      Utils.logMessage("Impossibile firmare il documento [" + e.getMessage() +
        "]", SignatureAppletHelper.class.getName());
      errorMsg = e.getMessage();

      return false;
    } finally {
      try {
        if (is != null) {
          is.close();
        }
        if (os != null) {
          os.close();
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  /**
   *
   * @param fileName
   * @return
   */
  public boolean showCertificates(String fileName) {
    // Needs no token or session: it reads the certificates embedded in a signed file and shows
    // them in the list dialog in display mode, returning true once show has been called.
    InputStream is = null;

    try {
      resetStateIndicators();

      File f = checkFile(fileName);

      is = new FileInputStream(f);

      DS_ICertificate[] result = DS_ObjectFactory.getInstance().getCMSSignatureService().getCertificates(is);

      // visualizzo certificati
      DS_GUI_CertListController clc = DS_GUI_CertListController.getInstance(null, DS_ResourceManager
        .getInstance().getResourceValue(DS_ResourceID.gui_window_title_showcertlist, null),
        DS_GUI_CertListController.SHOW_CERTIFICATES);
      clc.setCertificates(result);
      clc.show();

      return true;
    } catch (Throwable e) {
      e.printStackTrace();


      Utils.logMessage("Impossibile verificare la firma [" + e.getMessage() +
        "]", SignatureAppletHelper.class.getName());
      errorMsg = e.getMessage();

      return false;
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }

  }

  /**
   *
   * @param envelopedFile
   * @param outFileName
   */
  public boolean getEnvelopedData(String envelopedFile, String outFileName) {
    // The input is checked for existence before the output file is opened, so a missing input does
    // not create an empty output file.
    Utils.logMessage(">> ENTER : getEnvelopedData()", SignatureAppletHelper.class.getName());

    FileInputStream is = null;
    FileOutputStream os = null;

    try {
      resetStateIndicators();

      File infile = checkFile(envelopedFile);
      File outfile = new File(outFileName);
      os = new FileOutputStream(outfile);

      is = new FileInputStream(infile);

      DS_ObjectFactory.getInstance().getCMSSignatureService().getEnvelopeData(os, is, true);

      return true;
    } catch (Throwable e) {
      e.printStackTrace();


      Utils.logMessage("Impossibile verificare la firma [" + e.getMessage() +
        "]", SignatureAppletHelper.class.getName());
      errorMsg = e.getMessage();

      return false;
    } finally {
      try {
        if (is != null) {
          is.close();
        }
        if (os != null) {
          os.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      Utils.logMessage("<< EXIT : getEnvelopedData()", SignatureAppletHelper.class.getName());
    }
  }

  /**
   * Returns null when the user dismisses the dialog, which openSignSession treats as a
   * cancellation.
   */
  private DS_GUI_SelectedSlotAndPin askForPin(DS_ISlot[] slots) {
    return DS_GUI_InputPinAndSlotDialog.showDialog(slots);
  }

  /**
   *
   * @return
   * @throws DS_DeviceException
   */
  private synchronized DS_ISlot[] waitForToken() throws DS_DeviceException {
    // A first lookup returns straight away when a token is present; otherwise the dialog loop
    // runs, and each retry calls release, which also drops the current session and certificate.
    boolean done = false;

    DS_ISlot[] result = null;

    // cerco i token
    result = getDeviceService().getSlotWithToken();

    // controllo se ho trovato il token
    if (result != null && result.length > 0) {
      return result;
    }
    // se non ho trovato il token mostro un wait dialog
    while (!done) {
      // 1 e -1: operazione annullata, 2: richiesta di maggiori informazioni
      int response = NoDeviceDialog.showDialog();
      // Response 1 or a closed dialog ends the wait with null; response 2 first shows the PKCS#11
      // information dialog; any other response just retries the lookup.
      if (response == 1) {
        return null;
      } else if (response == JOptionPane.CLOSED_OPTION) {
        return null;
      } else if (response == 2) {
        Pkcs11Dialog.showDialog();
      }


      Utils.logMessage("Module re-initialization...", SignatureAppletHelper.class.getName());

      // ripulisco il devservice
      release();
      // Rebuilds the device service so a token or module added while the dialog was open can be
      // detected; release and getDeviceService share this object's monitor, which waitForToken
      // already holds.
      getDeviceService();

      Utils.logMessage("Re-initialization completed!", SignatureAppletHelper.class.getName());

      result = getDeviceService().getSlotWithToken();
      if (result != null && result.length != 0) {
        break;
      }
    }

    return result;
  }

  //
  // Slot listener interface methods
  //
  public void tokenInserted(DS_ISlot slot) {
    // Only makes sure a device service exists; the inserted slot itself is not used.
    Utils.logMessage("Token inserted!", SignatureAppletHelper.class.getName());

    try {
      getDeviceService();
    } catch (Throwable e) {
      e.printStackTrace();


      Utils.logMessage("tokenRemoved Exception: " + e.getMessage(), SignatureAppletHelper.class.getName());
    }
  }

  /**
   *
   * @param slot DS_ISlot
   */
  public void tokenRemoved(DS_ISlot slot) {
    Utils.logMessage("Token removed!" + slot, SignatureAppletHelper.class.getName());

    try {
      // Only a null slot is treated as removal of the whole device: the open PIN dialog is closed
      // and the session, certificate and service are released, while removal events for a specific
      // slot leave the state alone.
      if (slot == null) {


        Utils.logMessage(">>>  e' stato rimosso il dispositivo ", SignatureAppletHelper.class.getName());
        DS_GUI_InputPinAndSlotDialog.removeCurrentDialog();
        release();
      }
    } catch (Throwable e) {
      e.printStackTrace();


      Utils.logMessage("tokenRemoved Exception: " + e.getMessage(), SignatureAppletHelper.class.getName());
    }
  }

  /**
   * Does nothing when a session is already open. Otherwise it loops: no token means cancellation,
   * a null dialog result returns with no session, a module change rebuilds the service and asks
   * again, and a chosen slot and PIN open a session, log in and store it.
   */
  private void openSignSession() throws DS_DeviceException {
    DS_ISession session = null;
    try {
      if (currentSession == null) {
        for (;;) {
          DS_IToken token = null;

          // cerco slot con token
          DS_ISlot[] slots = waitForToken();
          if (slots == null || slots.length == 0) {
            break;
          }

          // chiedo PIN
          DS_GUI_SelectedSlotAndPin userInput = askForPin(slots);

          if (userInput == null) {
            return;
          } else if (userInput.isModuleChange()) {

            Utils.logMessage("Module re-initialization...", SignatureAppletHelper.class.getName());

            release();
            getDeviceService();

            Utils.logMessage("Re-initialization completed!", SignatureAppletHelper.class.getName());

            continue;
          }

          // recupero lo slot selezionato e il pin
          DS_ISlot slot = userInput.getSlot();
          String pin = userInput.getPin();

          token = slot.getToken();
          session = token.openSession();

          // login
          session.login(pin);

          // memorizzo la sessione corrente
          currentSession = session;

          return;
        }
        // nessun dispositivo disponibile
        userHasCancelOperation();
      }
    } catch (DS_DeviceException e) {
      // On a wrong PIN, the session whose login failed is closed, the error is shown and the whole
      // search starts again by recursion; since currentSession is still null, the token lookup and
      // the PIN dialog run again. Other device errors go to the caller.
      if (e.get_code() != null && e.get_code().equals(DS_IErrorCode.ERR_INVALIDPIN)) {

        // chiudo la sessione del login fallito prima di aprirne un'altra
        if (session != null) {
          session.close();
        }

        // mostro popup errore
        JOptionPane.showMessageDialog(null, e.getLocalizedMessage(), "Errore", JOptionPane.ERROR_MESSAGE);

        openSignSession();
      } else {
        throw e;
      }
    }
  }

  /**
   *
   * @throws Throwable
   */
  private boolean setCertificateAndSession() throws Throwable {
    // recupero certificato e sessione
    openSignSession();

    // controllo certificati
    if (currentSession == null) {
      // Reached when openSignSession found no token or the user dismissed the PIN dialog.
      userHasCancelOperation();
      return false;
    }

    try {

      // The certificate is chosen once per session and reused by later signing calls until release
      // clears it.
      setCertificate(currentSession);

      if (currentCert == null) {
        userHasCancelOperation();
        return false;
      }
    } catch (DS_DeviceException e) {
      DS_IErrorCode error = e.get_code();

      // Expired or unusable certificates are reported through errorMsg, not as a cancellation; any
      // other device error is thrown on and ends up in the caller's catch of Throwable.
      if (DS_IErrorCode.ERR_EXPIREDCERTIFICATE.equals(error) ||
        DS_IErrorCode.ERR_NOVALIDCERTIFICATE.equals(error)) {


        Utils.logMessage("Impossibile estrare i certificati [" + e.getMessage() +
          "]", SignatureAppletHelper.class.getName());
        errorMsg = e.getMessage();

        return false;
      } else {
        throw e;
      }
    }

    return true;
  }

  /**
   *
   * @param session
   * @throws DS_DeviceException
   */
  private void setCertificate(DS_ISession session) throws DS_DeviceException {
    if (currentCert == null) {
      DS_ICertificate[] certs = session.getCertificates();
      // A tolerance of zero days compares notAfter against the current moment.
      certs = checkCertificates(certs, 0);

      // Null means every X509 certificate found has expired; an empty array means none left is
      // usable for signing, for example one expired certificate plus one current certificate
      // without non-repudiation usage.
      if (certs == null) {
        throw new DS_DeviceException(DS_IErrorCode.ERR_EXPIREDCERTIFICATE, null);
      } else if (certs.length == 0) {
        throw new DS_DeviceException(DS_IErrorCode.ERR_NOVALIDCERTIFICATE, null);
      }

      // Several usable certificates open the selection dialog and use what it returns, which can
      // leave currentCert null; a single one is taken without asking.
      if (certs.length > 1) {
        DS_GUI_CertListController clc = DS_GUI_CertListController.getInstance(null, DS_ResourceManager
          .getInstance().getResourceValue(DS_ResourceID.gui_window_title_showcertlist, null),
          DS_GUI_CertListController.SELECT_CERTIFICATE);
        clc.setCertificates(certs);
        clc.show();
        currentCert = (DS_IX509Certificate) clc.getSelItem();
      } else {
        currentCert = (DS_IX509Certificate) certs[0];
      }
    }
  }

  /**
   * controlla le date di scadenza dei certificati
   * @param certs
   * @param days
   * @return
   */
  private DS_ICertificate[] checkCertificates(DS_ICertificate[] certs, int days) {
    // Builds the reference date as now plus days, so with days = 3 a certificate expiring in two
    // days counts as expired. Only notAfter is compared, and certificates that are not X509 go
    // into neither list.
    ArrayList<DS_IX509Certificate> expiredCertList = new ArrayList<DS_IX509Certificate>();
    DS_CertificateList toDateCertList = new DS_CertificateList();

    // data corrente
    Date date = new Date();
    GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
    gc.setTime(date);

    // aggiungo i giorni di tolleranza
    gc.add(Calendar.DATE, days);
    // data di riferimento
    Date testDate = gc.getTime();

    for (int i = 0; i < certs.length; i++) {
      if (certs[i] instanceof DS_IX509Certificate) {
        DS_IX509Certificate cert = (DS_IX509Certificate) certs[i];
        if (testDate.before(cert.getNotAfter())) {
          toDateCertList.add(cert);
        } else {
          expiredCertList.add(cert);
        }
      }
    }

    // se ho certificati scaduti e nessuno valido segnalo l'errore
    if (expiredCertList.size() != 0 && toDateCertList.size() == 0) {
      return null;
    } else {
      return getCertificatesForDigitalSign(toDateCertList.toCertificateArray());
    }
  }

  /**
   * restituisce solo i certificati utilizzabili per apporre la firma
   * @param certs
   * @return
   */
  private DS_ICertificate[] getCertificatesForDigitalSign(DS_ICertificate[] certs) {
    // filtro i certificati per la firma
    DS_CertificateList digitalSignCertList = new DS_CertificateList();
    for (int i = 0; i < certs.length; i++) {
      // Keeps only X509 certificates whose key usage includes non-repudiation.
      if ((certs[i] instanceof DS_IX509Certificate) && ((DS_IX509Certificate) certs[i]).isNonRepudiationUsage()) {
        digitalSignCertList.add(certs[i]);
      }
    }

    return digitalSignCertList.toCertificateArray();
  }

  /**
   * Cancella i dati della sessione
   */
  public synchronized void release() {
    // Clears in this order: session, certificate, device service, then the PIN dialog; errors are
    // only printed, and the next getDeviceService call builds a new service.
    try {
      Utils.logMessage(">> ENTER : release()", SignatureAppletHelper.class.getName());
      // chiudo la sessione
      if (currentSession != null) {
        currentSession.close();
        currentSession = null;
      }
      // certificato
      currentCert = null;

      // svuoto il device
      if (_devService != null) {
        _devService.finalize(null);
        _devService = null;
      }
      // resetto eventuale pin dialog
      DS_GUI_InputPinAndSlotDialog.releaseDialog();
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   *
   * @throws Exception
   */
  private void checkInstallation() throws Exception {
    // controllo se installato
    if (Installer.checkInstallation()) {


      Utils.logMessage("Installation checked successfully!", SignatureAppletHelper.class.getName());
    } else {
      Installer.installRequiredFiles();
    }
  }

  private void userHasCancelOperation() {
    // Called when no session or certificate came out of the dialogs; the operation then returns
    // false with errorMsg left as it was.
    userCancelOp = true;


    Utils.logMessage("User cancelled current operation!", SignatureAppletHelper.class.getName());
  }

  /**
   * Resetta gli indicatori di stato
   */
  private void resetStateIndicators() {
    // Called at the start of each public operation, so the status fields describe only the most
    // recent call.
    errorMsg = null;
    userCancelOp = false;
  }

  /**
   * Null after a successful operation and after a plain cancellation; otherwise the message of the
   * last exception caught.
   */
  public String getErrorMsg() {
    return errorMsg;
  }

  /**
   * @param errorMsg the errorMsg to set
   */
  public void setErrorMsg(String errorMsg) {
    this.errorMsg = errorMsg;
  }

  /**
   * @return the userCancelOp
   */
  public boolean hasUserCancelOp() {
    return userCancelOp;
  }
}
