/*
 * Copies a resource found through DS_Installer's class loader to a destination file one byte at a
 * time, then logs how many bytes were written. A class-loader lookup treats the name as a path
 * from the classpath root, so a bare name such as pkcs11wrapper.dll must sit at the top of the
 * classpath.
 */
package it.lanvilia.pa.digitalsignature.ds.applet.util;

import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

public final class DS_InstallerHelper 
{

    private DS_InstallerHelper() 
    {
    }

    public static void copyURL(String libName, String dest) throws Exception {
        try 
        {
            final ClassLoader classLoader = DS_Installer.class.getClassLoader();
            final InputStream in = classLoader.getResourceAsStream(libName);
            // a missing resource creates no destination file
            if (in == null) {
                throw new FileNotFoundException("Resource [" + libName + "] not found");
            }
                    
            // Creates the destination, or truncates an existing file.
            FileOutputStream fos = new FileOutputStream(dest);

            int count = 0;
            int oneChar;

            // The streams are closed whether the copy completes or an IOException propagates.
            try
            {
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

            Utils.logMessage(count + " byte(s) copied", DS_InstallerHelper.class.getName());
        } 
        catch (MalformedURLException e) 
        {
            Utils.logMessage(e.toString(), DS_InstallerHelper.class.getName());
            throw e;
        } 
        catch (IOException e) 
        {
            // Missing resources land here too, since FileNotFoundException is an IOException; the
            // error is logged, then rethrown to the caller.
            Utils.logMessage(e.toString(), DS_InstallerHelper.class.getName());
            throw e;
        }
    }

}
