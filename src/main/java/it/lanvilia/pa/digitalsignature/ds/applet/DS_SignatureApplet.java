/*
 * Exposes public operations that a hosting page calls to sign files as CMS (.p7m) or PDF, add
 * signatures, time-stamp, extract envelope content and show certificate lists, each delegated to
 * services from DS_ObjectFactory. Every signing path first calls setCertificateAndSession, which
 * opens a PIN-authenticated token session through openSignSession and picks an unexpired
 * certificate, preferring non-repudiation ones. The session and certificate stay cached in fields
 * and are reused until release() clears them on device removal, module reinitialization or
 * destroy. Most public methods never throw: they record failure in an error flag and message that
 * the page reads through isOnError and getErrorMessage, and return null, an empty string or false.
 */
package it.lanvilia.pa.digitalsignature.ds.applet;

import it.lanvilia.pa.digitalsignature.civilia.CRL.CrlFinderImpl;
import it.lanvilia.pa.digitalsignature.civilia.ta.TaFinderImpl;
import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.DS_SignatureException;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.controller.DS_GUI_CertListController;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog.DS_GUI_InputPinAndSlotDialog;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog.NoDeviceDialog;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog.Pkcs11Dialog;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.util.DS_GUI_SelectedSlotAndPin;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.util.UIManagerHelper;
import it.lanvilia.pa.digitalsignature.ds.applet.util.DS_Installer;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateList;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ISignerInfo;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_IX509Certificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_SignerInfoList;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;
import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceException;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IDeviceService;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISession;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlot;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlotEventHandler;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlotListener;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IToken;
import it.lanvilia.pa.digitalsignature.ds.document.util.DocumentAppletBase;
import it.lanvilia.pa.digitalsignature.ds.document.util.FileCachemanager;
import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceID;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceManager;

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
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Class that represents the Digital Signature Applet. It provides high value
 * methods to sign, verify, and manage p7m (CMS) documents.
 */
public class DS_SignatureApplet extends DocumentAppletBase implements DS_ISlotListener {

	private static final long serialVersionUID = -2128565196241246065L;
	
	/**
	 * where signed document are stored
	 */
	protected static final String CIVILIA_SIGNED_DIR = "civiliaSignedDoc";
	
	/**
	 * class used to read and write files from a common directory for applet and external application
	 */
	private FileCachemanager mFileCachemanager;

	/**
	 * Text of the last failure; setOnError(false) at the start of most operations clears it.
	 */
	private String _errorMessage = null;

	/**
	 * True after the latest failed operation; most public methods reset it on entry.
	 */
	private boolean _onError = false;

	/**
	 * Built lazily by getDeviceService and shared by signing calls and token callbacks; volatile
	 * so a write made by release() is visible to any thread that reads it.
	 */
	private volatile DS_IDeviceService _devService = null;

	/**
	 * Signing certificate; once set, setCertificate keeps it for every later operation until
	 * release() sets it back to null.
	 */
	private volatile DS_IX509Certificate currentCert = null;

	/**
	 * Logged-in session reused by every signing call; openSignSession returns at once while it is
	 * non-null.
	 */
	private volatile DS_ISession currentSession = null;

	/**
	 * Default output directory; init sets it to the user's home directory plus CIVILIA_SIGNED_DIR.
	 */
	private String _outPath = null;

	static {
		// Runs once when the class loads, so the trust-anchor and CRL finders are registered with
		// the factory before init builds any service.
		TaFinderImpl taFinder = new TaFinderImpl();
		CrlFinderImpl crlFinder = new CrlFinderImpl();
		DS_ObjectFactory.getInstance().setTaCrlFinders(taFinder, crlFinder);
	}

