/*
 * Drives smart-card digital signing as a desktop application: constructors set up the Swing look
 * and feel, the log directory, the configuration install directory and a log file that takes over
 * System.out. Each signing method first calls setCertificateAndSession, which lazily creates the
 * device service, waits for a token, asks for slot and PIN, logs in and picks a non-expired
 * certificate. The session and certificate are kept in fields and reused by later signing calls
 * until release clears them. Signing, timestamping, verification and extraction then hand file
 * streams, plus that certificate and session where needed, to services from DS_ObjectFactory. Most
 * failures are caught, logged and shown in a dialog, and the method returns false or null;
 * timeStampDocument records them through setOnError and setErrorMessage instead. As a slot
 * listener, the class tears everything down through release when a device is reported removed.
 */
package it.lanvilia.pa.digitalsignature.civilia.civiliaopen;

import it.lanvilia.pa.digitalsignature.civilia.CRL.CrlFinderImpl;
import it.lanvilia.pa.digitalsignature.civilia.ta.TaFinderImpl;
import it.lanvilia.pa.digitalsignature.civilia.util.IOFileUtil;
import it.lanvilia.pa.digitalsignature.civilia.verify.db.CaCrlUpdater;
import it.lanvilia.pa.digitalsignature.civilia.verify.db.DbConnection;
import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.DS_SignatureException;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.controller.DS_GUI_CertListController;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog.DS_GUI_InputPinAndSlotDialog;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog.NoDeviceDialog;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog.Pkcs11Dialog;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.util.DS_GUI_SelectedSlotAndPin;
import it.lanvilia.pa.digitalsignature.ds.applet.gui.util.UIManagerHelper;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_CertificateList;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_IX509Certificate;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;
import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceException;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IDeviceService;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISession;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlot;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlotEventHandler;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlotListener;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IToken;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ITokenInfo;
import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceID;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceManager;
import it.lanvilia.pa.digitalsignature.ds.ta.DS_ITAService;
import it.lanvilia.pa.digitalsignature.ds.ta.DS_TAServiceXml;
import it.lanvilia.pa.digitalsignature.ds.ta.DS_TAServiceZip;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Implements DS_ISlotListener so that the slot event handlers started in getDeviceService can call
 * tokenInserted and tokenRemoved on this instance.
 */
public class OpenDS_Manager implements DS_ISlotListener {
	/**
	 * Created lazily by getDeviceService and cleared by release; volatile so a value written by
	 * one thread is visible to any other thread that reads it.
	 */
	private volatile DS_IDeviceService _devService = null;
	/**
	 * Chosen once by setCertificate and reused for every later signature until release sets it
	 * back to null.
	 */
	private volatile DS_IX509Certificate currentCert = null;
	/**
	 * Logged-in session stored by openSignSession; while it is non-null, openSignSession skips the
	 * token wait and the PIN prompt.
	 */
	private volatile DS_ISession currentSession = null;
	
	/**
	 * Written only by timeStampDocument, through setOnError and setErrorMessage.
	 */
	private String _errorMessage = null;
	private boolean _onError = false;
	/**
	 * When true, showInfo pops up its messages as dialogs.
	 */
	private boolean debug = false;
	/** The log stream of the last redirectOutToFile, closed by the next one. */
	private static PrintStream logStream = null;
	
	static {
		// Runs once when the class is loaded, before any constructor, so the factory singleton
		// already has its TA and CRL finders when the first service is requested.
		TaFinderImpl taFinder = new TaFinderImpl();
		CrlFinderImpl crlFinder= new CrlFinderImpl();
		DS_ObjectFactory.getInstance().setTaCrlFinders(taFinder, crlFinder);
	}

	/**
	 * init catches every Throwable, so construction itself never throws; a failed setup only shows
	 * an error dialog.
	 */
	public OpenDS_Manager(String logPath, String cnipaPath) {
		init(logPath, cnipaPath);
		debug=false;
	}
	
	public OpenDS_Manager(String logPath, String cnipaPath, boolean debug) {
		init(logPath, cnipaPath);
		this.debug = debug;
	}





