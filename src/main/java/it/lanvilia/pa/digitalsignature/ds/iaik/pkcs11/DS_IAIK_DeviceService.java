/*
 * Finds PKCS#11 modules for attached smart cards and hands out the slots that hold a usable token.
 * init builds the module list, first from cards detected through a PC/SC helper and, if that
 * yields nothing, from the '|' separated library list in a properties file. getSlotWithToken then
 * filters modules by token and drops those without one, stopping their event threads.
 * startSlotEventHandlers runs one handler thread per module, and finalize stops all threads,
 * empties the list and resets both started flags.
 */
package it.lanvilia.pa.digitalsignature.ds.iaik.pkcs11;

import it.lanvilia.pa.digitalsignature.ds.applet.gui.dialog.Pkcs11Dialog;
import it.lanvilia.pa.digitalsignature.ds.conf.DS_ConfigParameter;
import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceException;
import it.lanvilia.pa.digitalsignature.ds.device.DS_DeviceLibrary;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IDeviceService;
import it.lanvilia.pa.digitalsignature.ds.device.DS_IModule;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlot;
import it.lanvilia.pa.digitalsignature.ds.device.DS_ISlotEventHandler;
import it.lanvilia.pa.digitalsignature.ds.error.DS_IErrorCode;
import it.lanvilia.pa.digitalsignature.ds.ocf.pcsc.DS_OCF_PCSCHelper;
import it.lanvilia.pa.digitalsignature.ds.ocf.util.ClassScope;
import it.lanvilia.pa.digitalsignature.ds.ocf.util.DS_OCF_CardInfo;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceID;
import it.lanvilia.pa.digitalsignature.ds.resource.DS_ResourceManager;
import it.lanvilia.pa.digitalsignature.ds.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Device service based on the IAIK PKCS#11 wrapper.
 */
public class DS_IAIK_DeviceService implements DS_IDeviceService {

	/**
	 * Holds modules that initialized and listed their slots. getSlotWithToken shrinks it, finalize
	 * empties it, and it is rebuilt on demand when empty.
	 */
	private ArrayList<DS_IModule> _modules								= new ArrayList<DS_IModule>();
	/**
	 * Holds the handler threads started by startSlotEventHandlers, one per module at start.
	 * Entries are removed together with their module, or on finalize.
	 */
	private ArrayList<DS_IAIK_SlotEventHandler> _eventThreads			= new ArrayList<DS_IAIK_SlotEventHandler>();
	/**
	 * Set at the end of initModules even when no module loaded, so a later init first clears
	 * everything through finalize.
	 */
	private boolean isModulesStarted									= false;
	/**
	 * Guards startSlotEventHandlers against a second start; only finalize clears it,
	 * stopSlotEventHandlers does not.
	 */
	private boolean isEventHStarted										= false;
	private boolean applet												= true;

    public void init() throws DS_DeviceException
    {
        try
        {
            initModules();
        }
        catch ( Exception e )
        {
        	e.printStackTrace();
            // Any failure of initModules, including a missing or unreadable properties file,
            // surfaces as this one device code; the cause is only printed.
            throw new DS_DeviceException( DS_IErrorCode.ERR_UNABLETOINITIALIZEDEVICE, null );
        }
    }

