package zero.core.context.types.commands;

import zero.core.context.types.TypeHandler;

/**
 * A value kept in a zone that handles its own URIs: the type registry hands it back as its own
 * type handler.
 */
public interface Command extends TypeHandler<Object>
{
}