	/**
	 * Steps run in order: look and feel and font size, log directory, configuration install
	 * directory, output redirection, then the resource manager singleton.
	 */
	private void init(String logPath, String cnipaPath) {
		try {
			showInfo("logPath:" + logPath + " cnipaPath:" + cnipaPath);
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			try {
				UIManagerHelper.increaseFontSize(14);
				} catch (Exception ex) {
					String defaultlookAndFeel = "javax.swing.plaf.metal.MetalLookAndFeel";
					UIManager.setLookAndFeel(defaultlookAndFeel);
					UIManagerHelper.increaseFontSize(14);
					showInfo("defaultlookAndFeel:" + defaultlookAndFeel);

				}

			logMessage(">> ENTER >> init()");
			File logDir = new File(logPath);
			if (!logDir.exists()) {
				// A failed mkdirs throws into the outer catch, so the later steps, including the
				// redirection of System.out, are skipped.
				if (!logDir.mkdirs()) {
					logMessage(">>  Error : logPath not created created ");
					throw new Exception(">>  Error : logPath not created created ");
				}
			}
			// Points the configuration at the given install directory before any signing service
			// reads it.
			DS_ConfigData.getInstance().changeInstDir(cnipaPath);

			// Runs only after the log directory is known to exist, because FileOutputStream cannot
			// create missing parent directories.
			redirectOutToFile(logPath);

			DS_ResourceManager.getInstance();

			// Logged through Utils.logMessage after the redirection has taken place.
			logMessage("proprieta' di sistema: " + System.getProperties().toString());

			logMessage("inizializzo il device service");

		} catch (Throwable e) {
			// Any failure leaves the object built but possibly without a log file or
			// configuration; the user only sees a generic dialog.
			e.printStackTrace();
			logMessage("Impossibile avviare il servizio di firma digitale [" + e.getMessage() + "]");
			showError("Impossibile avviare il servizio di firma digitale", null);

		}
	}

	/**
	 * Sends System.out for the whole JVM to dsLog.txt from here on. The file is truncated on every
	 * construction, and the log stream of the previous construction is closed.
	 */
	private void redirectOutToFile(String logPath) throws Exception {
		String path = logPath + File.separator + "dsLog.txt";
		logMessage("I messaggi sono reindirizzati su " + path);
		showInfo("I messaggi sono reindirizzati su " + path);
		// FileOutputStream without the append flag, so each call starts the file empty.
		FileOutputStream file = new FileOutputStream(path);
		PrintStream out = new PrintStream(file);
		// The new stream is installed before the old one is closed, so System.out never points at
		// a closed stream.
		System.setOut(out);
		if (logStream != null) {
			logStream.close();
		}
		logStream = out;
	}


	/**
	 * Synchronized lazy initialization: the first call creates the service, initializes it, marks
	 * it as running outside an applet, starts the slot event handlers and registers this object on
	 * each of them. After release, the next call builds and registers a fresh service.
	 */
	protected synchronized DS_IDeviceService getDeviceService() throws DS_DeviceException {
		DS_ISlotEventHandler[] sehs;

		logMessage(">> ENTER :: getDeviceService");
		// First time
		if (_devService == null) {
			logMessage("Creating new device service...");
			// If the factory call itself throws, the field is still null and the next call tries
			// again.
			_devService = DS_ObjectFactory.getInstance().getDeviceService();
			try {
				logMessage("Init device service!");
				_devService.init();
				_devService.setApplet(false); // as application
				sehs = _devService.startSlotEventHandlers();
			} catch (DS_DeviceException e) {
				// a service that failed to start is not kept: the next call builds it again
				_devService = null;
				throw e;
			}
			// Listeners are added only when the service is newly built, so a repeated call does
			// not register this object twice on the same handlers.
			for (int i = 0; i < sehs.length; i++) {
				sehs[i].addListener(this);
			}
		} else {
			logMessage("Device service already active!");
		}
		logMessage("<< EXIT :: getDeviceService");
		return _devService;
	}

    /**
     * Tags each entry with this class's name as its source.
     */
    private static void logMessage(String message) {
        Utils.logMessage(message, OpenDS_Manager.class.getName());
    }

    private static void logUserCancelMsg() {
    	logMessage("User cancelled current operation!");
    }

    
	/**
	 * A null msg is replaced by the prefix plus a hint to read the log file; a non-null msg is
	 * shown exactly as given and the prefix is ignored.
	 */
	private void showError(String prefix, String msg) {
		if (msg == null)
			msg = prefix + " : \n Per ulteriori informazioni consultare il file di log.      \n";
		JOptionPane.showMessageDialog(null, msg, "Errore", JOptionPane.ERROR_MESSAGE);

	}

