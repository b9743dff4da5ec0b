/*
 * Holds one process-wide Context in a static field and offers static methods that forward to it
 * with the same behaviour. Each call reads the field again, so results follow whichever context
 * setContext stored most recently. Before any setContext, getContext returns null and the
 * forwarding methods throw NullPointerException.
 */
package zero.core.context;

import java.util.List;
import java.util.Map;

import zero.core.context.uri.ParsedURI;

public class GlobalContext
{
    /**
     * Starts as null and is replaced wholesale by each setContext call.
     */
    static Context _context = null;
    
    public static void setContext(Context context)
    {
        _context = context;
    }
    

    public static Context getContext()
    {
        return _context;
    }
    

    public static <T> T zget (String uri)
    {
    	return getContext().zget(uri, null);    	
    }
    
    
    public static <T> T zget (String uri, T defaultValue)
    {
        return getContext().zget (uri, defaultValue);
    }
    
    
    public static <T> T zget (ParsedURI parsedUri, T defaultValue)
    {
        return getContext().zget (parsedUri, defaultValue);
    }
    
    
    public static boolean zcontains (String uri)
    {
        return getContext().zcontains(uri);
    }
    
    
    public static boolean zcontains (ParsedURI parsedUri)
    {
        return getContext().zcontains(parsedUri);
    }
    

    /**
     * Keeps the prefix on each returned key by passing includePrefix as true.
     */
    public static List<String> zlist (String uriPrefix)
    {
        return zlist (uriPrefix, true);
    }
    
    
    public static List<String> zlist (String uriPrefix, boolean includePrefix)
    {
        return getContext().zlist(uriPrefix, includePrefix);
    }
    
    
    /**
     * Passes includePrefix as true, so the returned keys are full URIs that can go straight back
     * to zget or zdelete.
     */
    public static List<String> zlistAll (String uriPrefix)
    {
        return zlistAll(uriPrefix, true);
    }


    public static List<String> zlistAll (String uriPrefix, boolean includePrefix)
    {
        return getContext().zlistAll(uriPrefix, includePrefix);
    }

    
    public static <V> boolean zpost(String uri, V value)
    {
        return getContext().zpost(uri, value);
    }
    
    
    public static <V> boolean zput(String uri, V value)
    {
        return getContext().zput(uri, value);
    }
    
    
    public static Map<String, Object> zputs (String uriPrefix, Map<String, Object> payload)
    {
        return getContext().zputs(uriPrefix, payload);
    }
    

    public static boolean zdelete(String uri)
    {
        return getContext().zdelete(uri);
    }
    
    
    public static boolean zdelete (String uri, boolean deleteChildren)
    {
        return getContext().zdelete(uri, deleteChildren);
    }
    
    
    public static String zdump (String uri)
    {
        return getContext().zdump(uri);
    }    
}
