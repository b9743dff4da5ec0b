package zero.core.handlers;

/**
 * Parent class of the requestEnd event handlers.
 * By extending this class your handlers will automatically execute a
 * Runnable set in zget("/event/runnable").
 */
public class RequestEndHandler extends RunnableHandler {
    public static final String HANDLER = RequestEndHandler.class.getCanonicalName() + ".class";
    
    /**
     * Matches the "on" + capitalised event name lookup for the event "requestEnd".
     */
    public void onRequestEnd() {
        run();
    }
}
