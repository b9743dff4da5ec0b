package zero.core.events;

import java.util.Map;

/**
 * A handler whose condition matched, with the data the condition collected.
 */
public class HandlerData
{
    public HandlerInfo handlerInfo;
    public Map<String, Object> conditionData;

    public HandlerData(HandlerInfo handlerInfo, Map<String, Object> conditionData)
    {
        this.handlerInfo = handlerInfo;
        this.conditionData = conditionData;
    }
}