   private void showInfo(String msg) {
	    if (debug)
		  JOptionPane.showMessageDialog(null, msg, "Errore", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Rejects a null name and a path that does not exist, the latter with a localized message
	 * built from the file name; it does not check whether the path is a directory.
	 */
	private File checkFile(String fileName) throws IOException {
		if (fileName == null) {
			throw new IOException("Null input file!");
		}
		File file = new File(fileName);

		if (!file.exists()) {
			throw new IOException(DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.error_msg_ERR_NOFILE, new String[] { fileName }));
		}
		return file;
	}


	/**
	 * Returns false without any dialog when the user cancels token or PIN selection, and false
	 * with an error dialog on any other failure. Timings go to System.out, which after init is the
	 * log file.
	 */
	public boolean signDocument(String fileName, String outFileName) {
		
		InputStream is = null;
		OutputStream os = null;

		try {
			logMessage("Signing file: [" + fileName + "]");

			long start = System.currentTimeMillis();
			// Device errors thrown here are caught by the Throwable handler below.
			if (!setCertificateAndSession()) {
				return false;
			}

			// This first interval includes the time the user spent in the PIN dialog.
			System.out.println("Pin GUI time : " + (System.currentTimeMillis() - start) + " ms");
			
			long startSign = System.currentTimeMillis();
			// The input file is checked only after login, so a missing file is reported after the
			// user has entered the PIN.
			File file = checkFile(fileName);
			is = new FileInputStream(file);
			File outFile = new File(outFileName);
			os = new FileOutputStream(outFile);
			DS_ObjectFactory.getInstance().getCMSSignatureService().signDocument(is, os, currentCert,
					currentSession);
			System.out.println("Signing time after pin : " + (System.currentTimeMillis() - startSign) + " ms");
			System.out.println("Total Signing time : " + (System.currentTimeMillis() - start) + " ms");
			return true;
		} catch (DS_SignatureException e) {
			e.printStackTrace();
			logMessage("Impossibile firmare il documento [" + e.getMessage() + "]");
			showError("Impossibile firmare il documento", null);
			
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			logMessage("Impossibile firmare il documento [" + e.getMessage() + "]");
			showError("Impossibile firmare il documento", null);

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
	 * Passes a null output name, so the signed PDF replaces the source file.
	 */
	public boolean signPdfDocument(String fileFullName, int pageNum, float x, float y) {
		return signPdfDocument(fileFullName, null, pageNum, x, y);
	}

	/**
	 * Signs into a side file and then copies it to the final name; unlike signDocument, failures
	 * here are only logged, with no dialog.
	 */
	public boolean signPdfDocument(String fileFullName, String outputFileFullName, int pageNum, float x, float y) {
		InputStream is = null;
		OutputStream os = null;
		File destFile=null ;
		File destFileFinal=null ;
		File srcFile=null ;
		
		try {
			logMessage("Signing file: [" + fileFullName + "]" + "page number:" + pageNum + " coordinate  x:" + x + " y: " + y);

		
			
			if (!setCertificateAndSession()) {
				return false;
			}

			srcFile = checkFile(fileFullName);
			is = new FileInputStream(srcFile);
			// For example "a.pdf" is signed into "a.pdf.p7m.pdf".
			destFile = new File(fileFullName + ".p7m.pdf");
			os = new FileOutputStream(destFile);
			
			// pageNum, x and y go to the PDF service unchanged.
			DS_ObjectFactory.getInstance().getPDFSignatureService().signDocument(is, os, currentCert, currentSession, pageNum, x, y);
			// closed before the copy and delete, which some platforms refuse on an open file
			os.close();
			
			// With no output name the source file is overwritten by the signed copy.
			if (outputFileFullName==null)
				destFileFinal = new File(fileFullName);
			else 
				destFileFinal = new File(outputFileFullName);
			IOFileUtil.copyInMemory(destFile, destFileFinal);
			// The result of delete is not checked, so a side file that cannot be removed is left
			// in place while the method still returns true.
			destFile.delete();
			return true;
		} catch (DS_SignatureException e) {
			e.printStackTrace();
			logMessage("Impossibile firmare il documento [" + e.getMessage() + "]");
			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			logMessage("Impossibile firmare il documento [" + e.getMessage() + "]");
			return false;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					// On success os is already closed; closing a FileOutputStream a second time
					// has no effect.
					os.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Signs into a temporary file, then wraps it with a timestamp into outFileName, which defaults
	 * to fileName plus ".m7m", for example "doc.pdf" gives "doc.pdf.m7m".
	 */
	public String signDocumentWithTimeStamp(String fileName, String outFileName) {
        logMessage(">> ENTER : signDocumentWithTimeStamp()");
        
        try {
            // Created in the default temporary directory with prefix "temporary" and suffix
            // "p7m.tmp".
            File tempP7mFile = File.createTempFile("temporary", "p7m.tmp");
            // The temporary signed file is removed only when the JVM exits, not after the
            // timestamp is written.
            tempP7mFile.deleteOnExit();
            
            if (!signDocument(fileName, tempP7mFile.getAbsolutePath())) {
                logMessage("<< EXIT : signDocumentWithTimeStamp()");
                return null;
            }

            if (outFileName == null) {
                outFileName = fileName + ".m7m";
            }
            outFileName = timeStampDocument(tempP7mFile.getAbsolutePath(), outFileName);
        } catch (IOException e) {
			e.printStackTrace();
		}	
		
        logMessage("<< EXIT : signDocumentWithTimeStamp()");
        // Returns null when signing fails, else what timeStampDocument returns: the container name,
        // or "" or null on its errors, which it records via setOnError.
        return outFileName;
	}
	
	/**
	 * Uses the default container name, fileName plus ".m7m".
	 */
	public String signDocumentWithTimeStamp(String fileName) {
		return signDocumentWithTimeStamp(fileName,null);
	}
	

	/**
	 * Writes a timestamped container for an already signed file. It returns the container path on
	 * success, "" after a DS_SignatureException and null after any other Throwable, and sets the
	 * error flag and message in both failure cases.
	 */
	public String timeStampDocument(String signedfileName, String containerFile) {
		logMessage(">> ENTER : signDocumentWithTimeStamp()");
		
		InputStream is = null;
		OutputStream os = null;

		try {
			// Clears the flag and the message from any previous call, so they describe only this
			// call.
			this.setOnError(false);
				logMessage("Signing file: [" + signedfileName + "]");

			File file = checkFile(signedfileName);
			is = new FileInputStream(file);
			
			File outFile = new File(containerFile);
			os = new FileOutputStream(outFile);

			// The timestamp server address and credentials are read from configuration on every
			// call.
			String ocspUrl = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TSP_HTTP_ADDRESS);
			String userid = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TSP_HTTP_ADDRESS_USERNAME);
			String password = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TSP_HTTP_ADDRESS_PASSWORD);
			// An empty configured user name is passed on as null.
			if (userid != null) {
				if (userid.length() == 0)
					userid = null;
			}
			// The signed file name is passed alongside its stream.
			DS_ObjectFactory.getInstance().getCMSSignatureService().createTimeStamp(is, signedfileName, os, ocspUrl, userid, password);
			// getPath returns the path as it was given, not an absolute one.
			return outFile.getPath() ;
		} 
		
		catch (it.lanvilia.pa.digitalsignature.ds.DS_SignatureException eds) {
			logMessage("Applet DS - DS_SignatureException in signDocumentWithTimeStamp:::::::: ");
			eds.printStackTrace();
			this.setOnError(true);
			this.setErrorMessage(eds.getLocalizedMessage());
			return "";
		} catch (Throwable e) {
			logMessage("applet catch exception err ="  + e.getMessage());
			e.printStackTrace();
			this.setOnError(true);
			this.setErrorMessage(e.getMessage());
			return null;
		}	
		finally {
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
            // Runs on every path, including the early returns inside the catch blocks.
            logMessage("<< EXIT : signDocumentWithTimeStamp()");
		}

		}
	
	
	/**
	 * Adds the current certificate's signature to an existing envelope, writing to fileName plus
	 * ".tmp", for example "doc.p7m.tmp", and then moving that file over the original.
	 */
	public boolean addSignatureToEnvelope(String fileName) {
		InputStream is = null;
		OutputStream os = null;
		File inFile = null;
		File outFile = null;

		try {
			logMessage("Adding signature to file: [" + fileName + "]");

			if (!setCertificateAndSession()) {
				return false;
			}

			inFile = checkFile(fileName);
			is = new FileInputStream(inFile);
			outFile = new File(fileName + ".tmp");
			os = new FileOutputStream(outFile);

			DS_ObjectFactory.getInstance().getCMSSignatureService().addSignToDocument(is, os, currentCert,
					currentSession);

			// Both streams are closed before delete and rename, which some platforms refuse on
			// open files; the finally block closes them again without effect.
			is.close();
			os.close();
			// cancella il file d'origine e rinomina quello temporaneo
			if (!inFile.delete() || !outFile.renameTo(new File(fileName))) {
				throw new Exception("Impossibile Cancellare il file d'origine o rinominare il file temporaneo!");
			}

			return true;
		} catch (DS_SignatureException e) {
			e.printStackTrace();
			logMessage("Impossibile firmare il documento [" + e.getMessage() + "]");
			showError("Impossibile firmare il documento", null);

			return false;
		} catch (Throwable e) {
			e.printStackTrace();
			logMessage("Impossibile firmare il documento [" + e.getMessage() + "]");
			showError("Impossibile firmare il documento", null);

			return false;
		} finally {
			logMessage(" enter OpenDS_Manager finally");
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}

				// After a successful rename the ".tmp" name no longer exists. This only removes a
				// leftover from a failed run, and only while the original is still there.
				if (outFile != null && outFile.exists() && inFile.exists()) {
					outFile.delete();
				}
			} catch (Throwable e) {
				logMessage("OpenDS_Manager finally err =" + e.getMessage());
			}
		}
	}

