/*
 * Loads the configuration icon from a classpath resource once, at class initialisation; instances
 * cannot be created.
 */
package it.lanvilia.pa.digitalsignature.ds.applet.gui.images;

import javax.swing.ImageIcon;

public final class Icons
{
    
    private Icons()
    {
    }
    
    public final static ImageIcon configIcon = new ImageIcon(Icons.class.getResource("/it/lanvilia/pa/digitalsignature/ds/applet/gui/images/config-icon.png"));

}
