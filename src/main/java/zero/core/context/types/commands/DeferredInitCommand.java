package zero.core.context.types.commands;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.UpdateDeniedException;
import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.ZoneHandler;
import zero.core.events.EventEngine;

/**
 * Placed by EventEngine.register at the URI that a gcMiss handler's condition names. The first
 * read fires gcMiss with {"uri": "/zone/path"}. The command first steps out of its zone, so that
 * the real value the handler puts there takes its place, also in a zone that keeps commands apart
 * from its stored values, and the read goes on with that value. If the handler leaves no value,
 * the command is put back and the read gets its default. Where the zone already stores a value
 * behind the command, as a persistent zone does on a new start, that value is read and gcMiss
 * doesn't fire.
 */
public class DeferredInitCommand implements Command
{
    public Object get (ParsedURI parsedUri, Object value)
    {
        ZoneHandler zoneHandler = GlobalContext.getContext().getZoneHandler(parsedUri.getZone());
        zoneHandler.delete(parsedUri.getPath());
        Object made = zoneHandler.get(parsedUri.getPath());
        if (made != Context.NO_VALUE)
            return made;

        String uri = "/" + parsedUri.getZone();
        if (parsedUri.getPath().length() > 0)
            uri = uri + "/" + parsedUri.getPath();

        Map<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("uri", uri);
        try
        {
            EventEngine.fire("gcMiss", eventData);
        }
        catch (Exception x)
        {
            throw new RuntimeException("gcMiss failed for " + uri, x);
        }
        finally
        {
            made = zoneHandler.get(parsedUri.getPath());
            if (made == Context.NO_VALUE)
                zoneHandler.put(parsedUri.getPath(), this);
        }
        return made;
    }

    /**
     * A put of the whole entry replaces the command.
     */
    public Object put (ParsedURI parsedUri, Object value, Object target)
    {
        if (parsedUri.hasRemainingValuePath())
            throw new UpdateDeniedException("No value has been made yet at " + parsedUri.getUri());
        return value;
    }

    public Object post (ParsedURI parsedUri, Object value, Object target)
    {
        throw new UpdateDeniedException("No value has been made yet at " + parsedUri.getUri());
    }

    public Object delete (ParsedURI parsedUri, Object target)
    {
        if (parsedUri.hasRemainingValuePath())
            throw new UpdateDeniedException("No value has been made yet at " + parsedUri.getUri());
        return Context.NO_VALUE;
    }

    public Object dump (ParsedURI parsedUri, Object target)
    {
        return target;
    }
}
