package zero.core.context.zones;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.zones.support.RootZoneHandler;
import zero.core.logging.LogHelper;

/**
 * The purpose of the registry is to maintain the mapping between a zone and its handler.
 */
public class ZoneRegistry {
	private static final String CLASS_NAME = ZoneRegistry.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.kernel.messages");
	
	private volatile Map<String, ZoneHandler> _handlerMap = null;
	
	/**
	 * Makes sure the handler map is initialized from the config zone only once.
	 */
	private boolean _isInitialized = false;
	
	/**
	 * The root handler is keyed by the empty name. The config zone is activated here because every
	 * lookup of an unmapped zone reads its handler settings from it.
	 */
	public ZoneRegistry() {
		// prior to any _handler config we need the root
		_handlerMap = new HashMap<String,ZoneHandler>(2);
		_handlerMap.put("",new RootZoneHandler(this));
		ZoneHandler configZone = new ConfigZoneHandler();
		_handlerMap.put("config",configZone);
		configZone.activate();
	}
	
    
    /**
     * The map the contains the registry of zone names
     * to their runtime handlers
	 * @return the zone handler configuration, or an empty map if none is configured
	 */
	@SuppressWarnings("unchecked")
	protected Map<String,Object> getZoneHandlerConfigMap(){
		// A missing setting gives an immutable empty map; any other value must be a Map of zone
		// name to a class name or a settings map.
		Map<String,Object> zoneHandlerConfigMap = null;
		ZoneHandler zoneHandler = _handlerMap.get("config");
		Object zoneHandlers = zoneHandler.get("zoneHandlers");
		if(zoneHandlers == Context.NO_VALUE) {
			zoneHandlerConfigMap = Collections.emptyMap();
		} else {
			zoneHandlerConfigMap = (Map<String,Object>)zoneHandlers;
		}
	
		return zoneHandlerConfigMap;
	} 
    
    /**
     * Retrieve the zone handler for the name specified.
     * If it is not explicitely mapped then look it up by the key in
     * the zone handler map in the Config zone.
	 * @return the handler, or null if none is found
	 */
	public ZoneHandler getZoneHandler(String zoneName) {
    	// Read without the lock; a miss falls through to the synchronized loadHandler, which
    	// checks the map again.
    	ZoneHandler handler = _handlerMap.get(zoneName);
		if(handler == null) {
			Object handlerConfig = getZoneHandlerConfigMap().get(zoneName);
			// A zone absent from the config map passes null data and comes back null rather than
			// throwing.
			handler = loadHandler(zoneName,handlerConfig);
		}
		if ( handler == null && logger.isLoggable(Level.FINE) ) {
			LogHelper.log(logger,Level.FINE,CLASS_NAME,"loadHander","Zone handler not found: {0}",new Object[]{zoneName});
		}
		return handler;
	}
	
	/**
	 * Retrieves the current zone handlers including loading of all handlers
	 * @return all loaded zone handlers
	 */
	public List<ZoneHandler> getZoneHandlers() {
		List<ZoneHandler> list = new ArrayList<ZoneHandler>();
		Map<String,Object> handlerCfgMap = getZoneHandlerConfigMap();
		// Loaded first so the copy below also holds the configured handlers; entries that yield no
		// handler are left out.
		for(Map.Entry<String,Object> entry : handlerCfgMap.entrySet()) {
			loadHandler(entry.getKey(),entry.getValue());
		}
		// the easy way to include the root
		list.addAll(_handlerMap.values());
		return list;
	}

	protected void initializeHandlerMap() {
		if(!_isInitialized) {
			for(Map.Entry<String,Object> entry : getZoneHandlerConfigMap().entrySet()) {
				loadHandler(entry.getKey(),entry.getValue());
			}
			// Set only after every load returns, so a load that throws leaves this false and the
			// next call retries all entries.
			_isInitialized = true;
		}
	}
    
    /**
     * The ZoneRegistry handler map is access by threads across contexts
     * as such a lock is required.
     * The registry is consulted to determine if there is a handler for the zone.
     * If not the handler is loaded from the given configuration data.
     */
    @SuppressWarnings("unchecked")
    protected synchronized ZoneHandler loadHandler(String zone,Object data) {
    	Map<String,ZoneHandler> oldHandlers = _handlerMap;
    	ZoneHandler handler = oldHandlers.get(zone); 
    	// to protect against race, some other thread may have loaded the handler
    	// also if the data is not found don't throw NPE
    	if(handler == null && data != null) {
    		if(ZoneRegistry.logger.isLoggable(Level.FINE)) {
    			logger.fine("Attempting to load " + zone + " with data:" + data);
    		}
    		try{
    			// A class name is built through a public (String) constructor given the zone name.
    			// A Map is built through a public (Map) constructor given that same map, after
    			// "zone" is written into it. Any other data type yields null.
    			if(data instanceof String) {
    				Class<?> c = Class.forName((String)data);
    				handler = loadHandler(c,zone,String.class);
    			} else if(data instanceof Map) {
    				// check for class as one of the parms
    				Map<String,Object> handlerConfig = (Map<String,Object>)data;
    				String classname = (String)handlerConfig.get("class");
    				Class<?> c = Class.forName(classname);
    				handlerConfig.put("zone", zone);
    				try{
    					handler = loadHandler(c,handlerConfig,Map.class);
    				}catch(Exception e) {
    					LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"loadHandler","Missing constructor(Map)",e);
    				}
    			}
    			if(handler != null) {
    				HashMap<String,ZoneHandler> newHandlers = new HashMap<String,ZoneHandler>(oldHandlers);
    				newHandlers.put(zone, handler);
    				// copy on write so readers never see a map being modified
    				_handlerMap = newHandlers;
    				if(ZoneRegistry.logger.isLoggable(Level.FINE)) {
    					logger.fine("Loaded " + zone + " handler:" + handler);
    				}
    			}
    		} catch (ClassNotFoundException e2) {
    			throw new RuntimeException(e2);
    		}
    	}
		return handler;
    }
   
    private ZoneHandler loadHandler(Class<?> c,Object val,Class<?> arg) {
		ZoneHandler handler = null;
		try {
			@SuppressWarnings("unchecked")
			Constructor<?> ctor = c.getConstructor(arg);
			handler = (ZoneHandler)ctor.newInstance(val);
		} catch (Exception e) {
			throw new RuntimeException(c.getCanonicalName() + " missing constructor with " + arg.getCanonicalName(),e);
		}
		return handler;
	}
}