	/**
	 * Sets up look and feel, cache manager, resources, library installation, output directory and
	 * device service in that order; any Throwable is caught so the host sees a flag and message
	 * instead of an exception.
	 */
	@Override
	public void init() {
		try {
			super.init();

			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			try {
				// If enlarging fonts fails under the system look and feel, Metal is installed and
				// the enlargement retried; a failure in the retry ends init through the outer
				// catch.
				UIManagerHelper.increaseFontSize(14);
			} catch (Exception e) {
				final String defaultlookAndFeel = "javax.swing.plaf.metal.MetalLookAndFeel";
						
				UIManager.setLookAndFeel(defaultlookAndFeel);
				UIManagerHelper.increaseFontSize(14);
			}
		
			// Created before the locale check, so the cache manager exists even when init stops
			// early.
			mFileCachemanager = new FileCachemanager();
			
			logMessage(">> ENTER >> init()");
			
			String locale = super.getParameter("locale");
			logMessage(">> init locale " + locale);
			// Without a locale parameter init ends here: no resources, installation check, output
			// path or device service are set up, and _outPath stays null.
			if (locale == null)
				return;

			DS_ResourceManager.getInstance(new Locale(locale));
			// Libraries are installed when the check fails; an exception from either step ends
			// init through the outer catch.
			checkInstallation();

			String pathToSave = System.getProperty("user.home") + File.separator + CIVILIA_SIGNED_DIR;
			File tempSigned = new File(pathToSave);
			// A failed mkdirs is only logged; the path is still used as the output directory.
			if (!tempSigned.exists())
				if (!tempSigned.mkdirs())
					logMessage(">>  Error : pathToSave not created created ");
		
			logMessage(">> init setOutPath " + pathToSave);
			setOutPath(pathToSave);

			logMessage("inizializzo il device service");
			// Built now so the slot event handlers already carry this listener before the first
			// signing call.
			getDeviceService();
			
			try {
				DS_ConfigData.getInstance().changeInstDir(mFileCachemanager.getMstriCachePath());
				logMessage("Initalizing cache path " + mFileCachemanager.getMstriCachePath());
			} catch (Exception e) {
				logMessage("Error initalizing cache path " + mFileCachemanager.getMstriCachePath());
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
			logMessage("Impossibile avviare il servizio di firma digitale ["
					+ ex.getMessage() + "]");
			setOnError(true);			
			setErrorMessage("Impossibile avviare il servizio di firma digitale ["
					+ ex.getMessage() + "]");
		}
	}

	public void setOutPath(String value) {
		_outPath = value;
	}

	/**
	 * Synchronized with release and waitForToken so the service is built once even when a token
	 * callback and a signing call arrive together. A new service is initialised, put in applet
	 * mode and its slot event handlers started; this applet is then added as listener to each
	 * handler, which is how tokenInserted and tokenRemoved get called.
	 */
	protected synchronized DS_IDeviceService getDeviceService() throws DS_DeviceException {

		logMessage(">> ENTER :: getDeviceService");
			
		if (_devService == null) {
			logMessage("Creating new device service...");
			_devService = DS_ObjectFactory.getInstance().getDeviceService();
			DS_ISlotEventHandler[] sehs;
			try {
				logMessage("Init device service!");
				_devService.init();
				_devService.setApplet(true);

				sehs = _devService.startSlotEventHandlers();
			} catch (DS_DeviceException e) {
				// a service that failed to start is not kept: the next call builds it again
				_devService = null;
				throw e;
			}
			// Listeners are added only when a new service is built, so each handler gets this
			// applet once per service.
			for (int i = 0; i < sehs.length; i++) {
				sehs[i].addListener(this);
			}
		} else {
			logMessage("Device service already active!");
		}

		logMessage("<< EXIT :: getDeviceService");
		return _devService;
	}

	private static void logMessage(String message) {
		System.out.println("[" + DS_SignatureApplet.class.getName() + "]" + "[MESSAGE] " + message);
	}

	private static void logUserCancelMsg() {
		logMessage("User cancelled current operation!");
	}

	public String getOutPath() {
		return _outPath;
	}

	/**
	 * Passing false also clears the message, so a new operation never reports an old error;
	 * passing true leaves the message to the caller, which sets it next.
	 */
	protected void setOnError(boolean value) {
		if (!value)
			setErrorMessage(null);
		_onError = value;
	}

	public boolean isOnError() {
		return _onError;
	}

	protected void setErrorMessage(String message) {
		_errorMessage = message;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}

	/**
	 * Checks only that the name is non-null and the path exists; a missing file gives an
	 * IOException with the localized no-file message naming it.
	 */
	protected File checkFile(String fileName) throws IOException {
		if (fileName == null)
			throw new IOException("Null input file!");

		File file = new File(fileName);
		if (!file.exists()) {
			throw new IOException(DS_ResourceManager
					.getInstance().getResourceValue(DS_ResourceID.error_msg_ERR_NOFILE,
							new String[] { fileName }));
		}

		return file;
	}

	/**
	 * Places the name inside the output directory and rejects it if its canonical path leaves that
	 * directory: "../x.p7m" throws, while "sub/x.p7m" is accepted.
	 */
	private File resolveOutFile(String outFileName) throws IOException {
		File outFile = new File(getOutPath() + File.separator + outFileName);
		String basePath = new File(getOutPath() + File.separator).getCanonicalPath();
		// The trailing separator makes the prefix test exact, so a sibling directory such as
		// civiliaSignedDocOther does not match civiliaSignedDoc.
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		if (!outFile.getCanonicalPath().startsWith(basePath))
			throw new IOException("Invalid output file name: " + outFileName);
		return outFile;
	}

	/**
	 * True only when both a session and a certificate are available; false means the user
	 * cancelled a dialog, and device errors propagate to the caller.
	 */
	private boolean setCertificateAndSession() throws DS_DeviceException {
		logMessage("*** apro la sessione ***");
		openSignSession();
		if (currentSession == null) {
			DS_SignatureApplet.logUserCancelMsg();
			return false;
		}
		setCertificate(currentSession);
		if (currentCert == null) {
			DS_SignatureApplet.logUserCancelMsg();
			return false;
		}
		return true;
	}

	/**
	 * Keeps a certificate chosen earlier; otherwise filters the session's certificates and throws
	 * ERR_EXPIREDCERTIFICATE when all X.509 ones are expired or ERR_NOVALIDCERTIFICATE when none
	 * are left.
	 */
	private void setCertificate(DS_ISession session) throws DS_DeviceException {
		if (currentCert == null) {
			DS_ICertificate[] certs = session.getCertificates();
			certs = checkCertificates(certs, 0);
			if (certs == null)
				throw new DS_DeviceException(DS_IErrorCode.ERR_EXPIREDCERTIFICATE, null);
			if (certs.length == 0)
				throw new DS_DeviceException(DS_IErrorCode.ERR_NOVALIDCERTIFICATE, null);
			// With several candidates the user picks from a list dialog; a null selection leaves
			// currentCert null, which setCertificateAndSession reports as a cancel.
			if (certs.length > 1) {
				DS_GUI_CertListController clc = DS_GUI_CertListController.getInstance(
					null,
					DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_window_title_showcertlist,
							null), DS_GUI_CertListController.SELECT_CERTIFICATE);
				clc.setCertificates(certs);
				clc.show();
				currentCert = (DS_IX509Certificate) clc.getSelItem();
			} else
				currentCert = (DS_IX509Certificate) certs[0];
		}
	}