	/**
	 * @return the slots holding a token with a valid, not duplicated serial number
	 * @throws DS_DeviceException 
	 */
	public DS_ISlot[] getSlotWithToken() throws DS_DeviceException {
		
	    // An empty list means init never ran or an earlier call dropped every module, so
	    // initialization is retried; the retry throws if it still finds no module.
	    if (_modules == null || _modules.size() == 0)
	    	retryInitialisation();
	    
		DS_ISlot slot 					= null;
		ArrayList<DS_IModule> modulesWithNoSlot 		= new ArrayList<DS_IModule>();
		ArrayList<DS_ISlot> slotList 					= new ArrayList<DS_ISlot>();
		
		for ( int i = 0; i < _modules.size(); i++ ) {
			
			DS_IModule module = _modules.get( i );
			
			Utils.logMessage( "Processing module [" + i + "] name = " + module.getName(), DS_IAIK_DeviceService.class.getName() );
			
			slot = module.getSlotWithToken();	
			
			// A slot is kept only if its token reports info, its serial number passes
			// containsOnlyNumbers, and no earlier module already yielded a token with that serial.
			// Example: two libraries that both see the card with serial 1234 give one slot, and
			// the second module is treated as having none.
			if ( slot != null && slot.getToken().getTokenInfo() != null &&
					containsOnlyNumbers( slot.getToken().getTokenInfo().getSerialNumber()) &&  
					!isSlotAlreadyPresent(slotList, slot.getToken().getTokenInfo().getSerialNumber()) )
			{
				Utils.logMessage( "Found slot with token for module [" + module.getName() + 
						"] token serial number [" + slot.getToken().getTokenInfo().getSerialNumber() + "]", DS_IAIK_DeviceService.class.getName() );
				slotList.add( slot );
			}
			else
			{
				// Rejected modules are collected rather than removed here so the index loop over
				// _modules is not disturbed.
				modulesWithNoSlot.add( module );
				Utils.logMessage( "not found slot with token for module [" + i + "] name [" + module.getName() + "]", DS_IAIK_DeviceService.class.getName() );
			}
			
		}

		// Modules without a usable token leave the list, so later calls only probe modules that
		// had one. An exception from a module's getSlotWithToken skips this step and propagates.
		removeModuleWithNoSlot( modulesWithNoSlot );
		
		return slotList.toArray( new DS_ISlot[slotList.size()] );
    }
	
	/**
     * @throws DS_DeviceException if no module could be initialized
	 */
	private void retryInitialisation() throws DS_DeviceException {
				
		// init calls initModules, which finalizes first if modules were started, so the lists and
		// flags are reset before the rebuild.
		init(); 
    	if (_modules == null || _modules.size() == 0) {
    		Utils.logMessage( "No module have been initialized!", DS_IAIK_DeviceService.class.getName() );
    		throw new DS_DeviceException( DS_IErrorCode.ERR_MODULENOTINITED, new String[] {
    				DS_ResourceManager.getInstance().getResourceValue(DS_ResourceID.message_info_nosignaturedeviceinstalled,null) });
    	}
	}
	
	
	/**
	 * @param slotList
	 * @param serialNumber 
	 * @return true if a slot with the same token serial number is already in the list
	 * @throws DS_DeviceException 
	 */
	private boolean isSlotAlreadyPresent(ArrayList<DS_ISlot> slotList, String serialNumber) throws DS_DeviceException {
		// Linear scan; the list holds at most one slot per module.
		for (DS_ISlot pSlot : slotList) {
            if (pSlot.getToken().getTokenInfo().getSerialNumber().equals(serialNumber)) {
                return true;
            }
        }
		return false;
	}

    /**
     * Each handler is stopped before it is removed, and i is stepped back after each removal so
     * the element shifted into index i is not skipped; the net effect empties the thread list. The
     * modules are then cleared and both flags reset, which lets initModules and
     * startSlotEventHandlers run again.
     */
    public void finalize( Object o )
    {
        // stop slot event handler threads
        if ( _eventThreads.size() != 0 )
        {
            for ( int i = 0; i < _eventThreads.size(); i++ )
            {
            	DS_IAIK_SlotEventHandler eventThread = _eventThreads.get( i );
                eventThread.stopEventHandling();    
                _eventThreads.remove( i );
                i--;
            }
        }
        destroyModules();
        isModulesStarted = false;
        isEventHStarted = false;
    }

    /**
	 * @param modulesWithNoSlot
	 */
	private void removeModuleWithNoSlot(ArrayList<DS_IModule> modulesWithNoSlot) {
		
		for ( DS_IModule module : modulesWithNoSlot ){
			_modules.remove(module);
			if ( _eventThreads.size() != 0 ){
				for ( int i = 0; i < _eventThreads.size(); i++ ){
					DS_IAIK_SlotEventHandler eventThread = _eventThreads.get( i );
	                // Handlers are matched to their module with equals, which DS_IAIK_Module does
	                // not override, so for those modules this is identity. Stepping i back after a
	                // removal keeps the scan from skipping the next handler.
	                if (eventThread.getModule().equals(module)){
		                eventThread.stopEventHandling();    
	                	_eventThreads.remove( i );
	                	i--;
	                }
				}
			}
		}
	
		
	}
	
