package zero.core.handlers;

import zero.core.context.GlobalContext;

/**
 * Abstract class to automatically execute a Runnable
 * object set in zget("/event/runnable").
 */
public abstract class RunnableHandler {
    public static final String RUNNABLE = "runnable";
    
    
    /**
     * Executes a Runnable set in zget("/event/runnable");
     */
    protected void run() {
        // An absent or null runnable makes this a no-op. A non-Runnable value throws
        // ClassCastException.
        Runnable r = GlobalContext.zget( "/event/runnable", null);
        if ( r != null) {
            r.run();
        }
    }

}