	/**
	 * The service returns the certificates with a valid CA and fills the revoked and untrusted
	 * lists. When all three are empty the method returns true with no window; otherwise it shows
	 * them grouped in a list dialog and still returns true, so true means the check ran, not that
	 * every certificate passed.
	 */
	public boolean verifySignature(String fileName) {
		InputStream is = null;
		try {
		
			File f = checkFile(fileName);
			is = new FileInputStream(f);
			DS_CertificateList result = null;
			DS_CertificateList revoked = new DS_CertificateList();
			DS_CertificateList untrusted = new DS_CertificateList();
			
			
			result = DS_ObjectFactory.getInstance().getCMSSignatureService().checkEnvelopeCertificates(is, revoked, untrusted);

			if ((result.size()==0) &&(revoked.size()==0)&&(untrusted.size()==0))
				return true;
			
			// The title appends the three counts in the order valid, revoked, untrusted, for
			// example 2, 1 and 0.
			String title = DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_certificate_verify_result, null) + "(" +
			DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.message_info_envelopecertstatus, 	new Object[] { new Integer(result.size()), new Integer(revoked.size()), new Integer(untrusted.size())  }) + ")";
			
			DS_GUI_CertListController clc = DS_GUI_CertListController.getInstance(null, title, DS_GUI_CertListController.SHOW_CERTIFICATES);
			// Only the valid group gets true as its flag; the revoked and untrusted groups get
			// false.
			clc.addCertificatesAfterVerify(result.toCertificateArray(), "Certificato di CA valido", true);
			clc.addCertificatesAfterVerify(revoked.toCertificateArray(), "Certificato revocato", false);
			clc.addCertificatesAfterVerify(untrusted.toCertificateArray(), "Certificato di CA non trovato", false);
			clc.show();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			logMessage("Impossibile verificare la firma [" + e.getMessage() + "]");
			showError("Impossibile verificare la firma", null);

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
	 * Lists every certificate found in the envelope in a dialog; failures are reported with the
	 * same wording as verifySignature.
	 */
	public boolean showCertificates(String fileName) {
		InputStream is = null;
		try {
		
			File f = checkFile(fileName);
			is = new FileInputStream(f);
			DS_ICertificate[] result = null;
			result = DS_ObjectFactory.getInstance().getCMSSignatureService().getCertificates(is);

			DS_GUI_CertListController clc = DS_GUI_CertListController.getInstance(null,
					DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_window_title_showcertlist,
							null), DS_GUI_CertListController.SHOW_CERTIFICATES);
			clc.setCertificates(result);
			clc.show();
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			logMessage("Impossibile verificare la firma [" + e.getMessage() + "]");
			showError("Impossibile verificare la firma", null);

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
	 * Extracts the signed content of an envelope into outFileName.
	 */
	public boolean getEnvelopedData(String envelopedFile, String outFileName) {
        logMessage(">> ENTER : getEnvelopedData()");
		
		FileInputStream is = null;
		FileOutputStream os = null;
		try {
			
			// The input is checked before the output is opened, so a missing input file never
			// creates or truncates the output.
			File infile = checkFile(envelopedFile);
			File outfile = new File(outFileName);
			os = new FileOutputStream(outfile);
			is = new FileInputStream(infile);
			DS_ObjectFactory.getInstance().getCMSSignatureService().getEnvelopeData(os, is, true);
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			logMessage("Impossibile verificare la firma [" + e.getMessage() + "]");
			showError("Impossibile verificare la firma", null);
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
            logMessage("<< EXIT : getEnvelopedData()");
		}
	}




	
	/**
	 * Chooses the TA list reader from the configured working file name, downloads the list and
	 * updates the CA and CRL database. A null configured name makes isXml throw, and that failure,
	 * like any other, returns false with a dialog.
	 */
	public boolean updateCaCrlDb() {
		try {
			DS_ITAService taService = null;
			CaCrlUpdater caCrlUpdater = new CaCrlUpdater();
			String fileName = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_TAL_WORKIGN_FILE);
			
			// la lista TA viene letta come XML o come ZIP a seconda del file di lavoro configurato
			if (isXml(fileName)) {
				 taService = new DS_TAServiceXml();
			} else {
				 taService = new DS_TAServiceZip();
			} 
			caCrlUpdater.updateCaCrlsDb(taService.downloadTaList());

			
		} catch (Throwable e) {
			e.printStackTrace();
			logMessage("Impossibile aggiornare il db [" + e.getMessage() + "]");
			showError("Impossibile aggiornare il db", null);
			return false;								  
		}
		
		return true;	
	}



