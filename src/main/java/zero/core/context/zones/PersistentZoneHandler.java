package zero.core.context.zones;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.types.commands.Command;
import zero.core.context.zones.support.Util;
import zero.core.logging.LogHelper;

/**
 * The PersistentZoneHandler provides a ZoneHandler system that persists objects
 * provided to the zone in a GCPersistence mechanism with a GCSerializer ensuring
 * that they are persisted in an appropriate format.
 * <br>The "/config/zoneSerializers" and "/config/zonePersisters" Config settings 
 * direct the zone to use the appropriate serializer/persister for each zone. All 
 * persistent zones MUST define their zone handler using these two settings.
 *
 */
public class PersistentZoneHandler implements ZoneHandler {
	
	private static final String CLASS_NAME = PersistentZoneHandler.class.getCanonicalName();

	private static Logger logger = Logger.getLogger(CLASS_NAME,"zero.kernel.messages");
	
	protected GCSerializer serializer;
	protected GCPersistence store;
	protected String name;
	protected File _zoneStore;
	protected Map<String, Object> _map = new ConcurrentHashMap<String, Object>();
	
	/**
	 * Calling this constructor will instantiate a new PersistentZoneHandler with
	 * no existing Map data.
	 * @param zone - String Zone Name
	 */
	public PersistentZoneHandler(String zone)
	{
		// Names are kept with a leading slash, so "user" becomes "/user".
		if (!zone.startsWith("/"))
		{
			zone = "/"+zone;
		}
		this.name = zone;
		init();
		setCommand(new PersistentZoneCommandImpl(this));
	}
	

	/**
	 * The command sits under "" in the in-memory map and is never persisted.
	 */
	protected void setCommand(Command cmd)
	{
		_map.put("", cmd);
	}
	
	protected void init()
	{
		// The serializer must exist before the store, because its type becomes the file suffix, as
		// "json" gives ".json".
		if (serializer == null)
		{
			serializer = GCPersistenceFactory.getSerializer(name);
		}
		
		if (store == null)
		{
			store = GCPersistenceFactory.getStore(getZoneStore(), name,"."+serializer.getType(), true);
		}
	}
	

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#activate()
	 */
	public void activate ()
	{
		activate(null);
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#activate(java.util.Map)
	 */
	public synchronized void activate(Map<String, Object> newMap) 
	{
		// Merged entries shadow stored values in get() and delete().
		if (newMap != null)
		{
			_map.putAll(newMap);
		}
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#autoActivate(zero.core.context.zones.ZoneHandler.Operation)
	 */
	public synchronized void autoActivate (Operation operation)
	{ 
		activate();
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#deactivate()
	 */
	public synchronized void deactivate()
	{
		//Default implementation nothing to do.
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#deactivate(zero.core.context.zones.ZoneHandler.DataSettlement)
	 */
	public Map<String, Object> deactivate (DataSettlement request)
	{
		deactivate();
		return null;
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#delete(java.lang.String)
	 */
	public void delete(String path)
	{
		// An in-memory entry is removed instead of the stored value, and the stored one stays.
		if (_map.containsKey(path))
		{
			_map.remove(path);
		}
		else
		{
			store.delete(path);
		}
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#get(java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	public <T> T get(String path)
	{
		Object ret = _map.get(path);
		// Commands and activated entries come from memory. Everything else is read from the store,
		// and NO_VALUE means nothing is stored.
		if (ret == null)
		{
			byte[] ba = store.load(path);
			if (ba != null)
			{
				ret = serializer.deserialize(ba);
			}
			else
			{
				ret = Context.NO_VALUE;
			}
		}
		return (T)ret;
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#getName()
	 */
	public String getName()
	{
		return name;
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#isAvailable()
	 */
	public boolean isAvailable()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#list(java.lang.String)
	 */
	public List<String> list(String path)
	{
		return store.list(path);
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#put(java.lang.String, java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
	public <T,V> T put(String path, V value)
	{
		T ret = null;
		// Commands stay in memory; every other value is serialized and written through.
		if (value instanceof Command)
		{
			ret = (T)_map.put(path, value);
		}
		else
		{
			byte[] ba = null;
			try
			{
				ba = store.store(path, serializer.serialize(value));
			}
			catch (RuntimeException re)
			{
				LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"put","UNABLE_TO_STORE_ZONE",getName()+"/"+path,re);
				throw re;
			}
			// Returns the previous value deserialized, or NO_VALUE if there was none.
			if (ba != null)
			{
				ret = (T)serializer.deserialize(ba);
			}
			else
			{
				ret = (T)Context.NO_VALUE;
			}
		}
		return ret;
	}

	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#requestEnd()
	 */
	public void requestEnd()
	{
		store.clearThreadData();
	}


	
	/**
	 * Retrieves a File object that represents the given Zone Store for this context.
	 * @return File
	 */
	protected synchronized File getZoneStore()
	{
		// The directory is looked up again and recreated if it was removed from disk.
		if (_zoneStore == null||!_zoneStore.exists())
		{
			_zoneStore = Util.getZoneDir(getName(), this.getClass().getCanonicalName());
			_zoneStore.mkdirs();
		}
		return _zoneStore;
	}


	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#lock(java.lang.String)
	 */
	public boolean lock(String key)
	{
		// -1 means no duration; GCFileStore ignores duration anyway.
		return store.lock(key,-1L);
	}


	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#unlock(java.lang.String)
	 */
	public boolean unlock(String key)
	{
		return store.unlock(key);
	}


	/* (non-Javadoc)
	 * @see zero.core.context.zones.ZoneHandler#invalidate()
	 */
	public void invalidate()
	{
		// "/" clears the whole store; the version and lock files remain.
		store.clear("/");
	}
	
}
