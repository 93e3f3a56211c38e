/*
 * Copies a resource to a destination file byte by byte and logs the count, like DS_InstallerHelper
 * but looked up through Installer's class. A name without a leading slash resolves inside that
 * class's package, so pkcs11wrapper.dll is read from
 * it/lanvilia/pa/digitalsignature/ds/applet/util/pkcs11wrapper.dll.
 */
package it.lanvilia.pa.digitalsignature.ds.applet.util;

import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.FileNotFoundException;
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
        	InputStream in = Installer.class.getResourceAsStream(fileName); 
            // a missing resource creates no destination file
            if (in == null) {
                throw new FileNotFoundException("Resource [" + fileName + "] not found");
            }
                    
            FileOutputStream fos = new FileOutputStream(dest);

            int count = 0;
            int oneChar;

            // The streams are closed whether the copy completes or an IOException propagates.
            try
            {
            // read returns -1 only at end of stream, so every byte is copied and counted.
            while ((oneChar = in.read()) != -1) 
            {
                fos.write(oneChar);
                count++;
            }
            }
            finally
            {
            in.close();
            fos.close();
            }

            Utils.logMessage(count + " byte(s) copied", InstallerHelper.class.getName());
        } 
        catch (MalformedURLException e) 
        {
            Utils.logMessage(e.toString(), InstallerHelper.class.getName());
            throw e;
        } 
        catch (IOException e) 
        {
            // Missing resources land here too, since FileNotFoundException is an IOException; the
            // error is logged and rethrown.
            Utils.logMessage(e.toString(), InstallerHelper.class.getName());
            throw e;
        }
    }

}
