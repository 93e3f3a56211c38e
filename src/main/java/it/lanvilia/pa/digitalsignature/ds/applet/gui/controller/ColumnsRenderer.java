package it.lanvilia.pa.digitalsignature.ds.applet.gui.controller;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 *  Allinea i dati nelle colonne delle tabelle
 */
public class ColumnsRenderer extends DefaultTableCellRenderer {
	private static final long serialVersionUID = 3973339740641570191L;
	/**
	 * Shared by every renderer instance: rows whose result cell carried the "R" prefix, so all
	 * columns of that row can be coloured alike.
	 */
	private static List<Integer> notValidRow = new ArrayList<Integer>();
	

	public ColumnsRenderer() {
		super();
		
		this.setOpaque(true); // MUST do this for background to show up.
		// Because the list is static, creating any renderer empties the flagged rows for all
		// renderers.
		notValidRow.clear();
	}

	/***
	 * Gestisce la determinazione del tipo di allineamento di una cella
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Cells are cast to String; a null value is shown as empty text.
		String toDisplay = (value == null) ? "" : (String)value;
		
		// More than 7 columns means the model put the result column at index 0, so the centred
		// columns shift from 2 and 6 to 3 and 7.
		if (table.getColumnCount() > 7) { //aggiunto il campo relativo all'esito
			if (column == 0)  {
				toDisplay = manageVerifyColumn(toDisplay, row);
			} else if (column == 3 || column == 7) {
				this.setHorizontalAlignment(SwingConstants.CENTER);
			}
			
			// Colours every column of the row, using whatever the result column of that row
			// flagged.
			manageAnyVerifyResultColumn(row);
			
			this.setBackground(Color.white);
			
		} else if (column == 2 || column == 6) {
			this.setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		return super.getTableCellRendererComponent(table, toDisplay, isSelected, hasFocus, row, column);
	}
	
	/***
	 * Codifica della prima colonna (esito verifica)
	 * - Aggiunge la riga selezionata alla lista delle righe non valide
	 * - Esamina la stringa per stabilire il significato
	 * @param toDisplay
	 * @param row
	 * @return
	 */
	private String manageVerifyColumn(String toDisplay, int row) {
		
		// An "R" prefix marks a failed verification; it is stripped before display, e.g. "Rxyz"
		// shows as "xyz".
		if (toDisplay.startsWith("R")) {
			// Aggiungilo alla lista dei certificati non validi
			notValidRow.add(row);
			
			toDisplay = toDisplay.substring(1);
		} 
		
		return toDisplay;
	}
	
	/***
	 * Si occupa di applicare il colore al text della colonna "esito" in base al risultato delle precenti verifiche fatte
	 * @param row
	 */
	private void manageAnyVerifyResultColumn(int row) {
		//Se la riga fa parte dei non validati
		if (notValidRow.contains(row)) {
			// colore rosso
			this.setForeground(new Color(204,0,0));
			
		} else {
			// colore verde
			this.setForeground(new Color(0,102,51));
		}
	}
	
}// end class
