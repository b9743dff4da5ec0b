/*
 * Fires named events to handlers held in the context. loadHandlers validates each entry under
 * /config/handlers, and register stores each one as a HandlerInfo in a list at /tmp/_handlers/
 * plus the event name, creating its interpreter at registration time. fire swaps the event data in
 * as the event zone map, keeps the handlers whose conditions match, lets the dispatcher resolve
 * them, and dispatch runs each handler with its own copy of the data. The previous event zone map
 * is restored in a finally block, so a nested fire leaves the caller's event zone as it found it.
 */
package zero.core.events;

import antlr.ANTLRException;
import antlr.MismatchedCharException;
import antlr.MismatchedTokenException;
import antlr.NoViableAltException;
import antlr.NoViableAltForCharException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.DeferredInitCommand;
import zero.core.context.zones.EventZoneHandler;
import zero.core.context.zones.ZoneHandler;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.interpreter.Interpreter;
import zero.core.interpreter.InterpreterFactory;
import zero.core.logging.LogHelper;

/**
 * Event Processing Engine
 *
 */
public class EventEngine
{
    private static final String CLASS_NAME = EventEngine.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.kernel.messages");
    
    public static final String URI    = "_uri";
    public static final String EVENT_URI = "/event/_uri";
    /**
     * Path read by loadHandlers; it holds a list of handler maps.
     */
    public static final String CONFIG_HANDLERS = "/config/handlers";
        
    public static Map<String, Object> fire(String event, Map<String, ? extends Object> eventData) throws FileNotFoundException,NoSuchMethodException
    {
    	return fire(event,eventData, EventDispatcher.INSTANCE);
    }
    
    @SuppressWarnings("unchecked")
    public static Map<String, Object> fire(String event, Map<String, ? extends Object> eventData, EventDispatcher dispatcher) throws FileNotFoundException,NoSuchMethodException
    {
        if (logger.isLoggable(Level.FINE))
            LogHelper.log(logger,Level.FINE,CLASS_NAME,"fire","Firing event: "+event+" with "+eventData);

    	EventZoneHandler eventZoneHandler = (EventZoneHandler) GlobalContext.getContext().getZoneRegistry().getZoneHandler("event");
    	
    	// Deactivating with RETURN both clears the zone and hands back the caller's map, so it can
    	// be put back at the end.
    	Map<String,Object> previousEventZoneMap = eventZoneHandler.deactivate(ZoneHandler.DataSettlement.RETURN); // save current emap for later restoration
    	
    	eventZoneHandler.activate((Map<String,Object>)eventData);					// activate the new emap
    	// Set after activation, so the name lands in the new event map rather than in the saved
    	// one.
    	GlobalContext.zput("/event/_name", event);
    	try {
	    	List<HandlerData> handlers = getMatchingHandlers(event);		// select appropriate handlers based on current emap
	        List<HandlerData> mergedHandlers = dispatcher.resolveHandlers(handlers,eventData);
	        	        
	        if (logger.isLoggable(Level.FINE))
	            LogHelper.log(logger,Level.FINE,CLASS_NAME,"fire","merged handlers: "+mergedHandlers);
	            
	        return dispatch(event, eventData, mergedHandlers, dispatcher);
    	} finally {
    		// Runs even when a handler throws. The saved map may be null if no event map was
    		// active before.
    		eventZoneHandler.activate(previousEventZoneMap); 	// restore emap and context
    	}
    }
    
    /**
     * Return a list of matching handlers for an event
     *
     */
    @SuppressWarnings("unchecked")
	public static List<HandlerData> getMatchingHandlers(String event)
    {
    	// The lookup uses the exact event name. It gives null when nothing was registered for that
    	// name, and collectHandlers treats that as an empty list.
    	List<HandlerInfo> handlerInfos = GlobalContext.zget("/tmp/_handlers/" + event);
        return collectHandlers(handlerInfos);
    }
    
