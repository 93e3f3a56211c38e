/*
 * Turns an array of X509 certificates into a read-only grid of strings for a Swing table,
 * optionally with a leading verification-result column. The constructor does all the work once: it
 * picks the visible column names, then fills one row per certificate, and the accessors only read
 * that array and name list. Exceptions during construction are printed and swallowed, leaving a
 * partial or empty model.
 */
package it.lanvilia.pa.digitalsignature.ds.applet.gui.controller;

import it.lanvilia.pa.digitalsignature.ds.certificate.DS_IX509Certificate;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceID;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Modello per la gestione dei dati all'interno delle tabelle
 */
public class DS_GUI_CertificateTableDataModel extends AbstractTableModel  {

	private static final long serialVersionUID = -8081245332405672796L;

	private String[][] _data 							= null;
	private List<String> _colNames = new ArrayList<String>();
	
	/**
	 * A non-empty results array is read by row index, so it needs one entry per certificate; an
	 * empty array hides the result column.
	 */
	protected DS_GUI_CertificateTableDataModel(DS_IX509Certificate[] certificates, String[] _esitoVerifica) {
		
		try {
			
			//Definisce il nomi delle celle
			String[] columnNames = { DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_certificate_verify_result,null), //esito verifica
									 DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_certificate_property_subject,null),
									 DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_certificate_property_ca,null),
									 DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_certificate_property_valid_before,null),
									 DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_certificate_property_email,null),
									 DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_certificate_property_organization,null),
									 DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_certificate_property_organization_unit,null),
									 DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.gui_certificate_property_region,null)
			                        };
			
			//Popola l'elenco delle colonne
			for (int i = ( _esitoVerifica.length > 0 ) ? 0 : 1; i < columnNames.length; i++) {
				_colNames.add(columnNames[i]);	
			}

			// Shifts every certificate field one column right when results are shown: subject name
			// goes to index 1 and country to 7 (eight columns), otherwise to 0 and 6 (seven
			// columns).
			int j = ( _esitoVerifica.length > 0 ) ? 1 : 0;

			// Row width is taken from the name list so data and header counts match.
			_data = new String[certificates.length][_colNames.size()];
			
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			
			for (int i = 0; i < certificates.length; i++) {
				if ( _esitoVerifica.length > 0 ) {
					// Copied as given, including any leading "R" that ColumnsRenderer strips and
					// uses to color the row red.
					_data[i][0] = _esitoVerifica[i];
				}
				
				_data[i][0+j] = certificates[i].getSubject().getCommonName(); 
				_data[i][1+j] = certificates[i].getIssurer().getCommonName();
				_data[i][2+j] = sdf.format(certificates[i].getNotAfter());  
				_data[i][3+j] = certificates[i].getSubject().getEmailAddress();
				_data[i][4+j] = certificates[i].getSubject().getOrganizationName();
				_data[i][5+j] = certificates[i].getSubject().getOrganizationalUnitName();
				_data[i][6+j] = certificates[i].getSubject().getCountryName();
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Restituisce il numero di colonne del modello 
	 */
	public int getColumnCount() {
		return _colNames.size();
	}
	
	/**
	 * Restituisce il nome della colonna
	 */
	@Override
	public String getColumnName (int i) {
		return _colNames.get(i);
	}
	
	/**
	 * Restituisce il numero di righe del modello
	 */
	public int getRowCount() {
		// Still null if construction failed before allocation, so the table shows no rows instead
		// of throwing.
		if (_data == null) return 0;
		
		return _data.length;
	}

	/**
	 * Restituisce il valore presente alla riga row e colonna col
	 */
	public Object getValueAt(int row, int col) {
		return _data[row][col];
	}
	
}// end class
