package it.lanvilia.pa.digitalsignature.ds.document.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Properties;

/**
 *
 * Classe che dato un certo UDN e' in grado di caricare il file associato a tale UDN 
 * dalla directory cache locale 
 */
public class FileCachemanager {
    
	protected static final String CACHE_FILE_NAME_SEPARATOR = "-";
	protected static final String CIVILIA_DIR = "civilia";
	protected static final String CIVILIA_MASSIVE_SIGNED_DIR = CIVILIA_DIR + File.separator  + "firmati";
	protected static final String CIVILIA_MASSIVE_TO_SIGN_DIR = CIVILIA_DIR + File.separator  + "daFirmare";
	protected static final String CIVILIA_SIGN= "// civilia";
	protected static final String POLICY_FILE = ".java.policy";
	protected static final String SERVER_POLICY_FILE = "java.policy";
	
   /**
    * Variabile contenente il nome del path. 
    */
	protected  String mstriCachePath;
	private String mstriUserhome;
	private String _massiveOutPath = null;
	private String _massiveInputPath = null;

	public FileCachemanager()
	{
		//Carico la home dell'utente dalle proprieta' di sistema
		Properties lProperties=System.getProperties();
		mstriCachePath= lProperties.getProperty("user.home");
		setMstriUserhome(mstriCachePath);		
		mstriCachePath =  getMstriUserhome() + File.separator  + CIVILIA_DIR;
		//crea il path iniziale della cahce (informazioni generiche non utente specifiche)
		File lFile = new File(mstriCachePath);
		if (!lFile.exists())
			if (!lFile.mkdir())
				System.out.println("Error : couldn't create dir : " + mstriCachePath);
		
		//crea le directory per gli input e gli output delle firme massive 
		_massiveOutPath = getMstriUserhome() + File.separator  + CIVILIA_MASSIVE_SIGNED_DIR;
		_massiveInputPath = getMstriUserhome() + File.separator  + CIVILIA_MASSIVE_TO_SIGN_DIR;
		
		File tempSigned = new File(_massiveOutPath);
		if (!tempSigned.exists())
			if (!tempSigned.mkdirs())
				System.out.println("Error : couldn't create dir : " + _massiveOutPath);
		
		tempSigned = new File(_massiveInputPath);
		if (!tempSigned.exists())
			if (!tempSigned.mkdirs())
				System.out.println("Error : couldn't create dir : " + _massiveInputPath);
	}
	
	
	
   /** Cerca se entro la directory di cache e' presente il file con
    * nome <udn>-<nomefile generato>
    * il nome ritornato e' il nome completo inclusi il path,
    * null se non lo trova.
    * 
    * @param astriUDN l' identificativo logico del documento che deve essere cercata
    */
	public String cercaFile(String astriUDN)
	{
	  String lstriFileName;
    
	  System.out.println(">>>> cercaFile ");		
	  System.out.println(">>astriUDN : "+astriUDN);
       
	  lstriFileName = getFileName(astriUDN);
      if (lstriFileName == null)
        return null;
         
      //Composizione UDN/File name         
      lstriFileName = mstriCachePath + File.separator  + lstriFileName;
      return lstriFileName;
	}
	
