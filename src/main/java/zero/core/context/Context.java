/*
 * Stores and reads values addressed by URI strings, which URIParser splits into a zone, a path and
 * an optional value path. Each operation finds the zone's ZoneHandler (auto-activating one that is
 * unavailable), fetches the whole entry stored at the path, and then lets TypeHandlers from the
 * TypeRegistry walk the value path inside that entry. The walk repeats with the handler for each
 * returned object until a handler returns its own input (done) or NO_VALUE (not found). zpost,
 * zput and zdelete put the same top-level object back into the zone after the walk. NO_VALUE is
 * the absence marker shared by zones and type handlers.
 */
package zero.core.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.types.TypeHandler;
import zero.core.context.types.TypeRegistry;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.ZoneRegistry;
import zero.core.logging.LogHelper;

public class Context
{
    private static final String CLASS_NAME = Context.class.getName();
    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");
    
    /**
     * Holds one ZoneHandler per zone name. Every operation in this class starts by looking up its
     * zone here.
     */
    private ZoneRegistry _zoneRegistry;
    /**
     * Chooses the TypeHandler for each object met while walking a value path.
     */
    private TypeRegistry _typeRegistry;
    
    
    public Context ()
    {
        _zoneRegistry = new ZoneRegistry();
        _typeRegistry = new TypeRegistry();
    }


    public ZoneRegistry getZoneRegistry ()
    {
        return _zoneRegistry;
    }

    
    public TypeRegistry getTypeRegistry ()
    {
        return _typeRegistry;
    }
    
    
    /**
     * Returns null for an unknown zone: reads then yield the default, zpost and zput throw, and
     * zdelete returns false. An unavailable handler is always activated with Operation.PUT,
     * whatever the caller is about to do.
     */
    public ZoneHandler getZoneHandler (String name)
    {
        ZoneHandler handler = getZoneRegistry().getZoneHandler(name);
        
        if ((handler != null) && !handler.isAvailable())
            handler.autoActivate(ZoneHandler.Operation.PUT);
        
        return handler;
    }
    
    /**
     * Compared only by identity with ==; toString exists so it reads clearly in logs.
     */
    public static final Object NO_VALUE = new Object()
    {
        @Override
        public String toString() { return "Context NO_VALUE object"; }
    };

        
    // zget()
    
    public <T> T zget (String uri)
    {
    	// Gives null when nothing is found.
    	return zget(uri, null);
    }
    
    /**
     * Each pass asks the handler for the current object's type to step along the value path. The
     * check uses identity, so an equal but distinct object keeps the loop going.
     */
    private StoredValueProcessor getSVP = new StoredValueProcessor()
    {
        @SuppressWarnings("unchecked")
        public <X> X process (
            ParsedURI parsedUri,
            X         storedValue)
        {
            do 
            {
                X currentValue = storedValue;
                TypeHandler<X> typeHandler = (TypeHandler<X>)_typeRegistry.getTypeHandler(storedValue);
                storedValue   = (X)typeHandler.get(parsedUri, storedValue);
                
                if (storedValue == currentValue)
                    break;
            }
            while(storedValue != NO_VALUE);

            return storedValue;
        }
    };

    
    public <T> T zget (String uri, T defaultValue)
    {
        ParsedURI parsedUri = URIParser.parse (uri);
        return retrieve (parsedUri, defaultValue, getSVP);  
    }
    
    
    /**
     * The String overload needs no copy, since it parses a new ParsedURI on every call.
     */
    public <T> T zget (ParsedURI parsedUri, T defaultValue)
    {
        // Create copy so type handlers cannot alter parsedUri
        ParsedURI newUri = new ParsedURI(parsedUri);        
        return retrieve (newUri, defaultValue, getSVP);
    }
   
    
    /**
     * Returns the default in four cases: no zone handler, nothing stored at the path, a value path
     * that is not found, or an IllegalArgumentException from a handler. Any other exception
     * reaches the caller.
     */
    private <T> T retrieve (
        ParsedURI           parsedUri, 
        T                   defaultValue,
        StoredValueProcessor     valueProcessor)
    {
        ZoneHandler zoneHandler = getZoneHandler (parsedUri.getZone());

        if (zoneHandler == null)
        {
            if(_logger.isLoggable (Level.FINE))
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zget", "Zone handler not found: {0}", new Object[]{parsedUri.getZone()});

            return defaultValue;
        }

        // The zone keys entries by path alone, and the value path is resolved afterwards by the
        // processor.
        T storedValue = zoneHandler.get (parsedUri.getPath());

        if(storedValue == NO_VALUE)
            return defaultValue;
        
        try
        {
            storedValue   = valueProcessor.process (parsedUri, storedValue);

            if (storedValue != NO_VALUE)
                return storedValue;

            if(_logger.isLoggable (Level.FINE))
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zget", "Value path not found: {0}", new Object[]{parsedUri.getUri()});

            return defaultValue;
        }
        catch (IllegalArgumentException x)
        {
            if(_logger.isLoggable (Level.FINE))
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zget", "Value path not found: {0}", new Object[]{x});

            return defaultValue;
        }
    }
    
    
    // zcontains()
    
