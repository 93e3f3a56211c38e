/*
 * Loads the ds_resources property bundle into one shared instance and turns DS_ResourceID keys
 * into text with positional {n} parameters filled in. Whichever getInstance runs first fixes the
 * locale, and later calls return that instance whatever locale they pass.
 */
package it.lanvilia.pa.digitalsignature.ds.resource;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.regex.Matcher;

public class DS_ResourceManager {
    
    
    private static DS_ResourceManager _me = null;
    private PropertyResourceBundle _prb = null;
    
    
    protected DS_ResourceManager() throws Exception{
        _prb = (PropertyResourceBundle)PropertyResourceBundle.getBundle("ds_resources");
    }

    protected DS_ResourceManager(Locale locale) throws Exception{
        _prb = (PropertyResourceBundle)PropertyResourceBundle.getBundle("ds_resources", locale);
    }
    
    public static DS_ResourceManager getInstance(Locale locale){
        if (_me!= null){
            return _me;
        }
        try{
            _me = new DS_ResourceManager(locale);
            return _me;
        }catch (Exception e) {
            e.printStackTrace();
            // A bundle that cannot be found surfaces as IllegalStateException carrying the
            // original message, and _me stays null so a later call retries.
            throw new IllegalStateException(e.getMessage());
        }
    }
    
    public static DS_ResourceManager getInstance(){
        if (_me!= null){
            return _me;
        }
        try{
            _me = new DS_ResourceManager();
            return _me;
        }catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e.getMessage());
        }
    }
    
    public String getResourceValue(DS_ResourceID resId, Object[] params){
        String result = resId.getId();
        try{
            result = _prb.getString(resId.getId());
            // params may be null; either way, any leftover brace pair holding one character is
            // stripped afterwards, so "Found {0} of {1}" with params [3] gives "Found 3 of ",
            // while {10} stays.
            if (params != null){
                for (int i=0; i < params.length; i++) {
                    // \Q and \E make {i} match literally, and quoteReplacement keeps $ or \ in a
                    // value from being read as group syntax.
                    result = result.replaceAll("\\Q{"+i+"}\\E", Matcher.quoteReplacement(params[i].toString()));
                }
            }
            //clean up unsubstituted params
            result = result.replaceAll("\\{.\\}", "");
        }catch (MissingResourceException e) {
            // A missing key leaves result as the key itself, with line separators removed.
            result = result.replaceAll(System.getProperty("line.separator"), "");
        }
        return result;
    }
    

}
