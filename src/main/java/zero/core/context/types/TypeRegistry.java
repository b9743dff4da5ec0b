package zero.core.context.types;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.UpdateDeniedException;
import zero.core.context.types.commands.Command;
import zero.core.context.uri.ParsedURI;

/**
 * Picks the type handler for a stored value: a Command handles itself, a Map and a List have
 * handlers that walk into them, and anything else, null included, is a leaf that no value path
 * goes into.
 */
public class TypeRegistry
{
    private final TypeHandler<Map<Object, Object>> _mapHandler = new MapTypeHandler();
    private final TypeHandler<List<Object>> _listHandler = new ListTypeHandler();
    private final TypeHandler<Object> _leafHandler = new LeafTypeHandler();


    public void initialize (Context context)
    {
        // The built-in handlers need nothing from the context.
    }


    public TypeHandler<?> getTypeHandler (Object value)
    {
        if (value instanceof Command)
            return (Command)value;
        if (value instanceof Map)
            return _mapHandler;
        if (value instanceof List)
            return _listHandler;
        return _leafHandler;
    }


    /**
     * Reads the next segment of the value path and moves the offset past it and its separator,
     * so hasRemainingValuePath() turns false after the last segment.
     */
    static String nextSegment (ParsedURI parsedUri)
    {
        String valuePath = parsedUri.getValuePath();
        int offset = parsedUri.getValuePathOffset();
        int end = valuePath.indexOf('/', offset);
        if (end == -1)
            end = valuePath.length();
        parsedUri.setValuePathOffset(end + 1);
        return valuePath.substring(offset, end);
    }


    /**
     * The list index a segment names, or -1 when it names none of the list's elements.
     */
    static int index (String segment, List<Object> list)
    {
        try
        {
            int i = Integer.parseInt(segment);
            return (i >= 0 && i < list.size()) ? i : -1;
        }
        catch (NumberFormatException x)
        {
            return -1;
        }
    }


    static class MapTypeHandler implements TypeHandler<Map<Object, Object>>
    {
        public Object get (ParsedURI parsedUri, Map<Object, Object> map)
        {
            if (!parsedUri.hasRemainingValuePath())
                return map;
            String key = nextSegment(parsedUri);
            return map.containsKey(key) ? map.get(key) : Context.NO_VALUE;
        }

        public Object put (ParsedURI parsedUri, Object value, Map<Object, Object> map)
        {
            if (!parsedUri.hasRemainingValuePath())
                return value;
            String key = nextSegment(parsedUri);
            if (!parsedUri.hasRemainingValuePath())
            {
                map.put(key, value);
                return map;
            }
            return map.containsKey(key) ? map.get(key) : Context.NO_VALUE;
        }

        /**
         * A member missing on the last segment is created with the value, as zpost creates a
         * missing top-level entry.
         */
        @SuppressWarnings("unchecked")
        public Object post (ParsedURI parsedUri, Object value, Map<Object, Object> map)
        {
            if (!parsedUri.hasRemainingValuePath())
            {
                if (!(value instanceof Map))
                    throw new UpdateDeniedException("Only a Map can be merged into a Map: " + parsedUri.getUri());
                map.putAll((Map<Object, Object>)value);
                return map;
            }
            String key = nextSegment(parsedUri);
            if (map.containsKey(key))
                return map.get(key);
            if (parsedUri.hasRemainingValuePath())
                return Context.NO_VALUE;
            map.put(key, value);
            return map;
        }

        /**
         * A missing member leaves the map as it is; NO_VALUE here would delete the whole entry.
         */
        public Object delete (ParsedURI parsedUri, Map<Object, Object> map)
        {
            if (!parsedUri.hasRemainingValuePath())
                return Context.NO_VALUE;
            String key = nextSegment(parsedUri);
            if (!parsedUri.hasRemainingValuePath())
            {
                map.remove(key);
                return map;
            }
            return map.containsKey(key) ? map.get(key) : map;
        }

        public Object dump (ParsedURI parsedUri, Map<Object, Object> map)
        {
            return get(parsedUri, map);
        }
    }


    static class ListTypeHandler implements TypeHandler<List<Object>>
    {
        public Object get (ParsedURI parsedUri, List<Object> list)
        {
            if (!parsedUri.hasRemainingValuePath())
                return list;
            int i = index(nextSegment(parsedUri), list);
            return i == -1 ? Context.NO_VALUE : list.get(i);
        }

        public Object put (ParsedURI parsedUri, Object value, List<Object> list)
        {
            if (!parsedUri.hasRemainingValuePath())
                return value;
            int i = index(nextSegment(parsedUri), list);
            if (i == -1)
                return Context.NO_VALUE;
            if (!parsedUri.hasRemainingValuePath())
            {
                list.set(i, value);
                return list;
            }
            return list.get(i);
        }

        /**
         * A Collection is added element by element, so several appends build one list.
         */
        @SuppressWarnings("unchecked")
        public Object post (ParsedURI parsedUri, Object value, List<Object> list)
        {
            if (!parsedUri.hasRemainingValuePath())
            {
                if (value instanceof Collection)
                    list.addAll((Collection<Object>)value);
                else
                    list.add(value);
                return list;
            }
            int i = index(nextSegment(parsedUri), list);
            return i == -1 ? Context.NO_VALUE : list.get(i);
        }

        public Object delete (ParsedURI parsedUri, List<Object> list)
        {
            if (!parsedUri.hasRemainingValuePath())
                return Context.NO_VALUE;
            int i = index(nextSegment(parsedUri), list);
            if (i == -1)
                return list;
            if (!parsedUri.hasRemainingValuePath())
            {
                list.remove(i);
                return list;
            }
            return list.get(i);
        }

        public Object dump (ParsedURI parsedUri, List<Object> list)
        {
            return get(parsedUri, list);
        }
    }


    /**
     * Strings, numbers, booleans, null and any other value that is not a container.
     */
    static class LeafTypeHandler implements TypeHandler<Object>
    {
        public Object get (ParsedURI parsedUri, Object value)
        {
            return parsedUri.hasRemainingValuePath() ? Context.NO_VALUE : value;
        }

        public Object put (ParsedURI parsedUri, Object value, Object target)
        {
            return parsedUri.hasRemainingValuePath() ? Context.NO_VALUE : value;
        }

        public Object post (ParsedURI parsedUri, Object value, Object target)
        {
            return Context.NO_VALUE;
        }

        /**
         * Nothing lies inside a leaf, so a value path into it leaves it as it is.
         */
        public Object delete (ParsedURI parsedUri, Object target)
        {
            return parsedUri.hasRemainingValuePath() ? target : Context.NO_VALUE;
        }

        public Object dump (ParsedURI parsedUri, Object target)
        {
            return get(parsedUri, target);
        }
    }
}
