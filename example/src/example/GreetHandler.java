package example;

import zero.core.context.GlobalContext;

/**
 * Answers the greet event with a greeting for /event/name.
 */
public class GreetHandler
{
    public void onGreet ()
    {
        GlobalContext.zput("/event/answer", "Hello, " + GlobalContext.zget("/event/name") + "!");
    }
}