    public boolean zcontains (String uri)
    {
    	// Using NO_VALUE as the default lets any value that is found, whatever it is, be told
    	// apart from absence.
    	return zget(uri, NO_VALUE) != NO_VALUE;
    }
    
    
    public boolean zcontains (ParsedURI parsedUri)
    {
        return zget(parsedUri, NO_VALUE) != NO_VALUE;
    }
    

    /**
     * Cuts each key to its first segment below the prefix and drops duplicates. For example,
     * "a/b", "a/c", "d" with includePrefix false give "a", "d". It walks backwards so removals
     * don't shift unvisited entries. Where a later entry already holds the same head, that later
     * entry is dropped, because the sort need not put equal heads next to each other ("x-z" sorts
     * between "x" and "x/y"); the heads keep the sorted order.
     */
    public List<String> zlist (String uriPrefix, boolean includePrefix)
    {
        List<String> list = zlistAll(uriPrefix, includePrefix);
        
        for(int i=list.size()-1; i>=0; i--)
        {
            int     offset;
            
            // The offset skips the prefix and its slash so that the slash found next ends the
            // first segment. For example, prefix "/app" gives 5, so "/app/x/y" is cut to "/app/x".
            // Root "/" already ends in a slash, and keys without a prefix start at 0.
            if(!includePrefix)
                offset = 0;
            else if("/".equals(uriPrefix))
                offset = uriPrefix.length();
            else
                offset = uriPrefix.length()+1;
            int slashOffset = list.get(i).indexOf('/', offset);
            String s = list.get(i);
            
            if(slashOffset != -1)
                s = list.get(i).substring(0, slashOffset);
            
            // indexOf on the sublist counts from i+1, hence the removal at i+1+later. At most one
            // match can exist, because entries after i were already cut and deduplicated on
            // earlier turns.
            int later = list.subList(i+1, list.size()).indexOf(s);
            if(later != -1)
                list.remove(i+1+later);
            // Setting after the removal is sound because the removal only touched indices above i.
            if(slashOffset != -1)
                list.set (i, s);
        }
        
        return list;
    }
    
    
    public List<String> zlistAll (String uriPrefix, boolean includePrefix)
    {
        ParsedURI parsedUri = URIParser.parse (uriPrefix);
        ZoneHandler zoneHandler = getZoneHandler (parsedUri.getZone());
        List<String> list = null;
        
        // A URI with a value path is rejected, because listing works on whole entries.
        if (parsedUri.getValuePath() != null)
            throw new IllegalArgumentException("value path is illegal for zlist:  " + uriPrefix);
        // An unknown zone, or one still unavailable after auto-activation, lists as empty rather
        // than failing.
        if (zoneHandler == null)
            list = Collections.<String>emptyList();
        else if (zoneHandler.isAvailable())
            list = zoneHandler.list (parsedUri.getPath());
        else
        {
            if(_logger.isLoggable (Level.FINE))
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zlist", "Zone handler not activated: {0}", new Object[]{parsedUri.getZone()});
          
            list = Collections.<String>emptyList();
        }

        // Sorting here is what lets zlist and zdump rely on an ordered key list.
        Collections.sort(list);

        if(includePrefix)
            return list;
        
        // Cuts the prefix and its separating slash. For example, prefix "/app" with key "/app/x/y"
        // gives "x/y", and a key equal to the prefix becomes "".
        int offset = uriPrefix.length();
        
        if(!"/".equals(uriPrefix))
            offset++;
        
        for(int i=0; i<list.size(); i++)
        {
            String key = list.get(i);
            
            if(key.equals(uriPrefix))
                list.set(i, "");
            else
                list.set(i, list.get(i).substring (offset));
        }
        
        return list;
    }
    
    
    // zpost()
    