	/**
	 * openSignSession treats a null result as the user cancelling.
	 */
	private DS_GUI_SelectedSlotAndPin askForPin(DS_ISlot[] slots) {
		return DS_GUI_InputPinAndSlotDialog.showDialog(slots);

	}

	
	/**
	 * Reports only the first token found, or null when there is none.
	 */
	public String getTokenSerialNumber() {
		// This goes through waitForToken, so it can open the no-device dialog and re-initialize
		// the module before returning.
		Collection<DS_ITokenInfo> listSerialNumbers = getTokensCollection();
		if (listSerialNumbers.isEmpty()) {
			return null;
		}
		DS_ITokenInfo tokenInfo = listSerialNumbers.iterator().next();
		logMessage("numero di serie del Token di firma:" + tokenInfo.getSerialNumber());
		return  tokenInfo.getSerialNumber();
	}
	

	/**
	 * Device errors are logged and leave the list empty.
	 */
	private Collection<DS_ITokenInfo> getTokensCollection() {
		Collection<DS_ITokenInfo> listTokenInfo = new ArrayList<DS_ITokenInfo>();
		try {
			DS_ISlot[] slots = waitForToken();

			// null when the user gave up waiting for a token
			for (int i = 0; slots != null && i < slots.length; i++) {

				// Each slot returned by waitForToken is expected to hold a token.
				listTokenInfo.add(slots[i].getToken().getTokenInfo());
			}
		} catch (DS_DeviceException e) {
			logMessage("Impossibile leggere i token [" + e.getMessage() + "]");
		}
		logMessage("tokens:" + listTokenInfo);
		return listTokenInfo;
	}

	
	/**
	 * Returns at once with the slots that hold a token. Otherwise it loops on the no-device dialog
	 * until a token appears, returning null if the user answers No or closes the dialog.
	 */
	private synchronized DS_ISlot[] waitForToken() throws DS_DeviceException {
		boolean done = false;
		int response;
		DS_ISlot[] result = null;

		// Check for tokens on the current device
		result = getDeviceService().getSlotWithToken();

		if ((result == null) || (result.length <= 0)) {
			while (!done) {
				response = NoDeviceDialog.showDialog();

				// response == CANCEL ? cancel current operation (no devices selected)
				if ((response == JOptionPane.NO_OPTION) || (response == JOptionPane.CLOSED_OPTION))
				{
					return null;
				}

				// response == Load PKCS#11 Module ? choose a new module
				if (response == 2) {
					Pkcs11Dialog.showDialog();
				}
				// retry
				logMessage("Module re-initialization...");
				// release also closes the current session and drops the certificate and the
				// database connection, not only the device service.
				this.release();
				getDeviceService();

				logMessage("Re-initialization completed!");
				// Check for tokens on the new switched module
				result = getDeviceService().getSlotWithToken();

				if ((result != null) && (result.length != 0)) {
					done = true;
				}
			}
		}
		return result;
	}

