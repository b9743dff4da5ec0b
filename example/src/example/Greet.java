package example;

import java.util.HashMap;
import java.util.Map;

import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

/**
 * The host's part: loads the application, registers its handlers, fires greet with the name
 * given on the command line, and counts its runs in the persistent /user zone.
 * Usage: Greet applicationFolder [name]
 */
public class Greet
{
    public static void main (String[] args) throws Exception
    {
        ConfigLoader.initialize(args[0]);
        EventEngine.loadHandlers();

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("name", args.length > 1 ? args[1] : "world");
        Map<String, Object> result = EventEngine.fire("greet", data);

        long runs = GlobalContext.zget("/user/runs", 0L) + 1;
        GlobalContext.zput("/user/runs", runs);
        System.out.println(result.get("answer") + " (run " + runs + ")");
    }
}