    @SuppressWarnings("unchecked")
    public <V> boolean zpost(String uri, V value)
    {
        if (_logger.isLoggable (Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "zpost", "zpost uri = " + uri);

        ParsedURI parsedUri = URIParser.parse (uri);
        ZoneHandler zoneHandler = getZoneHandler (parsedUri.getZone());
        
        if (zoneHandler == null)
                throw new IllegalArgumentException ("Zone handler not found:  " + parsedUri.getZone());
        
        Object storedValue = zoneHandler.get (parsedUri.getPath());
        
        if (storedValue == NO_VALUE)  //No parent node exists, so create one.
        {
            // We only create the top node, not parent nodes.
            if (!parsedUri.hasRemainingValuePath())
            {
                zoneHandler.put(parsedUri.getPath(), value);
                return true;
            }
            else
                throw new IllegalArgumentException ("Cannot create new entry with value path (GC does not create intermediate nodes). " + parsedUri);
        }
        Object subValue = storedValue;
        try {
            Object currentValue;
            // The walk ends when a handler returns its input or NO_VALUE, the same stopping rule
            // as in zget.
            do
            {
                currentValue = subValue;
                TypeHandler<Object>   typeHandler  = (TypeHandler<Object>)_typeRegistry.getTypeHandler(currentValue);
                subValue = typeHandler.post(parsedUri, value, currentValue);
            }
            while(subValue != currentValue && subValue != NO_VALUE);
            
            // Not found
            if (subValue == NO_VALUE)    
            {
                if (_logger.isLoggable (Level.FINE))
                    LogHelper.log (_logger, Level.FINE, CLASS_NAME, "zpost", "Value path not found.");
                return false;
            }

            // The original top-level object is stored back, so any change made by the handlers
            // must have been made inside it.
            zoneHandler.put(parsedUri.getPath(), storedValue);
            return true;        
        }
        catch (UpdateDeniedException x)
        {
            if (_logger.isLoggable (Level.FINE))
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zpost", "Update denied.", x);
            return false;
        }
    }

    
    // zput()
    
    @SuppressWarnings("unchecked")
    public <V> boolean zput(String uri, V value)
    {
        if (_logger.isLoggable (Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "zput", "zput uri = " + uri);

        ParsedURI parsedUri = URIParser.parse (uri);
        ZoneHandler zoneHandler = getZoneHandler (parsedUri.getZone());

        if (zoneHandler == null)
                throw new IllegalArgumentException ("Zone handler not found:  " + parsedUri.getZone());

        Object storedValue = zoneHandler.get (parsedUri.getPath());

        if (storedValue == NO_VALUE)  //No parent node exists, so create one.
        {
            // We only create the top node, not parent nodes.
            if (!parsedUri.hasRemainingValuePath())
            {
                zoneHandler.put(parsedUri.getPath(), value);
                return true;
            }
            
            throw new IllegalArgumentException ("Cannot create new entry with value path (GC does not create intermediate nodes)." + parsedUri);
        }

        try
        {
            TypeHandler<Object>   typeHandler  = (TypeHandler<Object>)_typeRegistry.getTypeHandler(storedValue);
            // If no value path remains and the handler returns the value itself, that value
            // replaces the whole entry at the path. Otherwise the value path is walked as in zget;
            // a value met along it may be the very same object (a cached Long, an interned string).
            V             retval = (V)typeHandler.put(parsedUri, value, storedValue);
            
            if(retval == value && !parsedUri.hasRemainingValuePath())
            {
                zoneHandler.put(parsedUri.getPath(), value);
                return true;
            }
            
            Object currentValue = storedValue;
            
            // Continues from the first handler's result with the handler for each new object,
            // stopping under the same rules as zget.
            while(retval != currentValue && retval != Context.NO_VALUE)
            {
                currentValue = retval;
                typeHandler = (TypeHandler<Object>)_typeRegistry.getTypeHandler(retval);
                retval = (V)typeHandler.put(parsedUri, value, retval);
            }
            
            if(retval == Context.NO_VALUE)
            {
                // Not found
                if(_logger.isLoggable(Level.FINE))
                    LogHelper.log(_logger, Level.FINE, CLASS_NAME, "zpost", "Value path not found.");
                
                return false;
            }
            
            zoneHandler.put(parsedUri.getPath(), storedValue);
            return true;
        }
        catch(UpdateDeniedException x)
        {
            if(_logger.isLoggable(Level.FINE))
                LogHelper.log (_logger, Level.FINE, CLASS_NAME, "zput", "Update denied.", x);
            return false;
        }
    }

    
    /**
     * Each key is joined under the prefix, for example "/config" with "a" gives "/config/a". The
     * result maps each key to zput's boolean outcome, boxed as a Boolean.
     */
    public Map<String, Object> zputs (String uriPrefix, Map<String, Object> payload)
    {
        Map<String, Object> map = new HashMap<String, Object>();
        
        for(Map.Entry<String, Object> entry : payload.entrySet())
        {
            Object updated = zput (uriPrefix + "/" + entry.getKey(), entry.getValue());
            map.put (entry.getKey(), updated);
        }
        
        return map;
    }
    

    // zdelete()
    
    @SuppressWarnings("unchecked")
    public boolean zdelete(String uri)
    {
        if (_logger.isLoggable (Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "zdelete", "uri = " + uri);

        ParsedURI parsedUri = URIParser.parse (uri);
        ZoneHandler zoneHandler = getZoneHandler (parsedUri.getZone());
        
        if (zoneHandler == null)
            return false;
        
        Object storedValue = zoneHandler.get (parsedUri.getPath());
        
        if(storedValue == NO_VALUE)  // Nothing stored there already
            return false;
        
        try
        {
            Object         currentValue;
            TypeHandler<Object>    typeHandler;
            Object         retval = storedValue;
            int            iteration = 0;
            
            do
            {
                currentValue = retval;
                typeHandler = (TypeHandler<Object>)_typeRegistry.getTypeHandler(currentValue);
                retval = typeHandler.delete(parsedUri, currentValue);
                iteration++;
            }
            while((retval != currentValue) && (retval != NO_VALUE));
            
            // The whole entry is removed from the zone only when the very first handler call
            // returns NO_VALUE. Any other ending, including NO_VALUE after deeper steps, puts the
            // top-level entry back.
            if (retval == NO_VALUE && iteration == 1)
            {
                zoneHandler.delete(parsedUri.getPath());
            }
            else
            {
                zoneHandler.put(parsedUri.getPath(), storedValue);
            }
            return true;
        }
        catch(UpdateDeniedException x)
        {
            if (_logger.isLoggable (Level.FINE))
                LogHelper.log(_logger,  Level.FINE, CLASS_NAME, "zdelete", "Update denied.", x);
            return false;
        }
    }
    
    
    /**
     * Deletes an entry and optionally all of its children. 
     */
    public boolean zdelete (String  uri, boolean deleteChildren)
    {
        boolean retval = zdelete(uri);
        
        if(deleteChildren)
        {
            List<String> children = zlistAll(uri, true);
            
            for(String child : children)
                retval &= zdelete(child);
        }
        
        return retval;
    }    

    // zdump()
    
    private StoredValueProcessor dumpSVP = new StoredValueProcessor()
    {
        @SuppressWarnings("unchecked")
        public <X> X process (
            ParsedURI parsedUri,
            X         storedValue)
        {
            do
            {
                X currentValue = storedValue;
                TypeHandler<X> typeHandler = (TypeHandler<X>)_typeRegistry.getTypeHandler(storedValue);
                storedValue = (X)typeHandler.dump(parsedUri, storedValue);

                if (storedValue == currentValue)
                    break;
            }
            while(storedValue != NO_VALUE);

            return storedValue;
        }
    };
    
    
    /**
     * Writes one "key : value" line per key in sorted order. A value that cannot be found is
     * appended as "null", since the default passed is null.
     */
    public String zdump (String uri)
    {
        StringBuilder builder = new StringBuilder();
        List<String> keys = zlistAll(uri, true);
        
        for (String key : keys)
        {
            builder.append(key);
            builder.append(" : ");
            ParsedURI parsedUri = URIParser.parse(key);
            // The cast fixes T to Object, so StringBuilder.append(Object) is the overload chosen.
            builder.append((Object) retrieve (parsedUri, null, dumpSVP)); 
            builder.append("\n");
        }
        
        return builder.toString();
    }    
    
    
    
    /**
     * The base version returns the entry from the zone unchanged. retrieve calls it after the zone
     * lookup, and the two anonymous subclasses choose between get and dump walks.
     */
    class StoredValueProcessor
    {
        // default implementation just returns whatever's in storedValue
    	@SuppressWarnings("unchecked")
        public <X> X process (
        	    ParsedURI   parsedUri, 
        	    X           storedValue)    	{ return storedValue; }
    }
    
    
    /**
     * The constructor does not call this, so the type registry receives this context only when a
     * caller invokes it.
     */
    public void initialize()
    {
        getTypeRegistry().initialize(this);
    }
    
}
