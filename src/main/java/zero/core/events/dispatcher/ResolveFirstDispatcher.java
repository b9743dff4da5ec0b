package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.List;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;

/**
 * <p>This dispatcher invokes the handler and then reports the event as
 * dispatched only when the list stored at <code>/event/resolvedHandlers</code>
 * exists and is empty; otherwise it returns false.
 */
public class ResolveFirstDispatcher extends EventDispatcher {
    public static final ResolveFirstDispatcher INSTANCE = new ResolveFirstDispatcher();
    
    @Override
    public boolean invoke( HandlerInfo handlerInfo) throws java.io.FileNotFoundException, NoSuchMethodException {
        // Invoke the handler, then check the resolved handler list
        super.invoke( handlerInfo);
        // This is read after the handler has run, so it reflects what the handler left in the
        // list. A missing or non-empty list gives false.
        List<HandlerData> handlerDatas = GlobalContext.zget( "/event/resolvedHandlers");
        return (handlerDatas != null) && handlerDatas.isEmpty();
    }

}