    /**
     * Validates the handler configuration and registers each handler in the tmp zone
     */
    @SuppressWarnings("unchecked")
	public static void loadHandlers() {
    	// Null when there is no handler configuration, and the method then registers nothing.
    	List<Map<String,Object>> handlerConfigs = GlobalContext.zget(CONFIG_HANDLERS);
    	if(handlerConfigs != null) {
    		// validate, parse and merge into tmp
    		for (int i=0; i<handlerConfigs.size(); i++)
    		{
    		    // Each entry is checked in a fixed order: handler, then conditions, then unknown
    		    // keys, then events. The first failure throws a RuntimeException and stops the
    		    // whole load, so entries after it are not registered.
    		    Map<String, Object> handlerConfig = handlerConfigs.get(i);
    		    // first validate and prepare for save
        		String handler = (String)handlerConfig.get("handler");
    		    Object events = handlerConfig.get("events");
                if (handler==null) {
                    String src = handlerConfig.toString();
                    LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"getMatchingHandlers","MISSING_ATTRIBUTE",new Object[]{"handler",src});
                    throw new RuntimeException("Failed to start because of missing attribute handler for"+String.valueOf(events));
                }
                
                Object conditions = handlerConfig.get("conditions");
                Condition condition = null;
                if (conditions==null) {
                    condition = TrueCondition.INSTANCE;  // default condition if none specified
                }
                else {
                	// A non-string condition is rejected outright. A string that fails to parse is
                	// first logged with its position details by logInvalidCondition and then
                	// rethrown as a RuntimeException.
                	if (!(conditions instanceof String)) {
                		String src = handlerConfig.toString();
                        LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"getMatchingHandlers","MISSING_ATTRIBUTE",new Object[]{"conditions (must be a string)",src});
                        throw new RuntimeException("Condition attribute not a string: "+src);
                	}
                    String conditionString = (String) conditions;
                    try {
                        condition = ConditionFactory.parse(conditionString);
                    }
                    catch (ANTLRException x) {
                    	logInvalidCondition(x,handlerConfig);
                    	String src = handlerConfig.toString();
                        throw new RuntimeException("Condition string could not be parsed: "+src);
                    }
                }
               
                Map<String, Object> instanceData = (Map<String, Object>)handlerConfig.get("instanceData");
                                
                // Removing the four known keys leaves only unknown ones. For example, an entry
                // with handler, events and priority leaves {priority}, which makes the load fail.
                Map<String, Object> copy = new HashMap<String, Object>(handlerConfig);
                copy.remove("events");
                copy.remove("handler");
                copy.remove("conditions");
                copy.remove("instanceData");
                
                if (copy.size()!=0) {
                	String src = handlerConfig.toString();
                	String unknownAttrs = copy.toString();
                    LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"getMatchingHandlers","INVALID_HANDLER_PARMS",new Object[]{unknownAttrs,src});
                	throw new RuntimeException("Unkown handler attributes ("+unknownAttrs+") at "+src);
                }
                
