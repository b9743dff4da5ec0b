/*
 * Keeps each zone's map in a per-thread table keyed by zone name, so each thread sees its own data
 * for the same handler and lock and unlock have nothing to guard. get tells a stored null apart
 * from an absent key by returning Context.NO_VALUE only when the key is missing.
 */
package zero.core.context.zones.support;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.Context;

/**
 * Zone handler whose data is kept per thread.
 */
@SuppressWarnings("unchecked")
public class ThreadLocalZoneHandlerImpl extends DefaultZoneHandlerImpl {

	public ThreadLocalZoneHandlerImpl(String zone) {
		super(zone);
	}

	/**
	 * Static, so every handler of this class shares one table per thread, and two handlers with
	 * the same zone name on one thread share one map.
	 */
	protected static final ThreadLocal<Map<String,Map<String,Object>>> threadLocal = new ThreadLocal<Map<String,Map<String,Object>>>(){
		protected HashMap<String,Map<String,Object>> initialValue() {
			return new HashMap<String,Map<String,Object>>();
		}
	};
	
	/**
	 * Overrides the base activate, so no zone command is stored at the empty path.
	 */
	public void activate(Map<String, Object> map) {
		set_map(map);
	}
	public Map<String, Object> create_map() {
		return new HashMap();
	}
	public Map<String, Object> get_map() {
		return threadLocal.get().get(_zone);
	}
	public void set_map(Map<String, Object> _map) {
		threadLocal.get().put(_zone, _map);
	}
	public void lock(String key) {
		// no contention
	}
	public void unlock(String key) {
		// no contention
	}
	public boolean isAvailable() {
		return get_map() != null;
	}
	
	public <T> T get(String path) {
		// Requires an active map on the current thread; isAvailable reports whether one is set.
		Map<String, Object> data = get_map();
		T result = (T)data.get(path);
		if(result == null && !data.containsKey(path))
			result = (T) Context.NO_VALUE;
		return result;
	}

	public <T, V> T put(String path,  V value) {
		return (T) get_map().put(path, value);
	}


}