	//x smartcard inserita
	public void tokenInserted(DS_ISlot slot) {
		logMessage("Token inserted!");
		try {
			getDeviceService();
		} catch (Throwable e) {
			e.printStackTrace();
			logMessage("tokenRemoved Exception: " + e.getMessage());
		}
	}
    //x smartcard tolta
	public void tokenRemoved(DS_ISlot slot)  {
		
		logMessage("Token removed!" + slot);
				try {
					if (slot == null) {
						logMessage(">>>  e' stato rimosso il dispositivo ");
						DS_GUI_InputPinAndSlotDialog.removeCurrentDialog();
						this.release();
					}
				} catch (Throwable e) {
					e.printStackTrace();
					logMessage("tokenRemoved Exception: " + e.getMessage());
				}
	}




	/**
	 * Does nothing if a session is already open. The loop starts over after a module change chosen
	 * in the PIN dialog, and returns with currentSession still null when the user cancels at any
	 * point.
	 */
	private void openSignSession() throws DS_DeviceException {
		DS_ISlot slot = null;
		DS_IToken token = null;

		DS_ISession session = null;
		try {
			if (currentSession == null) {
				while (true) {
					token = null;
					DS_ISlot[] slots = waitForToken();
					if ((slots == null) || (slots.length == 0)) {
						logUserCancelMsg();
						return;
					}
					DS_GUI_SelectedSlotAndPin userInput = askForPin(slots);
					if (userInput == null) {
						return;
					}
					if (userInput.isModuleChange()) {
						logMessage("Module re-initialization...");
						this.release();
						getDeviceService();

						logMessage("Re-initialization completed!");
						continue;
					}

					slot = userInput.getSlot();
					String pin = userInput.getPin();
					token = slot.getToken();
					logMessage("getSlotInfo:"+slot.getSlotInfo());
					
					// Open and login
					session = token.openSession();
					session.login(pin);
					// Stored only after login succeeds, so a failed login never leaves a session
					// in the field.
					currentSession=session;
					return;
				}
			}
		} catch (DS_DeviceException e) {
			
			// A wrong PIN closes that attempt's session, shows the error and calls this method
			// again; each further wrong PIN adds one more nested call.
			if ((e.get_code() != null) && (e.get_code().equals(DS_IErrorCode.ERR_INVALIDPIN))) {
				// the session of the failed login is closed before the retry opens another
				if (session != null) {
					session.close();
				}
				JOptionPane.showMessageDialog(null, e.getLocalizedMessage(), "Errore", JOptionPane.ERROR_MESSAGE);
				this.openSignSession();

			} else if ((e.get_code() != null) && (e.get_code().equals(DS_IErrorCode.ERR_MODULENOTINITED))) {
				JOptionPane.showMessageDialog(null, e.getLocalizedMessage(), "Errore  Modulo non inizializzato", JOptionPane.ERROR_MESSAGE);

				Pkcs11Dialog.showDialog();
				logMessage("Module re-initialization...");
				this.release();
				getDeviceService();

				logMessage("Re-initialization completed!");
				// After the module is chosen and the service rebuilt, the method starts over with
				// a fresh token wait.
				this.openSignSession();
			} else {
				throw e;
			}
		}
	}

	
	