                // A single string registers once. Each string in a list is registered separately,
                // with its own HandlerInfo but the same condition and instanceData.
                if (events instanceof String)
                	EventEngine.register((String)events, condition, handler, instanceData);
                else if (events instanceof List )
                	for (String event : (List<String>) events)
                		EventEngine.register(event, condition, handler, instanceData);
                else if (events==null) {
                    String src = handlerConfig.toString();
                    LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"getMatchingHandlers","MISSING_ATTRIBUTE",new Object[]{"events",src});
                    throw new RuntimeException("Event attribute is missing in "+src);
                }
                else {
                    String src = handlerConfig.toString();
                    LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"getMatchingHandlers","INVALID_HANDLER_REG_EVENTS",src);
                    throw new RuntimeException("Event attribute must a String or a List of strings "+src);
                }
    			
    		}
    	}
    }
    
    /**
     * Chooses a message key by exception subtype and passes the details that subtype carries, such
     * as the expected and found character or the column. Any other ANTLR error falls through to
     * the general PARSE_ERROR message.
     */
    static void logInvalidCondition(ANTLRException x, Map<String, Object> handlerConfig) {
    	String conditionString = (String)handlerConfig.get("conditions");
    	String src = handlerConfig.toString();
		if ( x instanceof MismatchedCharException) {
			MismatchedCharException e = (MismatchedCharException)x;
			LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"logInvalidCondition","INVALID_CONDITION_MISMATCHED_CHAR",new Object[]{Character.toString((char)e.expecting),Character.toString((char)e.foundChar),Integer.valueOf(e.column),conditionString,src},x);
		}
		else if ( x instanceof NoViableAltForCharException) {
			NoViableAltForCharException e = (NoViableAltForCharException)x;
			LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"logInvalidCondition","INVALID_CONDITION_NO_VIABLE_ALT",new Object[]{Character.valueOf(e.foundChar),Integer.valueOf(e.column),conditionString,src},x);
		} 
		else if ( x instanceof NoViableAltException) {
			NoViableAltException e = (NoViableAltException)x;
			LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"logInvalidCondition","INVALID_CONDITION_NO_VIABLE_ALT",new Object[]{e.token.getText(),Integer.valueOf(e.column),conditionString,src},x);
		} 
		else if ( x instanceof MismatchedTokenException) {
			MismatchedTokenException e = (MismatchedTokenException)x;
			LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"logInvalidCondition","INVALID_CONDITION",new Object[]{Integer.valueOf(e.column),conditionString,src},x);
		}
		else {
			LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"logInvalidCondition","PARSE_ERROR",new Object[]{conditionString,src},x);
		}
    }

    /**
     * The calling method is responsible for managing the handlers and eventData being passed in and for restoring the current emap and the context.
     * This method activates the emap for each handler and deactivates it again after the handler has run.
     * 
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> dispatch(String event, Map<String, ? extends Object> eventData, List<HandlerData> handlers, EventDispatcher dispatcher) throws FileNotFoundException,NoSuchMethodException
    {
    	// With no handlers the loop never runs, so eventData is returned as it was passed in.
    	Map<String, Object> eventZoneData = (Map<String,Object>)eventData;
    	EventZoneHandler eventZoneHandler = (EventZoneHandler) GlobalContext.getContext().getZoneRegistry().getZoneHandler("event");
    	// Each handler starts from a fresh copy of eventData, so changes made by one handler do
    	// not reach the next. Later layers win: eventData {a:1}, conditionData {a:2} and
    	// instanceData {a:3} leave a=3.
    	for (HandlerData handler : handlers) {
    		if ( eventData != null ) {
    			eventZoneData = new HashMap(eventData);
    		}
    		else {
    			eventZoneData = new HashMap();
    		}
    		// Overwrite with conditional data 
    		if ( handler.conditionData != null )
    			eventZoneData.putAll(handler.conditionData);
    		// Overwrite with explicit parameter so that explicit values override conditional data
    		if ( handler.handlerInfo.instanceData != null )
    			eventZoneData.putAll(handler.handlerInfo.instanceData);
    		// Must come after instanceData in case instanceData contains _name
    		eventZoneData.put("_name", event);
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger,Level.FINE,CLASS_NAME,"dispatch","Invoking "+handler.handlerInfo);
    		// The copy is activated only for this call, and deactivating with RETURN takes back
    		// the map as the handler left it.
    		eventZoneHandler.activate(eventZoneData);
			boolean shouldContinue = dispatcher.invoke(handler.handlerInfo);
			// After the loop this holds the map from the last handler invoked, which is what fire
			// returns.
			eventZoneData = eventZoneHandler.deactivate(ZoneHandler.DataSettlement.RETURN);
			// A false result from the dispatcher skips all remaining handlers.
			if ( !shouldContinue )
				break;
    	}
    	return eventZoneData;
    }

    public static void register(String event, Condition condition, String handler, Map<String, Object> instanceData)
    {
        HandlerInfo handlerInfo = new HandlerInfo();
        handlerInfo.handler = handler;
        handlerInfo.instanceData = instanceData;
        handlerInfo.condition = condition;

        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE,CLASS_NAME,"register","Registering event {0} for {1}",new Object[] {event, handlerInfo.handler});

        // gcMiss requires a SelectorCondition, otherwise registration throws. When the condition
        // passes isValidGcMissCondition, a DeferredInitCommand is placed at the path given by the
        // condition's value. A SelectorCondition that fails the check still registers, just
        // without that placeholder.
        if (event.equals("gcMiss")) // special condition for gcMiss event
        {
            if (!(condition instanceof SelectorCondition))
                throw new RuntimeException("Invalid gcMiss event condition");
            
            SelectorCondition scond = (SelectorCondition) condition;
            if (isValidGcMissCondition(scond))
            {
                String gcUri = scond.getValue();
                GlobalContext.zput(gcUri,new DeferredInitCommand());
            }
        }
         
        try
        {
            // A RuntimeException from creating the interpreter is logged as HANDLER_NOT_FOUND and
            // rethrown, and the handler is then not added. Any gcMiss placeholder has already been
            // stored by this point.
            Interpreter interpreter = InterpreterFactory.create(handlerInfo.handler);
            handlerInfo.interpreter = interpreter;
            
            // The list is created only on the first registration for an event; later registrations
            // reuse it.
            if (!GlobalContext.zcontains("/tmp/_handlers/" + event))
                GlobalContext.zpost("/tmp/_handlers/" + event, new ArrayList<HandlerInfo>());
                            
            GlobalContext.zpost("/tmp/_handlers/" + event, handlerInfo);
        }
        catch (RuntimeException e)
        {
            logger.logp(Level.SEVERE,CLASS_NAME,"register","HANDLER_NOT_FOUND",new Object[] {handlerInfo.handler, event});
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    public static boolean contains(String event, Condition condition, String handler, Map<String, Object> instanceData)
    {
        List<HandlerInfo> handlerInfos = GlobalContext.zget("/tmp/_handlers/" + event);
        if (handlerInfos == null)
            return false;

        // Creates an interpreter just as register does, so the probe HandlerInfo is built the same
        // way as a stored one. The result then depends on HandlerInfo's equals.
        Interpreter interpreter = InterpreterFactory.create(handler);

        HandlerInfo handlerInfo = new HandlerInfo();
        handlerInfo.handler = handler;
        handlerInfo.instanceData = instanceData;
        handlerInfo.condition = condition;
        handlerInfo.interpreter = interpreter;

        return handlerInfos.contains(handlerInfo);
    }

    /**
     *  Returns the handlers whose condition matches, each paired with the data the condition collected
     *  
     */
    private static List<HandlerData> collectHandlers(List<HandlerInfo> handlerInfos)
    {
        // Each condition gets its own empty data map, which match may fill. Only matching handlers
        // are kept, paired with that data, and dispatch later merges it into the event map.
        List<HandlerData> result = new ArrayList<HandlerData>(3);
        if (handlerInfos!=null) {
	        for (HandlerInfo handlerInfo : handlerInfos)
	        {
	            Map<String, Object> data = new HashMap<String, Object>();
	            boolean matched = handlerInfo.condition.match(data);
	            if (logger.isLoggable(Level.FINER))
	                LogHelper.log(logger,Level.FINER,CLASS_NAME,"collectHandlers","Condition "+matched+" : "+handlerInfo.handler+" with "+data);
	
	            if (matched) 
	            {
	            		result.add(new HandlerData(handlerInfo,data));
	            }
	        }
        }else if (logger.isLoggable(Level.FINER))  {
		            LogHelper.log(logger,Level.FINER,CLASS_NAME,"collectHandlers","No handlers collected");
		
        }
        return result;
    }

    private static boolean isValidGcMissCondition(SelectorCondition condition)
    {
        String path = condition.getValue();
        // For example, uri "/event/uri" with value "/a/b" is valid, while the values "a/b" and
        // "/a#b" are not.
        if (condition.getUri().equals("/event/uri") && path.startsWith("/") && path.indexOf("#") == -1)
            return true;
        return false;
    }
}
