package it.lanvilia.pa.digitalsignature.ds.applet.util;

import it.lanvilia.pa.digitalsignature.civilia.util.ArraysUtils;
import it.lanvilia.pa.digitalsignature.ds.DS_ObjectFactory;
import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceLibrary;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IDeviceService;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Installs native libraries under <user.home>/civilia/dll and adds that directory to the JVM's
 * native library search path.
 */
public final class DS_Installer 
{
    private static final String APPLETS_WORKING_DIRECTORY = "civilia";

    
    
    private DS_Installer()
    {
    }
    
    private static void logMessage(String message)
    {
        System.out.println("[" + DS_Installer.class.getName() + "]" + "[MESSAGE] " + message);
    }
        
    
    /**
     * Copia la o le librerie (dll nel caso Windows) malloca e usabile/i
     * dalla JVM (cioe' selfcontained).
     */
    public static void installLibraries()
    	throws Exception
    {
		String[] filesToInstall = {"pkcs11wrapper.dll", "OCFPCSC1.dll"};

		// A file that already exists is skipped, so an older copy on disk is never replaced.
		for (int i = 0; i < filesToInstall.length; i++) {
			
			String dllPath = getDllDirPath() + File.separator + filesToInstall[i];
			
			File dllFile = new File( dllPath );
			
			if (dllFile.exists()) {
				
				logMessage(filesToInstall[i] +" gia installato");
				continue;
				
			}
			
			logMessage("Copying PKCS11 JNI library to " + dllPath);
                        
                // The library name is used as a classpath resource name and copied to dllPath.
                DS_InstallerHelper.copyURL(filesToInstall[i], 
                                    dllPath 
                                    	);
			
			logMessage("DONE!");
			
        }
		logMessage("Installation completed!");
    }
    
    /**
     * Controlla se le librerie richieste sono installate.
     *      
     * @return true se tutte le librerie richieste sono presenti
     */
    public static boolean checkInstallation()
    throws Exception
    {
        // Any Throwable other than an Exception is rethrown as a plain Exception that keeps only
        // the message.
        try
        {
            String dllDirPath = getDllDirPath();
            
            String os = System.getProperty("os.name");
            
            logMessage("OS = " + os);
            
            /**
             * Questa cosa fa si che basta avere i requisiti per eseguire 
             * l'applet, e non avere altri requisiti.
             * Se non riesco ad eseguire l'applet dopo questa chiamata allora 
             * non avro' nessun altro requisito.
             */
            addLibraryPath(dllDirPath);
            
            DS_IDeviceService devService = DS_ObjectFactory.getInstance().getDeviceService();
            
            // The files checked come from the device service, not from the list that
            // installLibraries copies.
            DS_DeviceLibrary[] reqLibs = devService.getRequiredLibraries();
            
            for (int i = 0; i < reqLibs.length; i++)
            {
                File file = new File(dllDirPath + File.separator + reqLibs[i].getName());
                
                if (file.exists() == false)
                {
                    logMessage("Library [" + reqLibs[i].getName() + "] not present!");
                    // Returns false at the first missing library, so later ones are not logged.
                    return false;
                }
                else
                {
                    logMessage("Library [" + reqLibs[i].getName() + "] found!");
                }
            }
            // fine del controllo
            return true;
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
    
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    // Private methods
    // ------------------------------------------------------------------------
    // ------------------------------------------------------------------------
    
    /**
     * Crea (se non esiste) si torna la directory
     * per le librerie dinamiche che sono:
     * 
     *  a) file specifici per la piattaforma 	(Windows -> dll)
     * 										 	(Linux -> so)
     */
    private static String getDllDirPath()
    {
        // For example, a user.home of /home/u gives /home/u/civilia/dll.
        String dllPath = System.getProperty("user.home") + File.separator
            + APPLETS_WORKING_DIRECTORY 
            + File.separator 
            + "dll";
        
        File dllDir = new File( dllPath );
        
        
        if (dllDir.exists() == false)
        {
            // A failure is only logged. The path is returned anyway, and later copies into it then
            // fail.
            if (dllDir.mkdirs() == false)
            {
                logMessage("Error : couldn't create dir : " + dllPath);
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
            logMessage("ClassLoader.usr_paths not present, " + pathToAdd + " not added to the library path");
            return;
        }
        
        usrPathsField.setAccessible(true);

        final String[] paths = (String[]) usrPathsField.get(null);

        // controllo se e' gia stata aggiunta
        for (String path : paths) 
        {
            // Returning early keeps repeated calls from adding the same directory more than once.
            if (path.equals(pathToAdd)) 
            {
                return;
            }
        }

        // altrimenti la aggiungo
        final String[] newPaths = ArraysUtils.copyOf(paths, paths.length + 1);
        // The new directory goes last, so directories already on the path are searched first.
        newPaths[newPaths.length - 1] = pathToAdd;
        usrPathsField.set(null, newPaths);
    }
}
