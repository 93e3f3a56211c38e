package it.lanvilia.pa.digitalsignature.ds.applet.util;

import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public final class InstallerHelper 
{

    private InstallerHelper()
    {
    }

    public static void copyURL(String fileName, String dest) throws Exception
    {
        try 
        {
        	// Class.getResourceAsStream resolves a name without a leading slash relative to
        	// Installer's package, so the files must sit beside that class.
        	InputStream in = Installer.class.getResourceAsStream(fileName); 
                    
            FileOutputStream fos = null;
            
            fos = new FileOutputStream(dest);

            int count = 0;
            int oneChar;

            while ((oneChar = in.read()) != -1) 
            {
                fos.write(oneChar);
                count++;
            }
            
            // The streams are closed only after a full copy. On an IOException they are left open
            // and the error is rethrown.
            in.close();
            fos.close();

            Utils.logMessage(count + " byte(s) copied", InstallerHelper.class.getName());
        } 
        catch (MalformedURLException e) 
        {
            Utils.logMessage(e.toString(), InstallerHelper.class.getName());
            throw e;
        } 
        catch (IOException e) 
        {
            Utils.logMessage(e.toString(), InstallerHelper.class.getName());
            throw e;
        }
    }

}