	/**
	 * Keeps X.509 certificates whose notAfter falls after now plus days; non-X.509 entries are
	 * dropped without counting as expired. Null is returned only when at least one is expired and
	 * none is current, e.g. one expired and one current certificate passes the current one on,
	 * while an empty input gives an empty array.
	 */
	protected DS_ICertificate[] checkCertificates(DS_ICertificate[] certs, int days) {
		ArrayList<DS_IX509Certificate> expiredCertList = new ArrayList<DS_IX509Certificate>();
		DS_CertificateList toDateCertList = new DS_CertificateList();
		DS_IX509Certificate cert = null;
		Date date = new Date();

		java.util.GregorianCalendar gc = ((GregorianCalendar) Calendar
				.getInstance());
		gc.setTime(date);
		// With days 0 a certificate only has to be valid now; with 30 it must stay valid for 30
		// more days.
		gc.add(Calendar.DATE, days);
		Date testDate = gc.getTime();

		for (int i = 0; i < certs.length; i++) {
			if ((certs[i] instanceof DS_IX509Certificate)) {
				cert = (DS_IX509Certificate) certs[i];
				if (testDate.before(cert.getNotAfter())) {
					toDateCertList.add(cert);
				} else {
					expiredCertList.add(cert);
				}
			}
		}
		if ((expiredCertList.size() != 0) && (toDateCertList.size() == 0))
			return null;

		certs = getCertificatesForDigitalSign(toDateCertList.toCertificateArray());
		return certs;
	}