   /** Cerca se entro la directory di cache e' presente il file con
    * nome <udn>-<nome qualsiasi>
    * e ne restituisce il nome, null altrimenti
    * 
    * @param astriUDN l' identificativo logico del documento che deve essere cercata
    */
	protected String getFileName(String astriUDN)
	{
	 File lFile;
     String lstriFile;
     String lStriUDN;
     String lstriResult;
     String [] lList;
     int lintCount;
     boolean lboolFound;
     int lintPos;

     lstriResult=null;
     //Controllo se un file con quel UDN e' contenuto nella cache
     lFile = new File(mstriCachePath);
     lList = lFile.list();
     System.out.println(">>mstriCachePath  : "+mstriCachePath);
     System.out.println(">>lList.length()  : "+lList.length);

     lstriFile="#.#";
     lStriUDN=null;
     lboolFound=false;
     lintPos=-1;

     for (lintCount=0;  lintCount < lList.length && !lboolFound; lintCount++)
     {
       lstriFile=lList[lintCount];
       System.out.println(">>current  : "+lstriFile);
       // Cerco il primo - che separa l'udn. dal vero nome del file
       lintPos=lstriFile.indexOf(CACHE_FILE_NAME_SEPARATOR);
       if (lintPos != -1)
       {
         lStriUDN=lstriFile.substring(0,lintPos);
         System.out.println(">>udn      : "+lstriFile);
                 
         if (lStriUDN.equals(astriUDN))
         {
           //Trovato
           lboolFound=true;
         }
       }
     }

     if (lboolFound) 
       lstriResult=lstriFile;
     return lstriResult;
	}
	
	/**
	 * cancella tutti i file associati ad un certo UDN
	 * @param astriUDN
	 */
	public void deleteFiles(String astriUDN)
	{
	  File lFile;
	  File [] lList;
	  String lstriFile;
	  String lstriUDN;
	  int lintCount;
	  int lintPos;

	  System.out.println(">>>> deleteFileName ");		
	  System.out.println(">> astriUDN : "+astriUDN);
       

      //Controllo se un file con quel UDN e' contenuto nella cache
      lFile = new File(mstriCachePath);
      lList = lFile.listFiles();
      System.out.println(">>mstriCachePath  : "+mstriCachePath);
      System.out.println(">>lList.length()  : "+lList.length);

      lstriFile="#.#";
      lstriUDN=null;
      lintPos=-1;
         
      // cancellazione dei file relativi ad un certo UDN e di tutti quelli
      // con UDN "null"
      for (lintCount=0;  lintCount < lList.length ; lintCount++)
      { 
         lFile = lList[lintCount];
      	 lstriFile=lFile.getName();
         // Cerco il primo - che separa l'udn. dal vero nome del file
         lintPos=lstriFile.indexOf(CACHE_FILE_NAME_SEPARATOR);
         if (lintPos !=-1)
         {
             lstriUDN=lstriFile.substring(0,lintPos);
             
             System.out.println("--------------------> "+lFile.getName());
	         if (lstriUDN.equals(astriUDN) || lstriUDN.equals("null"))
	         {
               System.out.println("++++++++++++++++++++> "+lFile.getName());

	        	 if(!lFile.delete())
	               System.out.println("Error : couldn't delete  " + lFile.getName());
	         }
          }
      }             
	}


   /** Controllo di sicurezza sul documento: attualmente restituisce sempre true.
   * @param aurlDocBase l'URL del documento
   */
    public boolean checkSecurity(URL aurlDocBase)
    { 
      System.out.println(">>>> checkSecurity ");		
	  //Questa funzione e' chiaramente provvisoria
  
	  System.out.println("<<<< checkSecurity ");		
	   return true;
	}
	
	   /** Salva il file nella cache
	   * @param  astriUDN il nome della risorsa da salvare
	   * @param  aFile File fisico
	   */
	  public void copyFileInCache(String astriUDN,File aFile) throws IOException
	  {
	    String lstriFile;

	    System.out.println(">>>> copyFile ");
	    System.out.println(">> astriUDN : "+astriUDN);
	    System.out.println(">> File     : "+ aFile.getName());
	    lstriFile=aFile.getName();

	    //Genera il nome del file nella cache
	    lstriFile= mstriCachePath+File.separator  +astriUDN+CACHE_FILE_NAME_SEPARATOR+aFile.getName();
	    File lFile = new File (lstriFile);
	    //Copia il file nella cache
	    copyFile(aFile,lFile);
	  } 

