package zero.core.context.zones;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zero.core.context.Context;
import zero.core.context.zones.support.DefaultZoneHandlerImpl;

/**
 * Zone whose one map is shared by every thread: "config" by default, and the "app" and "tmp"
 * zones under their own names. Null values are kept, as NULL_OBJECT in the map.
 */
@SuppressWarnings("unchecked")
public class ConfigZoneHandler extends DefaultZoneHandlerImpl {

	private volatile Map<String, Object> _map = null;

	public ConfigZoneHandler() {
		this("config");
	}

	public ConfigZoneHandler(String zone) {
		super(zone);
	}

	public Map<String, Object> create_map() {
		return new ConcurrentHashMap<String, Object>();
	}
	public Map<String, Object> get_map() {
		return _map;
	}
	public void set_map(Map<String, Object> map) {
		_map = map;
	}
	public boolean isAvailable() {
		return _map != null;
	}
	/**
	 * Activates once, so that threads using the shared zone first at the same time share one map.
	 */
	public synchronized void autoActivate(Operation operation) {
		if (!isAvailable())
			activate();
	}

	public <T> T get(String path) {
		Object value = _map.get(path);
		if (value == null)
			return (T) Context.NO_VALUE;
		return (T) (value == NULL_OBJECT ? null : value);
	}

	public <T, V> T put(String path, V value) {
		Object previous = _map.put(path, value == null ? NULL_OBJECT : value);
		return (T) (previous == NULL_OBJECT ? null : previous);
	}
}
