package zero.core.context.zones.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.types.commands.Command;
import zero.core.context.types.commands.DefaultZoneCommandImpl;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.ZoneRegistry;

/**
 * Zone "", which holds no values of its own: its root is a zone command, and listing it gives
 * "/name" for every zone handler that is available.
 */
@SuppressWarnings("unchecked")
public class RootZoneHandler implements ZoneHandler {

	private ZoneRegistry _registry;
	private Command _command = new DefaultZoneCommandImpl(this);

	public RootZoneHandler(ZoneRegistry registry) {
		_registry = registry;
	}

	public String getName() {
		return "";
	}

	public boolean isAvailable() {
		return true;
	}

	public void autoActivate(Operation operation) {
		// always available
	}

	public void activate() {
		// always available
	}

	public void activate(Map<String, Object> map) {
		// holds no values
	}

	public void deactivate() {
		// always available
	}

	public Map<String, Object> deactivate(DataSettlement request) {
		return null;
	}

	public <T> T get(String path) {
		return (T) ("".equals(path) ? _command : Context.NO_VALUE);
	}

	public <T, V> T put(String path, V value) {
		throw new UnsupportedOperationException("The root zone holds no values");
	}

	public List<String> list(String path) {
		List<String> list = new ArrayList<String>();
		if (!"".equals(path)) {
			return list;
		}
		for (ZoneHandler handler : _registry.getZoneHandlers()) {
			// Persistent zones keep their name with a leading slash.
			String name = handler.getName();
			if (name.startsWith("/")) {
				name = name.substring(1);
			}
			if (name.length() > 0 && handler.isAvailable()) {
				list.add("/" + name);
			}
		}
		return list;
	}

	public void delete(String path) {
		throw new UnsupportedOperationException("The root zone holds no values");
	}
}
