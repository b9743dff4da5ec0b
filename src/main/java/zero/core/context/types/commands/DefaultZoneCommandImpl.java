/*
 * A zone's root command, stored under path "" by RootZoneHandler. TypeRegistry hands it back as
 * the handler of that entry. Each update throws UpdateDeniedException naming the zone; reads
 * return what they are given.
 */
package zero.core.context.types.commands;

import zero.core.context.UpdateDeniedException;
import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.ZoneHandler;

/**
 * Sits at the root "" of a zone. Reading or dumping the root gives this command; putting,
 * posting or deleting the root is refused.
 */
public class DefaultZoneCommandImpl implements Command
{
    /**
     * Used only for the zone name in refusal messages and toString; protected so subclasses can
     * reach it.
     */
    protected ZoneHandler _zoneHandler;

    public DefaultZoneCommandImpl (ZoneHandler zoneHandler)
    {
        _zoneHandler = zoneHandler;
    }

    public Object get (ParsedURI parsedUri, Object value)
    {
        // The value path is not consumed, so a read of the root with a value path still gets the
        // stored value, this command.
        return value;
    }

    public Object put (ParsedURI parsedUri, Object value, Object target)
    {
        throw new UpdateDeniedException("The root of zone " + _zoneHandler.getName() + " cannot be replaced");
    }

    public Object post (ParsedURI parsedUri, Object value, Object target)
    {
        throw new UpdateDeniedException("The root of zone " + _zoneHandler.getName() + " cannot be appended to");
    }

    public Object delete (ParsedURI parsedUri, Object target)
    {
        throw new UpdateDeniedException("The root of zone " + _zoneHandler.getName() + " cannot be deleted");
    }

    public Object dump (ParsedURI parsedUri, Object target)
    {
        return target;
    }

    @Override
    public String toString ()
    {
        return "zone " + _zoneHandler.getName();
    }
}