    /**
     * Only forgets the modules; no finalize is called on them here.
     */
    protected void destroyModules() 
    {
        _modules.clear();
    }

	public DS_DeviceLibrary[] getRequiredLibraries()
	{
		// A fixed single entry naming the JNI library that the wrapper depends on.
		DS_DeviceLibrary library = new DS_DeviceLibrary( "pkcs11wrapper.dll", "JNI library to suport PKCS11 protocol" );
		return new DS_DeviceLibrary[]
		{
			library	
		};
	}

	public DS_DeviceLibrary[] getDeviceLibraries() throws DS_DeviceException
	{
		try 
		{
			String driverList = getModulesList();
			ArrayList<DS_DeviceLibrary> drvList = new ArrayList<DS_DeviceLibrary>();
		
			// Tokens are split on '|' and trimmed, so "a.dll | b.dll" yields a.dll and b.dll, each
			// used as both name and description. A missing property gives a null string, which
			// StringTokenizer rejects with a NullPointerException, ending in
			// ERR_UNABLETOLOADLIBRARIES below.
			StringTokenizer st = new StringTokenizer( driverList, "|" );
		    while ( st.hasMoreTokens() )
		    {
		    	String token = st.nextToken();
		        // remove spaces if found
		        token = token.trim();

		        Utils.logMessage( "Found library [" + token + "]", DS_IAIK_DeviceService.class.getName() );
		        drvList.add( new DS_DeviceLibrary( token, token ) );
		    }
		    
			DS_DeviceLibrary[] result = new DS_DeviceLibrary[ drvList.size() ];
			drvList.toArray( result );
			
			return result;
		}
		catch (Exception e) 
		{
		    e.printStackTrace();
		    throw new DS_DeviceException( DS_IErrorCode.ERR_UNABLETOLOADLIBRARIES, null );
		}	
	}

	/**
	 * @return the started slot event handlers, one per module
	 */
	public DS_ISlotEventHandler[] startSlotEventHandlers() throws DS_DeviceException
	{
		Utils.logMessage( "startSlotEventHandlers - _modules.size()=" + _modules.size(), DS_IAIK_DeviceService.class.getName() );

		// Handlers need modules, so init must have found at least one first; a second call before
		// finalize is refused.
		if ( _modules.size() == 0 )
			throw new DS_DeviceException( DS_IErrorCode.ERR_MODULENOTINITED, null );
		
		if ( isEventHStarted )
			throw new DS_DeviceException( "SlotEventHandler gia' avviati", null );

		for ( int i = 0; i < _modules.size(); i++ )
		{
			DS_IModule module = _modules.get( i );
			DS_IAIK_SlotEventHandler eventThread = new DS_IAIK_SlotEventHandler( module );
			// Each thread is started before it is stored, and the returned array is a fresh array
			// built from the thread list.
			eventThread.start();
			_eventThreads.add( eventThread );
		}
		
		// convert array list to array
		DS_ISlotEventHandler[] result = new DS_ISlotEventHandler[ _eventThreads.size() ];
		_eventThreads.toArray( result );
		
		isEventHStarted = true;
		
		return result;
	}

	public void stopSlotEventHandlers()
	{
		// Threads are only asked to stop. They stay in the list and isEventHStarted stays true, so
		// a restart needs finalize first.
		for ( int i = 0; i < _eventThreads.size(); i++ )
		{
			DS_IAIK_SlotEventHandler eventThread = _eventThreads.get( i );
			eventThread.stopEventHandling();    
		}
	}