	/**
	 * Returns true only when both a session and a certificate are set. It returns false on a user
	 * cancel or, after a dialog, on an expired or missing signing certificate; other device errors
	 * propagate to the calling method's catch. The session stays open after a false result, so the
	 * next call does not ask for the PIN again.
	 */
	private boolean setCertificateAndSession() throws Throwable {
		openSignSession();
		if (this.currentSession == null) {
			logUserCancelMsg();
			return false;
		}
		try {
			setCertificate(currentSession);
			if (currentCert == null) {
				logUserCancelMsg();
				return false;
			}
			return true;
		} catch (DS_DeviceException e) {
			// this can be raised by setCertificate method      
			DS_IErrorCode error = e.get_code();
			if (error.equals(DS_IErrorCode.ERR_EXPIREDCERTIFICATE)	|| error.equals(DS_IErrorCode.ERR_NOVALIDCERTIFICATE)) {
				logMessage("Impossibile estrare i certificati [" + e.getMessage() + "]");
				// An empty prefix with a non-null message, so showError displays the exception
				// text unchanged.
				showError("", e.getMessage());
				return false;
			} else {
				throw e;
			}
		}

	}

	/**
	 * Runs only while no certificate is chosen, checking validity against today by passing 0 days.
	 * The casts hold because checkCertificates keeps only DS_IX509Certificate entries, and
	 * setCertificateAndSession treats a null selection as a cancel.
	 */
	private void setCertificate(DS_ISession session) throws DS_DeviceException {
				
		if( currentCert==null) {
			DS_ICertificate[] certs = session.getCertificates();
			certs = checkCertificates(certs, 0);
				if (certs==null) // certificati scaduti
					throw new DS_DeviceException(DS_IErrorCode.ERR_EXPIREDCERTIFICATE, null);
				if (certs.length==0) // la lista in ingresso e' vuota oppure la lista contiene i certificati non per la firma
					throw new DS_DeviceException(DS_IErrorCode.ERR_NOVALIDCERTIFICATE, null);

				if (certs.length>1) {
						DS_GUI_CertListController clc = DS_GUI_CertListController.getInstance(null, DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_window_title_showcertlist, null), DS_GUI_CertListController.SELECT_CERTIFICATE);
						clc.setCertificates(certs);
						clc.show();
						currentCert= (DS_IX509Certificate) clc.getSelItem(); 
					} else {
					   currentCert= (DS_IX509Certificate)certs[0];
					}
		}
	}
	/**
	 * A certificate is kept when now plus days is strictly before its notAfter; for example with
	 * days 0, one ending tomorrow is kept and one that ended yesterday counts as expired. Only the
	 * end of validity is compared, and certificates that are not DS_IX509Certificate are ignored
	 * entirely.
	 */
	private DS_ICertificate[] checkCertificates(DS_ICertificate[] certs, int days) {

		ArrayList<DS_IX509Certificate> expiredCertList = new ArrayList<DS_IX509Certificate>();
		DS_CertificateList toDateCertList = new DS_CertificateList();

		Date date = new Date();
		GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
		gc.setTime(date);
		gc.add(java.util.Calendar.DATE, days);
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
		// null only when at least one certificate is expired and none is current; a list with no
		// X.509 certificates yields an empty array instead.
		if ((expiredCertList.size() != 0) && (toDateCertList.size() == 0)) {
			return null;
		}
		return getCertificatesForDigitalSign(toDateCertList.toCertificateArray());

	}

	/**
	 * Keeps the certificates marked for non-repudiation. If none is marked but there were
	 * candidates, the user is asked; OK returns every candidate, while Cancel returns an empty
	 * array, which setCertificate reports as no valid certificate. An empty input skips the
	 * dialog.
	 */
	private DS_ICertificate[] getCertificatesForDigitalSign(DS_ICertificate[] certs) {
		DS_CertificateList digitalSignCertList = new DS_CertificateList();
		for (int i = 0; i < certs.length; i++) {
			if (certs[i] instanceof DS_IX509Certificate) {
				if (((DS_IX509Certificate) certs[i]).isNonRepudiationUsage()) {
					digitalSignCertList.add(certs[i]);
				}
			}
		}
		if ((digitalSignCertList.size() == 0) && (certs.length > 0)) {
			int response = JOptionPane.showConfirmDialog(null,
					DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.message_no_cert_for_digital_sign, null),
					DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_window_title_attention, null),
					JOptionPane.OK_CANCEL_OPTION);
			if (response == JOptionPane.OK_OPTION) {
				return certs; // certificati non marcati
			}
		}
		return digitalSignCertList.toCertificateArray();
	}

	
	

	/**
	 * Synchronized with getDeviceService and waitForToken. Every step sits in one try block, so a
	 * failure in one step skips all the steps after it and is only printed.
	 */
	public synchronized void release() {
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
			// Closes the read-only database connection as well, so the next verification reopens
			// it.
			DbConnection.getInstance().closeReadOnlyConnection();

			DS_GUI_InputPinAndSlotDialog.releaseDialog();
			TimeUnit.MILLISECONDS.sleep(100);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


		/**
		 * True when ".xml" occurs anywhere after the first character: "ta.xml" and "ta.xml.zip"
		 * both give true, while ".xml" alone gives false because its index is 0.
		 */
		private boolean isXml(String fileName) {
			if (fileName.indexOf(".xml")> 0) {
				return true;
			}
			return false;

		}

	/**
	 * Clearing the flag also clears the message; setting it leaves the message to a separate
	 * setErrorMessage call, which is why timeStampDocument makes both calls.
	 */
	protected void setOnError(boolean value) {
		if (value == false)
			this.setErrorMessage(null);
		this._onError = value;
	}

	protected void setErrorMessage(String message) {
		this._errorMessage = message;
	}
	



}
