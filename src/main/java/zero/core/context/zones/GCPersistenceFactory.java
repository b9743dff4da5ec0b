/*
 * Builds the persister and serializer for a zone by looking up its class name in config maps keyed
 * by zone name and instantiating the class reflectively. Every failure, including a missing entry,
 * reaches the caller as a RuntimeException.
 */
package zero.core.context.zones;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Map;

import zero.core.context.GlobalContext;

public class GCPersistenceFactory {
	
	public static final String SERIALIZERS = "/config/zoneSerializers";
	public static final String PERSISTERS = "/config/zonePersisters";
	
	public static GCPersistence getStore(File zoneStore,String zonename,String fileSuffix,boolean allowBlindWrites)
	{
		GCPersistence store = null;
		try
		{
			Class<?> cl = getClass(PERSISTERS,zonename);
			// The persister class needs a public constructor taking (File, String, String);
			// allowBlindWrites is not passed to it.
			Constructor<?> ct = cl.getConstructor(new Class<?>[]{File.class,String.class,String.class});
			store = (GCPersistence)ct.newInstance(zoneStore,zonename,fileSuffix);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		
		return store;

	}

	public static GCSerializer getSerializer(String zonename)
	{
		GCSerializer serializer = null;
		try
		{
			Class<?> cl = getClass(SERIALIZERS,zonename);
			// The serializer class needs a public no-argument constructor.
			serializer = (GCSerializer)cl.newInstance();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return serializer;
	}

	@SuppressWarnings("unchecked")
	protected static Class<?> getClass(String key,String zonename)
	throws ClassNotFoundException 
	{
		Map<String,String> zonemap = GlobalContext.zget(key);
		String name = zonename;
		// Zone "/user" is looked up as "user" in the config map.
		if (name.startsWith("/"))
		{
			name = name.substring(1);
		}
		String className = zonemap.get(name);
		
		if (className == null)
		{
			throw new RuntimeException("Zone "+zonename+" Does not define "+key+"#"+name);
		}
		
		return Class.forName(className);
	}

}
