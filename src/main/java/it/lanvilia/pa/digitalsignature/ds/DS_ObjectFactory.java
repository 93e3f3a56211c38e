/*
 * Lazily creates and caches the single DS_IObjectFactory by instantiating the class named in the
 * DS_PKI_OBJECT_FACTORY_IMPL configuration value. The method is synchronized, so concurrent first
 * calls build only one instance.
 */
package it.lanvilia.pa.digitalsignature.ds;

import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigData;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;

public final class DS_ObjectFactory {
    
    private static DS_IObjectFactory _factory = null;
    
    public static synchronized DS_IObjectFactory getInstance() {
        
        if(_factory != null) {
            return _factory;
        }
        
        try {
            String factoryImplName = DS_ConfigData.getInstance().getValue(DS_ConfigParameter.DS_PKI_OBJECT_FACTORY_IMPL);
            // The configured class needs a public no-argument constructor and must be a
            // DS_IObjectFactory subtype. Any failure is printed, returns null and leaves _factory
            // null, so the next call tries again.
            _factory = (DS_IObjectFactory)Class.forName(factoryImplName).newInstance();
            
            return _factory;
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        
        return null;
    }

    private DS_ObjectFactory() {}
}
