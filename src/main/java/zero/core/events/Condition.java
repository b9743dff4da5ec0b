package zero.core.events;

import java.util.Map;

public interface Condition
{
    /**
     * @param data filled with what the condition found, for the handler's event data
     * @return true when the handler applies to the current event
     */
    public boolean match(Map<String, Object> data);
}
