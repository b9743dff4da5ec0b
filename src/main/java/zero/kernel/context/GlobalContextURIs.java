/*
 * Holds the absolute global-context keys used by the kernel, grouped in nested classes that mirror
 * the key tree. Each group's _self is the prefix its other keys start with, e.g. Config.Xml._self
 * "/config/xml" and Config.Xml.converters "/config/xml/converters". getRelativeUri turns such an
 * absolute key into its name below a given prefix.
 */
package zero.kernel.context;

/**
 * This class contains various properties used by the kernel and
 * are contained in the global context.
 */
public class GlobalContextURIs {
    public static class App {
        public static final String _self = "/app";
    }
    
    public static class Config {
        public static final String _self = "/config";
        public static final String name = "/config/name";
        /**
         * Holds the list of dependency names. Appending '/' and a name to this key gives that
         * dependency's root directory, which VDirectory searches in list order.
         */
        public static final String dependencies = "/config/dependencies";
        public static final String zerohome = "/config/zerohome";   
        public static final String id = "/config/id";
        public static final String instanceNumber = "/config/instanceNumber";
        public static final String root = "/config/root";
        public static final String appLogDir = "/config/appLogDir";
        public static final String instanceLogDir = "/config/instanceLogDir";
        public static final String tmpDir = "/config/tmpDir";
        public static final String exitCode = "/config/exitCode"; 
        public static final String mimeTypes = "/config/mimeTypes";
        public static final String maxStopTime = "/config/maxStopTime";
        public static final String maxLockWait = "/config/maxLockWait";
        
        public static final class Xml {
            public static final String _self = "/config/xml";
            public static final String converters = "/config/xml/converters";
            public static final String objectToDom = "/config/xml/objectToDom";
        }
        
        public static final class Json {
            public static final String _self = "/config/json";
            public static final String converters = "/config/json/converters";
            public static final String stringFilters = "/config/json/stringFilters";
            public static final String prettyPrint = "/config/json/prettyPrint";
        }
        
        public static final class Tasks {
            public static final String _self = "/config/tasks";
            public static final String defaultExtensions = "/config/tasks/defaultExtensions";
        }
        
        public static class Runtime {
            public static final String _self = "/config/runtime";
            public static final String natives = "/config/runtime/natives";
            public static final String classpath = "/config/runtime/classpath";
            public static final String bootstrapClasspath = "/config/runtime/bootstrapClasspath";
        }
        
        public static class ZSO {
            public static final String _self = "/config/zso";
            
            public static class Recycle {
                public static final String _self = "/config/zso/recycle";
                public static final String inParallel = "/config/zso/recycle/inParallel";
                public static final String pauseTime = "/config/zso/recycle/pauseTime";
            }
        }
    }
    
    /**
     * Keys describing the event being dispatched; the dispatchers and JavaInterpreter read name to
     * report and route the current event.
     */
    public static class Event {
        public static final String _self = "/event";
        public static final String done = "/event/done";
        public static final String task = "/event/task";
        /**
         * Its last segment is "_name", not "name", so this key differs from the field name.
         */
        public static final String name = "/event/_name";
        public static final String parentPath = "/event/parentPath";
        public static final String matchedURI = "/event/matchedURI";
        public static final String pathInfo = "/event/pathInfo";
        /**
         * EventDispatcher strips the "/event" prefix from this key and the next to get the map
         * keys "resolvedHandlers" and "resolvingEvent" for the resolve event's data.
         */
        public static final String resolvedHandlers = "/event/resolvedHandlers";
        public static final String resolvingEvent = "/event/resolvingEvent";
        public static final String uri = "/event/uri";
        /**
         * The path segment is "subTask" with a capital T, while the field is subtask.
         */
        public static final String subtask = "/event/subTask";
    }
    
    /**
     * Keys under /tmp, kept apart from the /config tree; ZSO.Recycle here mirrors the
     * Config.ZSO.Recycle path with /tmp in place of /config.
     */
    public static class Tmp {
        public static final String _self = "/tmp";
        
        public static class ZSO {
            public static final String _self = "/tmp/zso";
            public static class Recycle {
                public static final String _self = "/tmp/zso/recycle";
                public static final String reason = "/tmp/zso/recycle/reason";
            }
        }
        
        public static class Task {
            public static final String _self = "/tmp/task";
            public static final String noMessage = "/tmp/task/noMessage";
        }
    }
    
    /**
     * For a given uri, returns the uri minus the parent portion
     * @param parent The parent portion of the uri to removed
     * @param uri The uri to process
     * @return If <code>uri.startsWith( parent)</code>, then
     * <code>uri.substring( parent.length() + 1)</code> is returned.
     * Otherwise null is returned
     */
    public static String getRelativeUri( String parent, String uri) {
        // The character right after parent is skipped as the separator, e.g. ("/config",
        // "/config/json/prettyPrint") gives "json/prettyPrint". A uri equal to parent, e.g.
        // ("/app", "/app"), throws StringIndexOutOfBoundsException because start 5 exceeds length
        // 4. A null uri throws NullPointerException.
        return uri.startsWith( parent) ? uri.substring( parent.length() + 1) : null;
    }
}
