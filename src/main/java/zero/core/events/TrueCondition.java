package zero.core.events;

import java.util.Map;

/**
 * The condition of a handler registered without one: it always matches.
 */
public class TrueCondition implements Condition
{
    public static final TrueCondition INSTANCE = new TrueCondition();

    private TrueCondition()
    {
    }

    public boolean match(Map<String, Object> data)
    {
        return true;
    }

    @Override
    public String toString()
    {
        return "true";
    }
}
