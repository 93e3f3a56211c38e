package it.lanvilia.pa.digitalsignature.ds.applet.gui.controller;

import it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog.DS_GUI_CertListDialog;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_ICertificate;
import it.lanvilia.pa.digitalsignature.ds.certificate.DS_IX509Certificate;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

/**
 * Classe che si occupa della gestione dei dati per la visualizzazione dei certificati utente
 */
public class DS_GUI_CertListController extends WindowAdapter
                                     implements ActionListener, ListSelectionListener {
	
	/**
	 *  Comandi associati ai pulsanti del dialogo
	 */
	public static final String CANCEL_COMMAND = "cancel";
	/**
	 * Action commands are compared case-insensitively in actionPerformed.
	 */
	public static final String SIGN_COMMAND = "sign";
	
	/**
	 * Tipi di visualizzazione del dialogo
	 */
	public static final int SHOW_CERTIFICATES  = 0;
	/**
	 * Only these two values pass setType; any other type throws before a dialog is built.
	 */
	public static final int SELECT_CERTIFICATE = 2;
	
	private int _type = SHOW_CERTIFICATES;
	
	/**
	 * Elenco dei certificati X509
	 */
	private List<DS_ICertificate> _certList = new ArrayList<DS_ICertificate>();
	
	/**
	 * Elenco esito delle verifiche eseguite sui certificati X509 (se selezionato)
	 */
	private List<String> _esitoVerifica = new ArrayList<String>();
	
	
	/**
	 * Indica il certificato selezionato 
	 */
	private Object _selItem = null; 
	
	/***
	 * Variabile contenente la gestione dell'interfaccia grafica
	 */
	private DS_GUI_CertListDialog _cld = null;
	
	/***
	 *  istanza del controller
	 */
	private static DS_GUI_CertListController currentController = null;

	/***
	 * Inizializza i dati del controller
	 */
	private DS_GUI_CertListController(JFrame parent, String title, int type) {
		// The constructor is private; instances come only from getInstance.
		Utils.logMessage("Initilize controller...", DS_GUI_CertListController.class.getName());
		init(parent, type, title);
		Utils.logMessage("Initialization done!", DS_GUI_CertListController.class.getName());
	}
	
	/**
	 * Inizializza i dati 
	 * @param parent
	 * @param type
	 * @param title
	 */
	private void init(JFrame parent, int type, String title) {
		// Imposta il tipo di visualizzazione che viene visualizzata da questo controller
		setType(type);
		
		// Crea la gestione dell'interfaccia del dialogo
		_cld = new DS_GUI_CertListDialog(parent, getType());

		// azioni da intraprendere
		_cld.addWindowListener(this);
		
		// Buttons are wired only when the dialog created them for the current type.
		if (_cld.getCancelButton() != null) {
			_cld.getCancelButton().addActionListener(this);
			_cld.getCancelButton().setActionCommand(CANCEL_COMMAND);
		}
		
		// Se il tipo di visualizzazione e' quella necessaria per la firma
		if (_cld.getSignButton() != null) {
			_cld.getSignButton().addActionListener(this);
			_cld.getSignButton().setActionCommand(SIGN_COMMAND);
		}

		if (title != null) {
			_cld.setTitle(title);
		}
	}
	
	/***
	 * Costruisce l'istanza del controller
	 * @param parent
	 * @param title
	 * @param type
	 * @return
	 */
	public static DS_GUI_CertListController getInstance(JFrame parent, String title, int type) {
		// One controller is kept for all callers; later calls reuse it and ignore the parent
		// argument.
		if (currentController == null) {
			// crea una nuova istanza del controller
			currentController = new DS_GUI_CertListController(parent, title, type);
		} else {
			// resetta l'istanza del controller
			currentController.resetGui(type, title);
		}
		return currentController;
	}

	/**
	 * Gestisce lo stato visuale del dialogo
	 * @param type
	 * @param title
	 */
	public void resetGui(int type, String title) {
		// Re-inizializza
		_certList = new ArrayList<DS_ICertificate>();
		// Clears data and selection on every reuse; the dialog is rebuilt, without a parent, only
		// when the type changes, and a null title keeps the previous one.
		_esitoVerifica = new ArrayList<String>();
		_selItem = null;

		if (_type != type) {
			init(null, type, title);
		} else if (title != null) {
			_cld.setTitle(title);
		}
	}
	
	/**
	 * Restituisce il tipo di valore per la quale viene configurata la gui
	 * @return int
	 */
	public final int getType() {
		return _type;
	}

	/**
	 * Configura il tipo di visualizzazione della gui
	 * @param type
	 */
	protected final void setType(int type) {
		if (type != SHOW_CERTIFICATES && type != SELECT_CERTIFICATE)
			throw new IllegalArgumentException();
		this._type = type;
	}
	
	public static void test() {
		Utils.logMessage("test", DS_GUI_CertListController.class.getName());
	}
	
	/***
	 * Restituisce l'elemento selezionato
	 * @return Object
	 */
	public Object getSelItem() {
		return _selItem;
	}
	
	/***
	 * Aggiunge i certificati X509 da visualizzare
	 * @param certificates
	 */
	public void setCertificates(DS_ICertificate[] certificates) {
		
		// Appends only X509 certificates to the list and never replaces it; nothing is added when
		// there is no table or no certificate qualifies. Exceptions are printed, not thrown.
		try {
			if (_cld.getCertTable() == null)
				return;

			ArrayList<DS_ICertificate> certList = new ArrayList<DS_ICertificate>();
			
			for (int i = 0; i < certificates.length; i++) {
				if (certificates[i] instanceof DS_IX509Certificate) {
					certList.add(certificates[i]);
				}
			}
			
			if (certList.size() == 0) return;

			_certList.addAll(certList);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * Aggiunge i certificati e i relativi risultati di verifica dopo che la stessa è avvenuta
	 * @param certificates
	 * @param message
	 * @param valid
	 */
	public void addCertificatesAfterVerify(DS_ICertificate[] certificates, String message, boolean valid) {
		
		// Adds one result string per X509 certificate, in the same order. The table model reads
		// result i for certificate i, so this pairing holds only if every listed certificate came
		// through this method.
		try {
			if (_cld.getCertTable() == null)
				return;

			ArrayList<DS_ICertificate> certList = new ArrayList<DS_ICertificate>();
			String msg = null;
			
			for (int i = 0; i < certificates.length; i++) {

				if (certificates[i] instanceof DS_IX509Certificate) {
					// Reset per certificate so the prefix is not applied twice, e.g. "RRxyz" on
					// the second invalid entry.
					msg = message; //re inizializza
					certList.add(certificates[i]);
					
					if (!valid) {
						// The "R" prefix is what ColumnsRenderer reads to colour the row red; it
						// is not meant to be displayed.
						msg = "R"+msg;
					} 
					
					_esitoVerifica.add(msg);
					
				}
			}
			
			if (certList.size() == 0) return;

			_certList.addAll(certList);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Inizializza la dimensione delle colonne
	 * @param table
	 * @param begin
	 */
	private void initColumnWidth(JTable table, int begin) {

		TableModel tm = table.getModel();	
		TableColumn tc = null;

		// Each column gets a fresh renderer; columns past begin + 6 keep their default width.
		for (int i=begin; i<tm.getColumnCount(); i++) {
			
				tc = table.getColumnModel().getColumn(i);
				tc.setCellRenderer(new ColumnsRenderer());
				
				if (i == begin) { //prima colonna
					// With the result column present (begin = 1) the first two data columns shrink
					// from 260 to 180.
					tc.setPreferredWidth(260-80*begin);
				} else if (i == begin + 1) { //seconda colonna
					tc.setPreferredWidth(260-80*begin);
				} else if (i == begin + 2) { //terzo campo
					tc.setPreferredWidth(100);
				} else if (i == begin + 3) { //quarto campo
					tc.setPreferredWidth(180);
				} else if (i == begin + 4) { //quinto campo
					tc.setPreferredWidth(150);
				} else if (i == begin + 5) { //sesto campo
					tc.setPreferredWidth(130);	
				} else if (i == begin + 6) { //settimo campo
					tc.setPreferredWidth(70);
				}
		}//end for
	}
	
	/**
	 * Esegue la visualizzazione del dialogo
	 */
	public void show() {
		//Prepara la tabella da visualizzare
		createTable();

		// Se il tipo di visualizzazione e' quella necessaria per la firma
		// disabilita il pulsante "Sign" di default
		if (_cld.getSignButton() != null) {
			// Sign stays disabled until valueChanged sees a selected row.
			_cld.getSignButton().setEnabled(false);			
		}
		 
		//Imposta la modalità di visualizzazione
		_cld.setAlwaysOnTop(true);
		// Modal, so setVisible(true) below blocks until a button or window close hides the dialog;
		// getSelItem is meaningful only after that.
		_cld.setModal(true);
		
		//Cambia il focus del button
		_cld.getCancelButton().requestFocusInWindow();

		// Mostra il dialogo
		_cld.setVisible(true);
	}

	/***
	 * Intercetta gli input dell'utente sui bottoni mostrati
	 */
	@Override
	public void actionPerformed(ActionEvent event) {

		if (event.getActionCommand().equalsIgnoreCase(CANCEL_COMMAND)) {
			_cld.setVisible(false);
			_selItem = null;
		} else if (SIGN_COMMAND.equalsIgnoreCase(event.getActionCommand())) {
			
			// The selected row index maps directly into _certList because the model rows were
			// built from it in the same order.
			if (_cld.getCertTable().getSelectedRow() != -1) {
				_selItem = _certList.get(_cld.getCertTable().getSelectedRow());
				
			} else {
				_selItem = null;
			}
			
			_cld.setVisible(false);
		}
	}

	/**
	 * Permette di gestire le chiusure della maschera
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		// Closing the window counts as cancel: no certificate is selected.
		_cld.setVisible(false);
		_selItem = null;
		
		super.windowClosing(e);
	}
	
	/**
	 * Permette di intercettare la selezione di un oggetto
	 */
	@Override
	public void valueChanged(ListSelectionEvent e) {

		
		// Registered only in SELECT_CERTIFICATE mode, where the sign button is used without a null
		// check.
		if (_cld.getCertTable().getSelectedRow() != -1) { 
			_selItem = _certList.get(_cld.getCertTable().getSelectedRow());
			_cld.getSignButton().setEnabled(true);
			
		} else {
			_selItem = null;			
			_cld.getSignButton().setEnabled(false);
		}
		
		
	}
	
	/**
	 * Crea la tabella da visualizzare
	 */
	private void createTable() {
		
		JTable table = _cld.getCertTable();
		
		//Crea il model dei dati da visualizzare
		DS_GUI_CertificateTableDataModel dm = new DS_GUI_CertificateTableDataModel
		                                          ( _certList.toArray(new DS_IX509Certificate[_certList.size()])
		                                        	, _esitoVerifica.toArray(new String[_esitoVerifica.size()]));
		
		//Se viene richiesta la selezione di un certificato x509 aggiunge il listener
		if (getType() == SELECT_CERTIFICATE) {
			// the same controller is shown again: its listener is registered once
			table.getSelectionModel().removeListSelectionListener(this);
			table.getSelectionModel().addListSelectionListener(this);	
		}
		
		
		table.setModel(dm);
		// Auto-resize is off so preferred widths hold and the table scrolls horizontally.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); //Permette lo scorrimento di colonne
		table.setRowHeight(35);
		
		//Imposta il cursore
		table.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		//inizializza
		setColumnRenderAndWidth(table);
	}
	
	private void setColumnRenderAndWidth(JTable table) {
		
		int begin = 0;
		
		//Se vengono visualizzati anche i risultati delle verifiche
		if (_esitoVerifica.size() > 0) {
			
			// Column 0 holds the verification result only when results exist; data columns then
			// start at index 1.
			table.getColumnModel().getColumn(0).setCellRenderer(new ColumnsRenderer()); //Trova la colonna "esito verifica"	
			table.getColumnModel().getColumn(0).setPreferredWidth(180);
			
			begin = begin + 1;
		}
		
		
		initColumnWidth(table, begin);
	}

}//end class