	/**
	 * Keeps certificates marked for non-repudiation. When none qualify but candidates exist, the
	 * user is asked; OK returns all candidates, any other answer returns an empty array, which
	 * setCertificate reports as ERR_NOVALIDCERTIFICATE.
	 */
	private DS_ICertificate[] getCertificatesForDigitalSign(
			DS_ICertificate[] certs) {
		DS_CertificateList digitalSignCertList = new DS_CertificateList();
		for (int i = 0; i < certs.length; i++) {
			if (certs[i] instanceof DS_IX509Certificate
					&& ((DS_IX509Certificate) certs[i])
							.isNonRepudiationUsage())
				digitalSignCertList.add(certs[i]);
		}
		if (digitalSignCertList.size() == 0 && certs.length > 0) {
			int response = JOptionPane.showConfirmDialog(null, DS_ResourceManager.getInstance()
					.getResourceValue(DS_ResourceID.message_no_cert_for_digital_sign, null),
					DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_window_title_attention, null),
					JOptionPane.OK_CANCEL_OPTION);
			if (response == JOptionPane.OK_OPTION)
				return certs;
		}
		return digitalSignCertList.toCertificateArray();
	}

	public String signDocument(String fileName) {
		return signDocument(fileName, null);
	}

	/**
	 * The session and certificate are obtained before the input file is checked, so the PIN is
	 * asked even for a missing file. Returns the output path, or null on cancel or failure.
	 */
	public String signDocument(String fileName, String outFileName) {
		logMessage(">> ENTER : signDocument()");
		InputStream is = null;
		OutputStream os = null;

		try {
			setOnError(false);

			logMessage("Signing file: [" + fileName + "]");

			if (!setCertificateAndSession()) return null;

			// Default output is the output directory plus the input name plus ".p7m", e.g.
			// report.pdf becomes <outPath>/report.pdf.p7m; a given name goes through
			// resolveOutFile.
			File file = checkFile(fileName);
			is = new FileInputStream(file);

			File outFile = null;
			if (outFileName == null)
				outFile = new File(getOutPath() + File.separator + file.getName() + ".p7m");
			else if (outFileName != null)
				outFile = resolveOutFile(outFileName);
			os = new FileOutputStream(outFile);

			DS_ObjectFactory.getInstance().getCMSSignatureService()
					.signDocument(is, os, currentCert, currentSession);
			return outFile.getPath();

		} catch (DS_SignatureException eds) {
			// Signature errors report their localized message, other failures their plain message.
			eds.printStackTrace();
			setOnError(true);
			setErrorMessage(eds.getLocalizedMessage());
		} catch (Throwable e) {
			e.printStackTrace();
			setOnError(true);
			setErrorMessage(e.getMessage());
		} finally {
			// Streams are closed here for every outcome, including early return on cancel, where
			// both are still null.
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}

			logMessage("<< EXIT : signDocument()");
		}
		return null;
	}

	/**
	 * Does not touch the error flag or message: failures are only logged and give false. The
	 * signed copy is written beside the source as the full name plus ".pdf", e.g. /tmp/a.pdf
	 * becomes /tmp/a.pdf.pdf, with page and coordinates passed to the PDF service.
	 */
	public boolean signPdfDocument(String fileFullName, int pageNum, float x,
			float y) {
		InputStream is = null;
		OutputStream os = null;
		File destFile=null;
		File srcFile=null;
		try {			
			logMessage("Signing file: [" + fileFullName + "]" + "page number:"
					+ pageNum + " coordinate  x:" + x + " y: " + y);

			if (!setCertificateAndSession()) return false;
			srcFile = checkFile(fileFullName);

			is = new FileInputStream(srcFile);
			destFile= new File(fileFullName + ".pdf");
			
			os = new FileOutputStream(destFile);

			logMessage("Signing file: [" + fileFullName + "]");
			
			DS_ObjectFactory.getInstance().getPDFSignatureService().signDocument(
					is, os, currentCert, currentSession, pageNum, x, y);

			return true;

		} catch (DS_SignatureException e) {
			e.printStackTrace();
			logMessage("Impossibile firmare il documento ["
					+ e.getMessage() + "]");
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			logMessage("Impossibile firmare il documento ["
					+ e.getMessage() + "]");
			return false;

		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Empties the massive output directory before any session is opened, then signs every file in
	 * the massive input directory into the output directory as name plus ".p7m". Returns true only
	 * when all files were processed; the first failure stops the loop and leaves outputs already
	 * written.
	 */
	public boolean massiveSignDocuments() {
		logMessage(">> ENTER : massiveSignDocuments()");
		InputStream is = null;
		OutputStream os = null;
		
		mFileCachemanager.cleanMassiveOutputDir();
		try {
			setOnError(false);

			if (!setCertificateAndSession())
				return false;

			File dir = new File(mFileCachemanager.getMassiveInputPath());

			File[] listFiles = dir.listFiles();
			logMessage("Input directory : "+ mFileCachemanager.getMassiveInputPath());

			for (int i = 0; i < listFiles.length; i++) {

				File fileTosign = listFiles[i];
				is = new FileInputStream(fileTosign);
				
				logMessage("File to sign : "+ fileTosign.getAbsolutePath());

				File outFile = new File(mFileCachemanager.getMassiveOutPath() + File.separator+ fileTosign.getName() + ".p7m");
				os = new FileOutputStream(outFile);
				// Names starting with "S" go to addSignToDocument to add a signature to an
				// existing envelope; all others get a first signature through signDocument.
				if (fileTosign.getName().startsWith("S")) {
					logMessage("File to sign : "+ fileTosign.getAbsolutePath()+ " ---> Second sign");
					DS_ObjectFactory.getInstance().getCMSSignatureService()
							.addSignToDocument(is, os, currentCert,
									currentSession);

				} else {
					logMessage("File to sign : "+ fileTosign.getAbsolutePath()+ " ---> First one");
					DS_ObjectFactory.getInstance().getCMSSignatureService()
							.signDocument(is, os, currentCert, currentSession);

				}
				// Each pair is closed per file; the finally block closes the pair still open if
				// the loop stops early.
				is.close();
				os.close();
			}
			return true;
		} catch (DS_SignatureException eds) {
			eds.printStackTrace();
			setOnError(true);
			setErrorMessage(eds.getLocalizedMessage());
		} catch (Throwable e) {
			e.printStackTrace();
			setOnError(true);
			setErrorMessage(e.getMessage());
		} finally {
			try {
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			logMessage("<< EXIT : massiveSignDocuments()");
		}
		return false;
	}
	
	/**
	 * Overridable hook; openSignSession treats a null result as a cancel.
	 */
	protected DS_GUI_SelectedSlotAndPin askForPin(DS_ISlot[] slots) {
		return DS_GUI_InputPinAndSlotDialog.showDialog(slots);
	}

	/**
	 * Closes the session, drops the certificate, finalizes the device service and releases the PIN
	 * dialog, so the next operation starts from a new service and a new login. Errors are printed
	 * and swallowed.
	 */
	private synchronized void release() {
		try {
			logMessage(">> ENTER : release()");

			if (currentSession != null) {
				currentSession.close();
				currentSession = null;
			}

			currentCert = null;

			if (_devService != null) {
				_devService.finalize(null);
				_devService = null;
			}

			DS_GUI_InputPinAndSlotDialog.releaseDialog();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns slots holding a token at once when there are any. Otherwise it keeps showing the
	 * no-device dialog: 1 or a closed dialog returns null, 2 first opens Pkcs11Dialog, and every
	 * answer other than 1 or closed rebuilds the device service and checks again, so the loop ends
	 * only on a found token or a cancel.
	 */
	protected synchronized DS_ISlot[] waitForToken() throws DS_DeviceException {
		boolean done = false;
		DS_ISlot[] result = null;

		result = getDeviceService().getSlotWithToken();

		if (result != null && result.length > 0)
			return result;

		while (!done) {
			int response = NoDeviceDialog.showDialog();
			if (response == 1 || response == JOptionPane.CLOSED_OPTION)
				return null;
			if (response == 2) {
				Pkcs11Dialog.showDialog();
			}

			logMessage("Module re-initialization...");
			// The old service is finalized and a fresh one built so that slots are queried again
			// from scratch.
			release();
			getDeviceService();
			logMessage("Re-initialization completed!");

			result = getDeviceService().getSlotWithToken();

			if (result != null && result.length != 0)
				done = true;
		}

		return result;
	}

	public String getEnvelopedData(String envelopedFile) {
		return getEnvelopedData(envelopedFile, null);
	}

	/**
	 * Writes the content of an envelope and returns the output path, or null on failure. The
	 * default name drops the last four characters of the input name, e.g. contract.pdf.p7m becomes
	 * <outPath>/contract.pdf; a name of three characters or fewer makes substring throw, which is
	 * reported as an error.
	 */
	public String getEnvelopedData(String envelopedFile, String outFileName) {
		logMessage(">> ENTER : getEnvelopedData()");
		FileInputStream is = null;
		FileOutputStream os = null;

		try {
			setOnError(false);

			File infile = checkFile(envelopedFile);

			File outfile = null;
			if (outFileName == null) {
				outfile = new File(getOutPath() + File.separator
						+ infile.getName().substring(0, infile.getName().length() - 4));
			} else {
				outfile = resolveOutFile(outFileName);
			}

			os = new FileOutputStream(outfile);

			is = new FileInputStream(infile);

			DS_ObjectFactory.getInstance()
					.getCMSSignatureService()
					.getEnvelopeData(os, is, true);

			return outfile.getPath();

		} catch (Throwable e) {
			e.printStackTrace();
			setOnError(true);
			setErrorMessage(e.getMessage());
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			logMessage("<< EXIT : getEnvelopedData()");
		}
		return null;
	}

	/**
	 * Returns the service's verification result and shows the certificates it placed in the valid
	 * list, even when the result is false; any exception gives false with the error state set.
	 */
	public boolean verifyEnvelop(String fileName) {
		logMessage(">> ENTER : verifyEnvelop()");
		InputStream is = null;
		boolean result = false;

		try {
			setOnError(false);

			File f = checkFile(fileName);

			is = new FileInputStream(f);

			DS_CertificateList valid = new DS_CertificateList();

			result = DS_ObjectFactory.getInstance()
					.getCMSSignatureService().verifyEnvelope(is, valid, null);

			DS_ICertificate[] certs = valid.toCertificateArray();
			
			DS_GUI_CertListController clc = DS_GUI_CertListController
					.getInstance(null, DS_ResourceManager.getInstance()
							.getResourceValue(
									DS_ResourceID.gui_window_title_showcertlist,
									null), DS_GUI_CertListController.SHOW_CERTIFICATES);
			clc.setCertificates(certs);
			clc.show();

			return result;
		} catch (Throwable e) {
			e.printStackTrace();
			setOnError(true);
			setErrorMessage(e.getMessage());
		} finally {
			try {
				if (is != null)
					is.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			logMessage("<< EXIT : verifyEnvelop()");
		}
		return false;
	}

	/**
	 * Shows the certificates read from the envelope; the outcome reaches the caller only through
	 * the dialog and the error state.
	 */
	public void getEnvelopCertificates(String fileName) {
		logMessage(">> ENTER : getEnvelopCertificates()");
		InputStream is = null;

		try {
			setOnError(false);

			File f = checkFile(fileName);

			is = new FileInputStream(f);

			DS_ICertificate[] certs = DS_ObjectFactory.getInstance()
					.getCMSSignatureService().getCertificates(is);

			DS_GUI_CertListController clc = DS_GUI_CertListController
					.getInstance(
							null,
							DS_ResourceManager
									.getInstance()
									.getResourceValue(
											DS_ResourceID.gui_window_title_envelopecertificatelist,
											null),
							DS_GUI_CertListController.SHOW_CERTIFICATES);

			clc.setCertificates(certs);
			clc.show();

			return;
		} catch (Throwable e) {
			e.printStackTrace();
			setOnError(true);
			setErrorMessage(e.getMessage());
		} finally {
			try {
				if (is != null)
					is.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			logMessage("<< EXIT : getEnvelopCertificates()");
		}
		return;
	}

	/**
	 * The service returns valid CA certificates and fills the revoked and untrusted lists. A
	 * dialog appears only when any list is non-empty, its title carrying the three counts, e.g. 2,
	 * 1 and 0.
	 */
	public void checkEnvelopeCertificates(String fileName) {
		logMessage(">> ENTER : checkEnvelopeCertificates()");
		InputStream is = null;

		try {
			setOnError(false);

			File f = checkFile(fileName);

			is = new FileInputStream(f);

			DS_CertificateList result = null;
			DS_CertificateList revoked = new DS_CertificateList();
			DS_CertificateList untrusted = new DS_CertificateList();

			result = DS_ObjectFactory.getInstance()
					.getCMSSignatureService().checkEnvelopeCertificates(is,
							revoked, untrusted);

			if (result.size() != 0 || revoked.size() != 0
					|| untrusted.size() != 0) {
				String title = DS_ResourceManager
						.getInstance()
						.getResourceValue(
								DS_ResourceID.gui_certificate_verify_result,
								null)
						+ "("
						+ DS_ResourceManager
								.getInstance()
								.getResourceValue(
										DS_ResourceID.message_info_envelopecertstatus,
										new Object[] { Integer.valueOf(result.size()),
												Integer.valueOf(revoked.size()),
												Integer.valueOf(untrusted.size()) }) + ")";

				DS_GUI_CertListController clc = DS_GUI_CertListController
						.getInstance(null, title, DS_GUI_CertListController.SHOW_CERTIFICATES);

				clc.addCertificatesAfterVerify(result.toCertificateArray(),
						"Certificato di CA valido", true);
				clc.addCertificatesAfterVerify(revoked.toCertificateArray(),
						"Certificato revocato", false);
				clc.addCertificatesAfterVerify(untrusted.toCertificateArray(),
						"Certificato di CA non trovato", false);

				clc.show();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			setOnError(true);
			setErrorMessage(e.getMessage());
		} finally {
			try {
				if (is != null)
					is.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

			logMessage("<< EXIT : checkEnvelopeCertificates()");
		}
	}

	/**
	 * Uses createTempFile only to get a unique name, deletes that file, signs into
	 * <outPath>/<name> through signDocument and then time-stamps that path. If createTempFile
	 * throws, the given outFileName is returned unchanged.
	 */
	private String signDocumentWithTimeStamp(String fileName, String outFileName) {
		logMessage(">> ENTER : signDocumentWithTimeStamp()");
		File tempp7mFile;
		try {
			tempp7mFile = File.createTempFile("temporary", "p7m.tmp");
			tempp7mFile.delete();
			String tempp7mFileName = tempp7mFile.getName();
			signDocument(fileName, tempp7mFileName);
			outFileName = timeStampDocument(getOutPath() + File.separator + tempp7mFileName, outFileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		logMessage("<< EXIT : signDocumentWithTimeStamp()");
		return outFileName;
	}

	public String signDocumentWithTimeStamp(String fileName) {
		return signDocumentWithTimeStamp(fileName, null);
	}

	public String timeStampDocument(String fileName) {
		return timeStampDocument(fileName, null);
	}

	/**
	 * 
	 * @param signedfileName
	 * @param containerFile
	 * @return the path of the generated file
	 */

	private String timeStampDocument(String signedfileName, String containerFile) {
		// Opens a session before time-stamping, so a token and PIN are needed here too. Default
		// output is the input name plus ".m7m" in the output directory; a given containerFile is
		// used as a path as is, without resolveOutFile. A DS_SignatureException returns an empty
		// string, other failures return null.
		logMessage(">> ENTER : signDocumentWithTimeStamp()");
		InputStream is = null;
		OutputStream os = null;
		try {
			setOnError(false);

			logMessage("Signing file: [" + signedfileName + "]");

			if (!setCertificateAndSession())
				return null;

			File file = checkFile(signedfileName);
			is = new FileInputStream(file);

			File outFile = null;
			if (containerFile == null)
				outFile = new File(getOutPath() + File.separator
						+ file.getName() + ".m7m");
			else if (containerFile != null)
				outFile = new File(containerFile);

			logMessage("Applet DS - output file name: "
					+ outFile.getAbsolutePath());

			os = new FileOutputStream(outFile);

			// Holds the time-stamp server address read from DS_TSP_HTTP_ADDRESS, passed on with
			// the configured credentials.
			String ocspUrl = DS_ConfigData
					.getInstance()
					.getValue(
							DS_ConfigParameter.DS_TSP_HTTP_ADDRESS);
			String userid = DS_ConfigData
					.getInstance()
					.getValue(
							DS_ConfigParameter.DS_TSP_HTTP_ADDRESS_USERNAME);
			String password = DS_ConfigData
					.getInstance()
					.getValue(
							DS_ConfigParameter.DS_TSP_HTTP_ADDRESS_PASSWORD);

			// An empty user name becomes null; the password is passed unchanged.
			if (userid != null && userid.length() == 0)
				userid = null;

			DS_ObjectFactory.getInstance().getCMSSignatureService()
					.createTimeStamp(is, signedfileName, os, ocspUrl, userid, password);

			// Closed before the path is returned; the finally block closes it again.
			os.close();

			return outFile.getPath();

		} catch (DS_SignatureException eds) {
			logMessage("Applet DS - DS_SignatureException in signDocumentWithTimeStamp:::::::: ");
			eds.printStackTrace();
			setOnError(true);
			setErrorMessage(eds.getLocalizedMessage());
			return "";
		} catch (Throwable e) {
			logMessage("applet catch exception err =" + e.getMessage());
			e.printStackTrace();
			setOnError(true);
			setErrorMessage(e.getMessage());
			return null;
		} finally {
			try {
				if (is != null) is.close();
				if (os != null) os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			logMessage("<< EXIT : signDocumentWithTimeStamp()");
		}
	}

	/**
	 * Builds one block per signer info with Authority, Time and Serial#, each block starting with
	 * a newline. The no-timestamp message is returned only when the array is null; an empty array
	 * gives an empty string, and a failure gives null.
	 */
	public String getTimeStampInfo(String envelopeFile) {
		logMessage(">> ENTER : getTimeStampInfo()");
		FileInputStream is = null;

		try {
			setOnError(false);

			StringBuffer result = new StringBuffer();
			File ef = checkFile(envelopeFile);
			is = new FileInputStream(ef);

			DS_SignerInfoList ds_SignerInfoList = 
				DS_ObjectFactory.getInstance().getCMSSignatureService().getSignerInfos(is);
			DS_ISignerInfo[] tstInfo = ds_SignerInfoList.toSignerInfoArray();

			if (tstInfo == null)
				return DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.message_info_notimestamp,
						null);

			for (int i = 0; i < tstInfo.length; i++) {
				result.append("\n" + "Authority = " + tstInfo[i].getSubjectName() + "\n" + "Time = "
						+ tstInfo[i].getSignTime() + "\n" + "Serial# = "
						+ tstInfo[i].getSerialNumber());
			}

			return result.toString();

		} catch (Throwable e) {
			e.printStackTrace();
			setOnError(true);
			setErrorMessage(e.getMessage());
		
		} finally {
			try {
				if (is != null)
					is.close();
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;

	}

	/**
	 * A failed check triggers installation of the libraries; exceptions reach init's catch.
	 */
	private void checkInstallation() throws Exception {

		if (DS_Installer.checkInstallation()) {
			logMessage("Installation checked successfully!");
		}else{
			DS_Installer.installLibraries();
		}

	}

	/**
	 * Releases the session and device service before the base class tears the applet down.
	 */
	@Override
	public void destroy() {
		logMessage("destroy applet DS!");
		release();
		super.destroy();
	}

	/**
	 * Ensures a device service exists after insertion; errors are only logged.
	 */
	public void tokenInserted(DS_ISlot slot) {
		logMessage("Token inserted!");
		try {
			getDeviceService();
		} catch (Throwable e) {
			e.printStackTrace();
			logMessage("tokenRemoved Exception: " + e.getMessage());
		}
	}

	/**
	 * Only a null slot releases everything and closes any open PIN dialog, so the next operation
	 * asks again for token and PIN; a non-null slot is just logged.
	 */
	public void tokenRemoved(DS_ISlot slot) {
		logMessage("Token removed!" + slot);
		try {
			if(slot == null) {
				logMessage(">>>  e' stato rimosso il dispositivo ");
				DS_GUI_InputPinAndSlotDialog.removeCurrentDialog();
				release();
				}
		} catch (Throwable e) {
			e.printStackTrace();
			logMessage("tokenRemoved Exception: " + e.getMessage());
		}
	}

	public String addSignatureToEnvelope(String fileName) {
		return addSignatureToEnvelope(fileName, null);
	}

	/**
	 * Default output prefixes the input name with "#_", e.g. doc.p7m becomes <outPath>/#_doc.p7m.
	 * Returns the path, an empty string for a DS_SignatureException, or null on cancel or other
	 * failures.
	 */
	public String addSignatureToEnvelope(String fileName, String outFileName) {
		logMessage(">> ENTER : addSignatureToEnvelope()");
		InputStream is = null;
		OutputStream os = null;

		try {
			setOnError(false);

			logMessage("Adding signature to file: [" + fileName + "]");

			if (!setCertificateAndSession())
				return null;

			File file = checkFile(fileName);
			is = new FileInputStream(file);

			File outFile = null;
			if (outFileName != null)
			    outFile = resolveOutFile(outFileName);
			else
				outFile = new File(getOutPath() + File.separator +"#_" + file.getName());

			os = new FileOutputStream(outFile);

				DS_ObjectFactory.getInstance()
					.getCMSSignatureService().addSignToDocument(is, os, currentCert, currentSession);
			return outFile.getPath();

		} catch (DS_SignatureException eds) {
			logMessage("Applet DS - DS_SignatureException in addSignatureToEnvelope:::::::: ");
			eds.printStackTrace();
			setOnError(true);
			setErrorMessage(eds.getLocalizedMessage());
			return "";
		} catch (Throwable e) {
			logMessage("applet catch exception err =" + e.getMessage());
			e.printStackTrace();
			setOnError(true);
			setErrorMessage(e.getMessage());
			return null;
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			logMessage("<< EXIT : addSignatureToEnvelope()");
		}
	}

	/**
	 * Does nothing while a session is cached. Otherwise it loops: waits for a token, asks for slot
	 * and PIN, rebuilds the device service when the user changes module, or opens and logs into a
	 * session. Cancelling either dialog returns with currentSession still null.
	 */
	private void openSignSession() throws DS_DeviceException {
	
		DS_ISession session = null;
		try{
			if(currentSession != null)
				return;

			DS_IToken token = null;
			DS_ISlot slot = null;
			String pin = null;
	
			do{
				DS_ISlot[] slots = waitForToken();
				if (slots == null || slots.length == 0){
					DS_SignatureApplet.logUserCancelMsg(); 
					return;
					}
				DS_GUI_SelectedSlotAndPin userInput = this.askForPin(slots);
				
				if(userInput == null)
					return;
				if (userInput.isModuleChange()) {
					logMessage("Module re-initialization...");
					// release also clears currentSession and currentCert, which are unset at this
					// point anyway.
					release();
					getDeviceService();
					logMessage("Re-initialization completed!");
				}
				else {
					slot = userInput.getSlot();
					pin = userInput.getPin();
					
					token = slot.getToken();
					session = token.openSession();
					session.login(pin);

					// Assigned only after login succeeds, so a failed login never leaves a session
					// cached.
					currentSession = session;
					break;
				}	
			}while(true);
		}catch(DS_DeviceException e) {
			// An invalid PIN shows the error and starts the whole flow again by recursion; a
			// module-not-initialised error opens Pkcs11Dialog, rebuilds the service and retries
			// the same way; any other code is rethrown.
			if (e.get_code() != null  && e.get_code().equals(DS_IErrorCode.ERR_INVALIDPIN)){
				// the session of the failed login is closed before the retry opens another
				if (session != null)
					session.close();
				JOptionPane.showMessageDialog(null, e.getLocalizedMessage(),"Errore" , JOptionPane.ERROR_MESSAGE);
				openSignSession();
			} else if(e.get_code() != null && e.get_code().equals(DS_IErrorCode.ERR_MODULENOTINITED)) {
				JOptionPane.showMessageDialog(null, e.getLocalizedMessage(),"Errore  Modulo non inizializzato" , JOptionPane.ERROR_MESSAGE);
				Pkcs11Dialog.showDialog();
				logMessage("Module re-initialization...");
				release();
				getDeviceService();
				logMessage("Re-initialization completed!");
				openSignSession();
				
			}else
				throw e;
		}
	}

}
