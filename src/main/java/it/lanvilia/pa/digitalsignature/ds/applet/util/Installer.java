package it.lanvilia.pa.digitalsignature.ds.applet.util;

import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Installs two native libraries and the drivers properties file into the configured client
 * installation directory, under dll.
 */
public final class Installer 
{
    /**
     * The same list is used both to install and to check, so the properties file is required too.
     */
    private static String[] filesToInstall = { "pkcs11wrapper.dll", "OCFPCSC1.dll", "pkcs11Drivers.properties" };



    private Installer()
    {
    }

    
    /**
     * Copia la o le librerie (dll nel caso Windows) malloca e usabile/i
     * dalla JVM (cioe' selfcontained).
     */
    public static void installRequiredFiles()
    	throws Exception
    {
		for (int i = 0; i < filesToInstall.length; i++) 
		{
			
			String dllPath = getDllDirPath() + File.separator + filesToInstall[i];
			
			File dllFile = new File( dllPath );
			
			// An existing file is left untouched and only logged.
			if (dllFile.exists()) 
			{ 	Utils.logMessage(filesToInstall[i] +" gia installato", Installer.class.getName());
			}
			else
			{	Utils.logMessage("Copying PKCS11 JNI library to " + dllPath, Installer.class.getName());
                
				InstallerHelper.copyURL(filesToInstall[i], dllPath);
                
                Utils.logMessage("DONE!", Installer.class.getName());
			}
			
        }
        
		Utils.logMessage("Installation completed!", Installer.class.getName());
    }
    
    /**
     * Controlla se i file richiesti sono installati.
     *      
     * @return true se tutti i file richiesti sono presenti
     */
    public static boolean checkInstallation()
    throws Exception
    {
        try
        {
            String dllDirPath = getDllDirPath();
            String os = System.getProperty("os.name");
            
            Utils.logMessage("OS = " + os, Installer.class.getName());
            
            /**
             * Questa cosa fa si che basta avere i requisiti per eseguire 
             * l'applet, e non avere altri requisiti.
             * Se non riesco ad eseguire l'applet dopo questa chiamata allora 
             * non avro' nessun altro requisito.
             */
            addLibraryPath(dllDirPath);
            
            // Checks exactly the files installRequiredFiles copies, so a complete install always
            // passes.
            return checkRequiredDlls(dllDirPath); 
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            throw new Exception(t.getMessage());
        }
    }
    
    
    
    
    /**
     * Returns false at the first missing file, so later files are not checked or logged.
     */
    private static boolean checkRequiredDlls(String dllDirPath)
    {
        for (int i = 0; i < filesToInstall.length; i++)
        {
            File file = new File(dllDirPath + File.separator + filesToInstall[i]);
            
            if( ! file.exists() )
            {
                Utils.logMessage("Library [" + filesToInstall[i] + "] not present!", Installer.class.getName());
                return false;
            }
            
            Utils.logMessage("Library [" + filesToInstall[i] + "] found!", Installer.class.getName());
        }
        
        // fine del controllo
        return true;
    }
    
    /**
     * Crea (se non esiste) si torna la directory
     * per le librerie dinamiche che sono:
     * 
     *  a) file specifici per la piattaforma 	(Windows -> dll)
     * 										 		(Linux -> so)
     */
    private static String getDllDirPath()
    {
        // The base is the configured DS_CLIENT_INST_PATH. A base of C:\client gives C:\client\dll
        // on Windows.
        String dllPath = DS_ConfigData.getInstance().getValue(
        		DS_ConfigParameter.DS_CLIENT_INST_PATH)
            		+ File.separator
            		+ "dll";
        
        File dllDir = new File( dllPath );
        
        
        if (dllDir.exists() == false)
        {
            // A failure is only logged. The path is still returned, and later copies into it fail.
            if (dllDir.mkdirs() == false)
            {
            	Utils.logMessage("Error : couldn't create dir : " + dllPath, Installer.class.getName());
            }
        }
        
        return dllPath;
    }
    
    
    /**
     * Aggiunge la directory al classpath delle librerie
     * 
     * @param pathToAdd
     */
    private static void addLibraryPath(final String pathToAdd)
        throws Exception
    {
        // cosi modifico la configurazione del classpath per la classloader
        // in questo caso la aggiungo come campo al classloader.
        final Field usrPathsField;
        try {
            usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
        } catch (NoSuchFieldException e) {
            // Gone since Java 9: the directory is not added and the installation goes on.
            Utils.logMessage("ClassLoader.usr_paths not present, " + pathToAdd + " not added to the library path", Installer.class.getName());
            return;
        }
        
        usrPathsField.setAccessible(true);

        final String[] paths = (String[]) usrPathsField.get(null);

        // controllo se e' gia stata aggiunta
        for (String path : paths) 
        {
            // This check makes repeated calls idempotent.
            if (path.equals(pathToAdd)) 
            {
                return;
            }
        }

        final String[] newPaths = Utils.copyOf( paths, paths.length + 1 );
        
        newPaths[newPaths.length - 1] = pathToAdd;
        
        usrPathsField.set(null, newPaths);
        
    }
        
    
}