   /** Genera il nome del file nella cache
    * 
    * @param astriUDN
    * @param astriFile
    * @return il nome completo del file, che deve avere in coda il path del file nel sitema i.e.
    * 
    * [..]\[UDN]-[nome file]
    * dove [..] e' il path del file
    */
   public String generaNome(String astriUDN,String astriFile)
   {
     String lstriFile;

     System.out.println(">>>> generaNome ");
     System.out.println(">>astriUDN : "+astriUDN);
     System.out.println(">>astriFile : "+astriFile);
     System.out.println(">>NiFi2004 : "+astriFile);

    //Genera il nome del file nella cache
    lstriFile= mstriCachePath+File.separator  +(astriUDN==null?"":astriUDN)+CACHE_FILE_NAME_SEPARATOR+astriFile;
    System.out.println(">>astriFileGenerato : "+lstriFile);

     return lstriFile;
   }
   
   /**
    * Genera il nome di un file che e' immagazzinato in attesa della firma massiva.
    * 
    * @param astriUDN
    * @return il nome completo del file, che deve avere in coda il path del file del  sitema i.e.
    * 
    * [UDN]-[file name]
    */
   public String generateNameForMassiveSign (String astriUDN, String astriFile, boolean isSigned) {
	     String lstriFile;

	     System.out.println(">>>> generateNameForMassiveSign ");
	     System.out.println(">>UDN : " + astriUDN);
	     System.out.println(">>file name : " + astriFile);
	    //Genera il nome del file nella directory dei file da firmare
		lstriFile= 
			getMassiveInputPath() 
				+ File.separator 
				+ (isSigned ? "S" : "")
				+ astriUDN+CACHE_FILE_NAME_SEPARATOR+astriFile;
	    
	    System.out.println(">>File name Generato : "+lstriFile);

	     return lstriFile;
   }
   
	protected void copyFile(File in, File out) throws IOException
	{	  
	  FileChannel sourceChannel = new FileInputStream(in).getChannel();
	  FileChannel destinationChannel = null;
	  try {
	  destinationChannel = new FileOutputStream(out).getChannel();
		 
	  // transferTo may move fewer bytes than asked, so it is called until all are copied
	  long position = 0;
	  while (position < sourceChannel.size())
		  position += sourceChannel.transferTo(position, sourceChannel.size() - position, destinationChannel); 
	  } finally {
	  sourceChannel.close();
	  if (destinationChannel != null) destinationChannel.close();
	  }
	}
	
	/** Data una stringa che rappresenta un nome di file che e' ritornato
	 * parsa il nome estraendolo dal path come dal formato interno specifico della cache 
	 */
	public String parseName(String astriFile)
	{
		String lstriFile = new File(astriFile).getName();

		int lintPos=lstriFile.indexOf(CACHE_FILE_NAME_SEPARATOR); 
		return  lstriFile.substring(lintPos+1);
	}


	public String getMstriCachePath() {
		return mstriCachePath;
	}



	public final String getMstriUserhome() {
		return mstriUserhome;
	}



	private void setMstriUserhome(String mstriUserhome) {
		this.mstriUserhome = mstriUserhome;
	}
	
	public void cleanMassiveInputDir () {
		cleanDir(getMassiveInputPath());
	}
	
	public void cleanMassiveOutputDir () {
		cleanDir(getMassiveOutPath());
	}
	
	private void cleanDir (String dirPath) {
		File dir = new File (dirPath);
		File list[] = dir.listFiles();
		for (int  i = 0; i < list.length; i++) {
			if (!list[i].delete())
				System.out.println("Error : couldn't delete  " + list[i].getName());
		}

	}



	public String getMassiveOutPath() {
		return _massiveOutPath;
	}



	public String getMassiveInputPath() {
		return _massiveInputPath;
	}



	public String getChaceFileNameSep() {
		return CACHE_FILE_NAME_SEPARATOR;
	}



	protected void setMstriCachePath(String mstriCachePath) {
		this.mstriCachePath = mstriCachePath;
	}
	
	
}
