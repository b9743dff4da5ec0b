/*
 * Runs event handlers and collects the handlers chosen for an event. invoke passes one HandlerInfo
 * to its interpreter, creating one from the handler name when none is attached.
 * getResolvedHandlers fires a "resolveHandlers" event through the given dispatcher. That event
 * carries a copy of the event data plus the current event name and an empty handler list, and the
 * method returns the list found in the data that fire gives back.
 */
package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;
import zero.core.interpreter.InterpreterFactory;
import zero.kernel.context.GlobalContextURIs;
import zero.kernel.context.GlobalContextURIs.Event;

public class EventDispatcher {
    /**
     * These are relative keys: getRelativeUri("/event", "/event/resolvedHandlers") gives
     * "resolvedHandlers", and they key the resolve event's data map.
     */
    private static final String RESOLVED_HANDLERS = GlobalContextURIs.getRelativeUri( Event._self, Event.resolvedHandlers);
    private static final String RESOLVING_EVENT = GlobalContextURIs.getRelativeUri( Event._self, Event.resolvingEvent);
    public static final EventDispatcher INSTANCE = new EventDispatcher();
    
    /**
     * Generic method that calls a handler corresponding to the current event.
     * @param handlerInfo The handler to be invoked
     */
    public boolean invoke( HandlerInfo handlerInfo) throws java.io.FileNotFoundException, NoSuchMethodException {
        // check to see what kind of interpreter this is
        Interpreter interp = handlerInfo.interpreter;
        if ( interp == null) {
            interp = InterpreterFactory.create( handlerInfo.handler);
            if ( interp == null) {
                // This is unchecked, so it bypasses the declared checked exceptions; the message
                // names the current event read from the global context.
                throw new RuntimeException( "No interpreter found for " + handlerInfo.handler + " while processing event " + GlobalContext.zget( Event.name));
            }
        }
            
        // call the method corresponding to this event
        interp.invoke( handlerInfo);
        return true;
    }
    
    public List<HandlerData> resolveHandlers( List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData) throws java.io.FileNotFoundException, NoSuchMethodException {
        return configuredHandlers;
    }
    
    protected static List<HandlerData> getResolvedHandlers( Map<String, ? extends Object> eventData) throws java.io.FileNotFoundException, NoSuchMethodException {
        return getResolvedHandlers( eventData, EventDispatcher.INSTANCE);
    }
    
    protected static List<HandlerData> getResolvedHandlers( Map<String, ? extends Object> eventData, EventDispatcher dispatcher) throws java.io.FileNotFoundException, NoSuchMethodException {
        Map<String, Object> resolveData;
        if ( eventData != null) {
            // The data is copied so the two entries added below never reach the caller's map;
            // without event data, a map sized for just those two entries is used.
            resolveData = new HashMap<String, Object>( eventData);
        } else {
            resolveData = new HashMap<String, Object>( 2);
        }
        
        resolveData.put( RESOLVING_EVENT, GlobalContext.zget( Event.name));
        resolveData.put( RESOLVED_HANDLERS, new ArrayList<HandlerData>( 1));
        
        Map<String, Object> eventZoneData = zero.core.events.EventEngine.fire( "resolveHandlers", resolveData, dispatcher);
        // This is a raw cast. A missing entry gives null, which is replaced by an immutable empty
        // list so callers never see null.
        List<HandlerData> handlerData = (List) eventZoneData.get( RESOLVED_HANDLERS);
        
        if ( handlerData == null) {
            handlerData = Collections.<HandlerData>emptyList();
        }
        
        return handlerData;
    }
}
