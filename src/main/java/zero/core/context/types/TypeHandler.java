package zero.core.context.types;

import zero.core.context.uri.ParsedURI;

/**
 * Walks a value path inside a stored value of one kind. Each method reads the next segment of the
 * value path and returns the next value to walk into, its own input when it is done, or
 * Context.NO_VALUE when the path is missing.
 */
public interface TypeHandler<T>
{
    public Object get (ParsedURI parsedUri, T value);

    /**
     * With no value path the new value itself is returned and replaces the entry. On the last
     * segment the container is changed and returned.
     */
    public Object put (ParsedURI parsedUri, Object value, T target);

    /**
     * With no value path a List gets the value appended and a Map gets a Map merged in.
     */
    public Object post (ParsedURI parsedUri, Object value, T target);

    /**
     * With no value path NO_VALUE is returned, so the entry goes. On the last segment the member
     * is removed from the container, which is returned.
     */
    public Object delete (ParsedURI parsedUri, T target);

    public Object dump (ParsedURI parsedUri, T target);
}
