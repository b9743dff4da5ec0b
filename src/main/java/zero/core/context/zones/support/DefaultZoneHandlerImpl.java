/*
 * Gives zone handlers a shared base in which subclasses decide where the backing map lives through
 * create_map, get_map and set_map, while list, delete, activation and deactivation are built on
 * those three calls. Activation installs a map and, when that map has no entry under the empty
 * path, stores a zone command there. Deactivation clears the map and can hand the old one back to
 * the caller. Because get and put stay abstract, the empty-path check relies on the subclass
 * reporting a missing key as Context.NO_VALUE.
 */
package zero.core.context.zones.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.types.commands.Command;
import zero.core.context.types.commands.DefaultZoneCommandImpl;
import zero.core.context.zones.ZoneHandler;

@SuppressWarnings("unchecked")
public abstract class DefaultZoneHandlerImpl implements ZoneHandler {

	protected String _zone = null;
	protected static final Object NULL_OBJECT = GCNullObject.NULL_OBJECT;

	/**
	 * 
	 * @param zone the name of the zone to construct
	 */
	public DefaultZoneHandlerImpl(String zone) {
		_zone = zone;
	}

	public String getName() {
		return _zone;
	}

	public abstract <T> T get(String path);

	public abstract <T, V> T put(String path, V value);

    /**
     * Returns full paths for the key equal to path and the keys under it, each prefixed with "/"
     * and the zone name. For example, zone "app" and path "a" give the prefix "a/", so key "a/b"
     * becomes "/app/a/b". An empty path leaves the prefix empty, so every key matches, and the key
     * "" is reported as "/app".
     */
    public List<String> list(String path) {
        List<String> list = new ArrayList<String>();
        String pathPrefix = path;
        if(pathPrefix .length() > 0) {
            pathPrefix  = pathPrefix  + "/";
        }
        String zonePrefix = "/" + _zone + "/";
        for(String key : get_map().keySet()) {
        	if (key.equals(path) || key.startsWith(pathPrefix )) {
        		if(key.equals("")) {
        			list.add("/" + _zone);
        		} else {
        			list.add(zonePrefix + key); 
        		}
        	}
        }
        return list;
    }
    
	public void delete(String path) {
		get_map().remove(path);
	}
	
	protected Command createZoneCommand() {
		return new DefaultZoneCommandImpl(this);
	}
	
	public void autoActivate(Operation operation) {
		activate();
	}

    public void activate() {
        activate(create_map());
    }

    public void activate(Map<String, Object> map) {
        set_map(map);
        // A null map skips the command, and an entry already at "" is kept, so reactivating with a
        // saved map does not replace its command.
        if (map != null && get("") == Context.NO_VALUE) {
            put("", createZoneCommand());
        }
    }

    public void deactivate() {
    	deactivate(DataSettlement.NO_RETURN);
    }
    
    public Map<String,Object> deactivate(DataSettlement request) {
    	Map<String,Object> result= null;
    	if(request == DataSettlement.RETURN) {
    		result = get_map();
    	}
        // The map is cleared even when it is returned, so the caller then owns the only reference
        // to it.
        set_map(null);
        return result;
    }
    
    public abstract Map<String, Object> create_map();
    public abstract Map<String, Object> get_map();
    public abstract void set_map(Map<String, Object> _map);


}