	/**
	 * @throws Exception
	 */
	private void initModules() throws Exception
	{
    	// Re-initialization stops all handler threads and clears the modules, so the rebuilt list
    	// holds no stale entries.
    	if ( isModulesStarted )
    	{
		    Utils.logMessage( "Module already started!", DS_IAIK_DeviceService.class.getName() );
    		// flush driver vector
    		finalize( null );
    	}
    	
    	// Try first method
    
    	try
    	{
    	    // check whether the PC/SC library is already loaded, first by the system classloader
            ClassLoader systemClassloader = ClassLoader.getSystemClassLoader();
            // The PC/SC native library is checked first under the system class loader and then
            // under the loader of ClassScope. The helper below is told to load it only when
            // neither reports it as loaded.
            boolean isloaded = ClassScope.isLoaded( "OCFPCSC1", systemClassloader );
            if ( isloaded )
            {
            	Utils.logMessage("(1) OCFPCSC1.dll risulta caricata", DS_IAIK_DeviceService.class.getName());
            }
            else
            {
            	Utils.logMessage("(1) OCFPCSC1.dll non risulta ancora caricata", DS_IAIK_DeviceService.class.getName());
            }
            
            if ( ! isloaded )
            {
                // last method, try with our classloader
                ClassLoader classloader = ClassScope.class.getClassLoader();
                
                isloaded = ClassScope.isLoaded( "OCFPCSC1", classloader );
                if ( isloaded )
                {
                	Utils.logMessage("(2) OCFPCSC1.dll risulta caricata", DS_IAIK_DeviceService.class.getName());
                }
                else
                {
                	Utils.logMessage("(2) OCFPCSC1.dll non risulta ancora caricata", DS_IAIK_DeviceService.class.getName());
                }
            }
            
            // build default pcschelper to detect modules,
            // loading the PC/SC library only if it is not loaded yet
    		DS_OCF_PCSCHelper pcscHelper = new DS_OCF_PCSCHelper( !isloaded ); 
    		
			// enable debug mode 
			pcscHelper.setDebug( true );
	        
			// Each detected card names its own PKCS#11 library. An empty result only logs, and
			// then leads to the properties-file fallback below.
			List<DS_OCF_CardInfo> cardList = pcscHelper.findCards();
			if ( ( cardList == null ) || ( cardList.size() == 0 ) )
				Utils.logMessage( "No card found with OCF framework!", DS_IAIK_DeviceService.class.getName() );
	
			for ( Iterator<DS_OCF_CardInfo> cardIterator = cardList.iterator(); cardIterator.hasNext(); )
			{
				// get next card info
				DS_OCF_CardInfo cardInfo = cardIterator.next();
	
				// create a new module
				DS_IAIK_Module module = new DS_IAIK_Module();
				// A card whose library fails to initialize is logged and skipped, so one failing
				// driver does not stop the others.
				try {
					module.init(cardInfo.getPKCS11LibraryName());

					// set my default name
					module.setName( cardInfo.getModuleDescription() );
					
					// force getslots so that in case of failure we get an expcetion immediately
					module.getSlots();
					
					// add this module to the list
					_modules.add( module );
					
					Utils.logMessage( "Initilized module [" + module.toString() + "]", DS_IAIK_DeviceService.class.getName() );
				}	
				catch (Exception e) {
					Utils.logMessage( "Unable to initialize module with libraray [" + cardInfo.getPKCS11LibraryName() + "]", DS_IAIK_DeviceService.class.getName() );
			    }
			}
		} 
    	catch ( Exception e ) 
    	{
    		// Any failure of the whole detection step is logged and swallowed, leaving the
    		// properties file as the fallback.
    		Utils.logMessage( "Unable to get a valid module using PCSC helper!", DS_IAIK_DeviceService.class.getName() );
    	}

    	// did we find valid modules above
    	if ( _modules.size() != 0 )
    	{
    		Utils.logMessage( "Inited [" + _modules.size() + "] modules with OCF framework!", DS_IAIK_DeviceService.class.getName() );
    		// Modules found through card detection take precedence, and the properties file is not
    		// read at all.
    		isModulesStarted = true;
    		return;
    	}
    	
    	// Try second method
		Utils.logMessage( "No module where loaded using OCF framework.", DS_IAIK_DeviceService.class.getName() );
		Utils.logMessage( "Trying to load module using ds_conf.properties file...", DS_IAIK_DeviceService.class.getName() );
    	
    	// Exceptions from reading the library list propagate out of initModules, unlike the
    	// per-library failures caught in the loop.
    	DS_DeviceLibrary[] libraries = getDeviceLibraries();
        for ( int i = 0; i < libraries.length; i++ )
        {
        	Utils.logMessage( "Trying to load library [" + libraries[i].getName() + "]...", DS_IAIK_DeviceService.class.getName() );
        
        	try
        	{
        		DS_IAIK_Module module = new DS_IAIK_Module();
				// Here the library name doubles as the module name, since no card description is
				// available.
				module.init( libraries[i].getName() );
				module.setName( libraries[i].getName() );
				
				Utils.logMessage( "Initilization done!", DS_IAIK_DeviceService.class.getName() );
	
				Utils.logMessage( "Trying to get slots...", DS_IAIK_DeviceService.class.getName() );
				module.getSlots(); 
				Utils.logMessage( "Slots retrieved successfully!", DS_IAIK_DeviceService.class.getName() );
				
				_modules.add( module );
        	} 
            catch ( Exception e )
            {
            	Utils.logMessage( "Unable to initialize with library [" + libraries[i].getName() + " (" + libraries[i].getDescription() + ")]"    
            			+ " reason is [" + e.getMessage() + "]", DS_IAIK_DeviceService.class.getName() );
            }
         }

         Utils.logMessage( "Inited [" + _modules.size() + "] modules!", DS_IAIK_DeviceService.class.getName() );
         // Marked started even with zero modules; callers detect that case through the empty list.
         isModulesStarted = true;
	}

