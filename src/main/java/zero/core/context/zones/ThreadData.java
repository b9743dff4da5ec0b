/*
 * Keeps a small key/value map per request or per thread. While the request zone is available, the
 * map lives there under ".zero/threadData/" plus the given path. Otherwise each thread uses its
 * own ThreadLocal map.
 */
package zero.core.context.zones;

import java.util.HashMap;

import zero.core.context.Context;
import zero.core.context.GlobalContext;

public class ThreadData<T> 
{
	
	public static final String base = ".zero/threadData";
	
	private  String myBase; 
	ZoneHandler req = null;
	protected ThreadLocal<HashMap<String, T>> localData = new ThreadLocal<HashMap<String,T>>()
	{
		@Override
		protected HashMap<String,T> initialValue()
		{
			return new HashMap<String, T>(2);
		}
	};
	
	public ThreadData(String path)
	{
		myBase = base + "/" + path;
		// The request zone is looked up once here; when it is null, only the thread-local map is
		// ever used.
		req =  GlobalContext.getContext().getZoneRegistry().getZoneHandler("request");
	}
	
	
	@SuppressWarnings("unchecked")
	public HashMap<String,T> getMap()
	{
		HashMap<String,T> tMap = null;
		if (req != null && req.isAvailable())
		{
			Object o = req.get(myBase);
			// On first use in a request, a new map is created and put into the request zone.
			if (o == Context.NO_VALUE)
			{
				tMap = new HashMap<String, T>(2);
				req.put(myBase,tMap);
			}
			else
			{
				tMap = (HashMap<String,T>)o;
			}
		}
		else
		{
			tMap = localData.get();
		}
		return tMap;
	}
	
	public T get(String key)
	{
		return getMap().get(key);
	}
	
	public T remove(String key)
	{
		return getMap().remove(key);
	}
	
	public void put(String key,T value)
	{
		getMap().put(key,value);
	}
	
	public void clear()
	{
		// Removes only the thread-local map; a map held in the request zone is left as it is.
		localData.remove();
	}
}
