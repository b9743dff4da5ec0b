/*
 * Wraps the base invoke so that any Exception from finding an interpreter or running a handler is
 * logged and swallowed, letting dispatch carry on; Errors still propagate.
 */
package zero.core.events.dispatcher;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.kernel.context.GlobalContextURIs.Event;

/**
 * This dispatcher ignores exceptions thrown when executing a handler.
 * Failures are logged at INFO level and the handler is treated as dispatched.
 */
public class IgnoreExceptionsDispatcher extends EventDispatcher {
    private static final String CLASS_NAME = IgnoreExceptionsDispatcher.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger( CLASS_NAME, "zero.kernel.messages");
    public static final IgnoreExceptionsDispatcher INSTANCE = new IgnoreExceptionsDispatcher();
    
    @Override
    public boolean invoke( HandlerInfo handlerInfo) {
        try {
            return super.invoke( handlerInfo);
        } catch ( Exception e) {
            // The guard skips reading the event name and building the argument array when INFO is
            // off.
            if ( logger.isLoggable( Level.INFO)) {
                String eventName = GlobalContext.zget( Event.name, "unknown");
                LogHelper.log( logger, Level.INFO, CLASS_NAME, "invoke", "INVOKE_FAILURE", new Object[] { eventName, handlerInfo}, e);
            }
            // This is the same result as a successful call, so callers cannot tell a failure
            // apart.
            return true;
        }
    }

}
