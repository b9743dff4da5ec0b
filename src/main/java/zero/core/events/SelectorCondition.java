/*
 * Each match reads the context afresh, so one condition can match one event and not the next; the
 * data map is left untouched. equals covers uri and value, so HandlerInfo records whose conditions
 * share both compare equal.
 */
package zero.core.events;

import java.util.Map;
import java.util.Objects;

import zero.core.context.GlobalContext;

/**
 * {@code <uri> == <value>}: matches when the context value at the URI, as a string, equals the
 * value.
 */
public class SelectorCondition implements Condition
{
    private String uri;
    private String value;

    public SelectorCondition(String uri, String value)
    {
        this.uri = uri;
        this.value = value;
    }

    public String getUri()
    {
        return uri;
    }

    public String getValue()
    {
        return value;
    }

    public boolean match(Map<String, Object> data)
    {
        // A default of null makes a missing URI and a stored null both fail. A stored Long 5
        // matches value "5" but not "5.0".
        Object current = GlobalContext.zget(uri, null);
        return current != null && value.equals(current.toString());
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof SelectorCondition))
            return false;
        SelectorCondition other = (SelectorCondition) o;
        return uri.equals(other.uri) && value.equals(other.value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(uri, value);
    }

    @Override
    public String toString()
    {
        return uri + " == " + value;
    }
}