	public DS_IModule[] getModules()
	{
		DS_IModule[] result = new DS_IModule[ _modules.size() ];
		_modules.toArray( result );
		
		return result;
	}

	private String getModulesList() throws IOException
	{		
		FileInputStream in = null;
	
		try
		{
			// Pkcs11Dialog.showDialog is called when the file is absent, and the file is opened
			// afterwards regardless. If the file is still absent, the FileInputStream constructor
			// throws FileNotFoundException.
			File props = new File( DS_DeviceLibrary.DEFAULT_LIBRARY_PRPS_FILE );
	
	    	// check if file exists
			if ( !props.exists() )
			{
	    		// show configuration dialog
				Pkcs11Dialog.showDialog();
			}
			
			// get properties values
			Properties defaultProps = new Properties();
			in = new FileInputStream( props );
			defaultProps.load( in );
			
			// get the '|' separated PKCS11 Module names
			return defaultProps.getProperty( DS_ConfigParameter.DS_DRIVER_PKCS11_LIST.getKey() );
		}
		finally
		{
			// The stream is closed in finally whether loading succeeded or not; a failure while
			// closing propagates as IOException.
			if ( in != null )
				in.close();
		}
	}

	/**
	 * @return true if the string is a non-empty decimal number or a hexadecimal value fitting a long
	 */
	public boolean containsOnlyNumbers( String str ) 
	{
		// Null or empty input fails at once.
		if ( str == null || str.length() == 0 )
			return false;
		// All-digit strings pass without a length check, so "0000111122223333444455556666" is
		// accepted. At the first non-digit the whole string is retried as hexadecimal: "1A2B"
		// parses to 6699 and passes, while "12G4", or a hex value too large for a long, fails.
		for (int i = 0; i < str.length(); i++) 
            if ( !Character.isDigit( str.charAt( i ) ) ) 
            {
            	try 
            	{
            	    Long.parseLong( str, 16 );
            	    return true;
            	}
            	catch ( NumberFormatException e )
            	{
            		return false;
            	}
            }
		return true;
    }
	
	public boolean isApplet()
	{
		return applet;
	}

	public void setApplet( boolean flag )
	{
		applet = flag;
	}
}
