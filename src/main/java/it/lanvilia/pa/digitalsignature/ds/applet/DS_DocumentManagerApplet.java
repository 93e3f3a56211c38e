package it.lanvilia.pa.digitalsignature.ds.applet;

import java.applet.Applet;

public class DS_DocumentManagerApplet extends Applet {
  private static final long serialVersionUID = -6147747348102038811L;

  
  /** flag operazione in errore */
  private boolean _onError=false;
  /** messaggio di errore */
  private String _errorMessage=null;

  
  /*
   * @see java.applet.Applet#init()
   */
  @Override
  public void init() {
  }

  /**
   * @param documentID
   * @return
   * @throws Exception
   */
  public String downloadDocument(String documentID) throws Exception{
    return null;
  };
  
  /** upload
   * @param documentName
   * @param documetnID
   * @throws Exception
   */
  public void uploadSignedDocument (String documentName, String documetnID) throws Exception{
    
  }

  /**
   * @return the _errorMessage
   */
  public String getErrorMessage() {
    return _errorMessage;
  }

  /**
   * @param msg the _errorMessage to set
   */
  protected void setErrorMessage(String msg) {
    this._errorMessage = msg;
  }

  /**
   * @return the _onError
   */
  public boolean isOnError() {
    return _onError;
  }

  /**
   * @param value the _onError to set
   */
  protected void setOnError(boolean value) {
    this._onError = value;
  }
  
  
}
