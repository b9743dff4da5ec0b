/*
 * Runs Java class handlers by reflection. The handler name, minus a trailing ".class", is loaded
 * as a class, and its public no-argument method named "on" plus the capitalized event name is
 * called on a fresh instance. The class and method found are cached in
 * handlerInfo.interpreterData, so only the first call for a HandlerInfo does the lookup. Failures
 * come back as FileNotFoundException for a missing class, NoSuchMethodException for a missing
 * method, or RuntimeException.
 */
package zero.core.interpreter;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.kernel.context.GlobalContextURIs.Event;

public class JavaInterpreter implements Interpreter {
    private static final String CLASS_NAME = JavaInterpreter.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger( CLASS_NAME, "zero.kernel.messages"); 

    private String getClazzName( String handler) {
        String clazzName = handler;
        if ( handler.endsWith( ".class")) {
            // lastIndexOf strips only the final suffix, e.g. "a.b.Handler.class" becomes
            // "a.b.Handler".
            clazzName = handler.substring( 0, handler.lastIndexOf( ".class"));
        }
        
        return clazzName;
    }
    
    public void invoke( HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
        String eventName = GlobalContext.zget( Event.name);
        try {
            Object[] clazzMethod = (Object[]) handlerInfo.interpreterData;
            if ( clazzMethod == null) {
                // Look up the handler class and its "on<Event>" method
                String clazzName = getClazzName( handlerInfo.handler);
                Class<?> clazz = Class.forName( clazzName);
                StringBuilder sb = new StringBuilder( eventName);
                // Event "requestEnd" gives the method name "onRequestEnd"; an empty event name
                // makes setCharAt throw StringIndexOutOfBoundsException.
                sb.setCharAt( 0, Character.toUpperCase( sb.charAt( 0)));
                String methodName = "on" + sb.toString();

                // getMethod sees only public methods, inherited ones included;
                // NoSuchMethodException is not caught here and reaches the caller.
                Method method = clazz.getMethod( methodName, (Class[]) null);
                clazzMethod = new Object[] { clazz, method};
                // cache the clazzMethod
                handlerInfo.interpreterData = clazzMethod;
            }
            
            Class<?> clazz = (Class) clazzMethod[ 0];
            Method method = (Method) clazzMethod[ 1];
            // A new instance is made per call, so instance fields do not carry over between calls.
            // This needs an accessible no-argument constructor, or else InstantiationException or
            // IllegalAccessException is raised.
            Object o = clazz.newInstance();
            method.invoke( o, (Object[]) null);
        } catch ( ClassNotFoundException e) {
            LogHelper.log( logger, Level.SEVERE, CLASS_NAME, "invoke", "CLASS_NOT_FOUND", e.getMessage(), e);
            FileNotFoundException fnfe = new FileNotFoundException( e.getMessage());
            fnfe.initCause( e);
            throw fnfe;
        } catch ( SecurityException e) {
            throw new RuntimeException( e);
        } catch ( IllegalArgumentException e) {
            throw new RuntimeException( e);
        } catch ( InstantiationException e) {
            throw new RuntimeException( e);
        } catch ( IllegalAccessException e) {
            throw new RuntimeException( e);
        } catch ( java.lang.reflect.InvocationTargetException e) {
            // Exceptions thrown by the handler itself are unwrapped: the two checked types this
            // method declares are rethrown as is, and others are wrapped.
            if ( e.getCause() instanceof FileNotFoundException) {
                throw (FileNotFoundException) e.getCause();
            }
            if ( e.getCause() instanceof NoSuchMethodException) {
                throw (NoSuchMethodException) e.getCause();
            }
            Throwable cause = e.getCause();
            if ( cause != null) {
                throw new RuntimeException( cause);
            }
            throw new RuntimeException( e);
        }
    }
    
    @Override
    public String toString() {
        return getClass().getName();
    }
    
    @Override
    public boolean equals( Object o) {
        // Every JavaInterpreter equals every other, which matches the constant hashCode below.
        return o instanceof JavaInterpreter;
    }
    
    @Override
    public int hashCode() {
        return Interpreter.class.hashCode();
    }
}
