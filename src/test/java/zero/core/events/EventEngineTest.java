/*
 * Tests how EventEngine turns handler entries from /config/handlers, or from register calls, into
 * handler runs when an event is fired. Each test app is built fresh in a temporary folder by
 * TestApps.start, and loadHandlers must follow it so the engine reads that app's configuration.
 * Handler methods append trace strings to the shared runs list, and the tests check both the order
 * of those strings and the event data that fire returns. The cases cover conditions, instance
 * data, nested events, the three dispatchers, the requestEnd handler and gcMiss handlers that make
 * a value the first time it is read.
 */
package zero.core.events;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import antlr.ANTLRException;
import zero.core.TestApps;
import zero.core.context.GlobalContext;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.IgnoreExceptionsDispatcher;
import zero.core.events.dispatcher.ResolveFirstDispatcher;
import zero.core.handlers.RequestEndHandler;

public class EventEngineTest
{
    /**
     * Static, so it outlives each test instance; start clears it before every test so traces from
     * one test never reach another.
     */
    static final List<String> runs = new ArrayList<String>();

    /**
     * Builds the handler string form used for Java handlers, the class name plus a ".class"
     * suffix.
     */
    static String handler (Class<?> c)
    {
        return c.getName() + ".class";
    }

    /**
     * The tests fire "greet" to reach onGreet and "outer" to reach onOuter, so each method serves
     * the event that its name carries after "on".
     */
    public static class Greeter
    {
        public void onGreet () throws Exception
        {
            // greeting comes from instance data, so the first entry, which has none, traces
            // "greeter ann greet null", while _name holds the fired event name.
            runs.add("greeter " + GlobalContext.zget("/event/who") + " " + GlobalContext.zget("/event/_name")
                + " " + GlobalContext.zget("/event/greeting"));
            // fire returns the event data, so the answer left by the last handler to run ("hi
            // ann") shows up in the result.
            GlobalContext.zput("/event/answer", GlobalContext.zget("/event/greeting") + " " + GlobalContext.zget("/event/who"));
        }

        public void onOuter () throws Exception
        {
            // After the nested greet returns, /event/who reads "outer" again, so the inner event's
            // data does not replace the outer event's data.
            EventEngine.fire("greet", new HashMap<String, Object>(Map.of("who", "inner")));
            runs.add("outer " + GlobalContext.zget("/event/who") + " " + GlobalContext.zget("/event/_name"));
        }
    }

    public static class Picker
    {
        public void onPick ()
        {
            runs.add("picker " + GlobalContext.zget("/event/step"));
            // Only the handler whose step is "pick" posts a result, which is what
            // ResolveFirstDispatcher waits for before it stops.
            if ("pick".equals(GlobalContext.zget("/event/step")))
                GlobalContext.zpost("/event/resolvedHandlers", "picked");
        }

        public void onResolveHandlers ()
        {
            // Answers the resolveHandlers event by posting one HandlerData for Picker with an
            // always-true condition and no instance data; resolvingEvent names the event being
            // resolved.
            HandlerInfo info = new HandlerInfo();
            info.handler = handler(Picker.class);
            info.condition = TrueCondition.INSTANCE;
            GlobalContext.zpost("/event/resolvedHandlers", new HandlerData(info, null));
            runs.add("resolving " + GlobalContext.zget("/event/resolvingEvent"));
        }

        public void onFail ()
        {
            // The default dispatcher wraps this exception in a RuntimeException that keeps it as
            // the cause.
            throw new IllegalStateException("failed");
        }

        public void onFail2 ()
        {
            // The test expects this trace twice, so both Picker entries for fail2 run even though
            // the script entry between them fails.
            runs.add("after failure");
        }

        public void onGcMiss ()
        {
            String uri = GlobalContext.zget("/event/uri");
            runs.add("made " + uri);
            // /app/other is deliberately left unset, so every read of it misses again and falls
            // back to its default.
            if (!"/app/other".equals(uri))
                GlobalContext.zput(uri, new HashMap<String, Object>(Map.of("x", 7L)));
        }
    }

    /**
     * Ignores the configured handlers and runs only those returned by getResolvedHandlers; the
     * test expects them to come from handlers of the resolveHandlers event.
     */
    static class Resolving extends EventDispatcher
    {
        @Override
        public List<HandlerData> resolveHandlers (List<HandlerData> configured, Map<String, ? extends Object> data)
            throws FileNotFoundException, NoSuchMethodException
        {
            return getResolvedHandlers(data);
        }
    }

    @TempDir
    Path dir;

    @BeforeEach
    void start () throws Exception
    {
        runs.clear();
        String greeter = handler(Greeter.class);
        // Three greet entries: one with a condition on who, one also bound to "outer" with
        // instance data, and one whose quoted condition value contains a space, which no test
        // event matches.
        TestApps.start(dir, "/config/handlers += [\n"
            + "  { \"events\": \"greet\", \"handler\": \"" + greeter + "\", \"conditions\": \"/event/who == ann\" },\n"
            + "  { \"events\": [\"greet\", \"outer\"], \"handler\": \"" + greeter + "\", \"instanceData\": { \"greeting\": \"hi\" } },\n"
            + "  { \"events\": \"greet\", \"handler\": \"" + greeter + "\", \"conditions\": \"/event/who == \\\"nobody here\\\"\" }\n"
            + "]\n");
        EventEngine.loadHandlers();
    }

    @Test
    void fireRunsTheMatchingHandlersInOrder () throws Exception
    {
        Map<String, Object> result = EventEngine.fire("greet", new HashMap<String, Object>(Map.of("who", "ann")));
        // Entries run in configuration order; with who "ann" the first two entries match and the
        // third does not.
        assertEquals(List.of("greeter ann greet null", "greeter ann greet hi"), runs);
        assertEquals("hi ann", result.get("answer"));

        runs.clear();
        EventEngine.fire("outer", new HashMap<String, Object>(Map.of("who", "outer")));
        assertEquals(List.of("greeter inner greet hi", "outer outer outer"), runs);
        // Once fire returns, /event/who must be gone, or the event zone must be unavailable, so
        // event data does not stay visible outside fire.
        assertFalse(GlobalContext.getContext().getZoneHandler("event").isAvailable() && GlobalContext.zcontains("/event/who"));
    }

    @Test
    void containsFindsRegisteredHandlers () throws Exception
    {
        String greeter = handler(Greeter.class);
        // Matching compares the event, the condition, the handler and the instance data; changing
        // the condition value to bob is enough to fail.
        assertTrue(EventEngine.contains("greet", ConditionFactory.parse("/event/who == ann"), greeter, null));
        assertTrue(EventEngine.contains("outer", TrueCondition.INSTANCE, greeter, Map.of("greeting", "hi")));
        assertFalse(EventEngine.contains("greet", ConditionFactory.parse("/event/who == bob"), greeter, null));
        assertFalse(EventEngine.contains("other", TrueCondition.INSTANCE, greeter, null));
    }

    @Test
    void loadHandlersRefusesBadEntries () throws Exception
    {
        // Each entry breaks one rule: no handler, no events, an unknown key, a non-string
        // condition, a single "=", a missing value, or a numeric events value.
        String[] bad = {
            "{ \"events\": \"e\" }",
            "{ \"handler\": \"h.class\" }",
            "{ \"events\": \"e\", \"handler\": \"h.class\", \"colour\": 1 }",
            "{ \"events\": \"e\", \"handler\": \"h.class\", \"conditions\": 1 }",
            "{ \"events\": \"e\", \"handler\": \"h.class\", \"conditions\": \"/event/x = y\" }",
            "{ \"events\": \"e\", \"handler\": \"h.class\", \"conditions\": \"/event/x == \" }",
            "{ \"events\": 5, \"handler\": \"h.class\" }",
        };
        for (String entry : bad)
        {
            // "=" rather than "+=" makes the bad entry the only one, so any failure can only come
            // from that entry.
            TestApps.start(dir, "/config/handlers = [ " + entry + " ]\n");
            assertThrows(RuntimeException.class, EventEngine::loadHandlers, entry);
        }
    }

    @Test
    void conditionsParseToSelectors () throws Exception
    {
        // Spaces around the path and the value are trimmed, while quotes keep inner spaces as part
        // of the value.
        assertEquals(new SelectorCondition("/event/uri", "/app/data"), ConditionFactory.parse(" /event/uri==/app/data "));
        assertEquals(new SelectorCondition("/a", "two words"), ConditionFactory.parse("/a == \"two words\""));
        assertThrows(ANTLRException.class, () -> ConditionFactory.parse("/a == b c"));
        assertThrows(ANTLRException.class, () -> ConditionFactory.parse("/a == =="));
    }

    @Test
    void dispatchersDecideWhatAFailureDoes () throws Exception
    {
        EventEngine.register("fail", TrueCondition.INSTANCE, handler(Picker.class), null);
        EventEngine.register("fail", TrueCondition.INSTANCE, "no.such.Handler.class", null);
        EventEngine.register("fail", TrueCondition.INSTANCE, "script.groovy", null);
        // The three entries fail three ways: a throwing method, a missing class and a script with
        // no interpreter; the ignoring dispatcher lets fire return anyway.
        EventEngine.fire("fail", null, IgnoreExceptionsDispatcher.INSTANCE);

        RuntimeException x = assertThrows(RuntimeException.class, () -> EventEngine.fire("fail", null));
        assertInstanceOf(IllegalStateException.class, x.getCause());

        EventEngine.register("missing", TrueCondition.INSTANCE, "no.such.Handler.class", null);
        // A missing handler class comes out as FileNotFoundException rather than wrapped in a
        // RuntimeException.
        assertThrows(FileNotFoundException.class, () -> EventEngine.fire("missing", null));
        EventEngine.register("script", TrueCondition.INSTANCE, "script.groovy", null);
        x = assertThrows(RuntimeException.class, () -> EventEngine.fire("script", null));
        assertTrue(x.getMessage().startsWith("No interpreter found"), x.getMessage());
        EventEngine.register("fail2", TrueCondition.INSTANCE, handler(Picker.class), null);
        EventEngine.register("fail2", TrueCondition.INSTANCE, "script.groovy", null);
        EventEngine.register("fail2", TrueCondition.INSTANCE, handler(Picker.class), null);
        EventEngine.fire("fail2", null, IgnoreExceptionsDispatcher.INSTANCE);
        assertEquals(List.of("after failure", "after failure"), runs);
    }

    @Test
    void resolveFirstStopsAfterTheHandlerThatResolves () throws Exception
    {
        String picker = handler(Picker.class);
        EventEngine.register("pick", ConditionFactory.parse("/event/step == skip"), picker, null);
        // Instance data overrides the event's step for that entry, so this handler sees "pick" and
        // posts, and the "late" entry after it never runs.
        EventEngine.register("pick", TrueCondition.INSTANCE, picker, Map.of("step", "pick"));
        EventEngine.register("pick", TrueCondition.INSTANCE, picker, Map.of("step", "late"));
        // Starting resolvedHandlers as an empty list leaves the returned list holding only what
        // handlers posted.
        Map<String, Object> data = new HashMap<String, Object>(Map.of("resolvedHandlers", new ArrayList<Object>(), "step", "skip"));
        Map<String, Object> result = EventEngine.fire("pick", data, ResolveFirstDispatcher.INSTANCE);
        assertEquals(List.of("picker skip", "picker pick"), runs);
        assertEquals(List.of("picked"), result.get("resolvedHandlers"));
    }

    @Test
    void aDispatcherGetsTheResolvedHandlers () throws Exception
    {
        EventEngine.register("resolveHandlers", TrueCondition.INSTANCE, handler(Picker.class), null);
        // No handler is registered for "pick", so onPick runs only through the HandlerData that
        // onResolveHandlers posted.
        EventEngine.fire("pick", new HashMap<String, Object>(Map.of("step", "resolved")), new Resolving());
        assertEquals(List.of("resolving pick", "picker resolved"), runs);
    }

    @Test
    void requestEndRunsTheGivenRunnable () throws Exception
    {
        EventEngine.register("requestEnd", TrueCondition.INSTANCE, RequestEndHandler.HANDLER, null);
        // RequestEndHandler runs the Runnable passed in the event data under "runnable".
        EventEngine.fire("requestEnd", new HashMap<String, Object>(Map.of("runnable", (Runnable)() -> runs.add("ran"))));
        assertEquals(List.of("ran"), runs);
    }

    @Test
    void gcMissMakesTheValueOnFirstRead () throws Exception
    {
        TestApps.start(dir, "/config/handlers += [ { \"events\": \"gcMiss\", \"handler\": \"" + handler(Picker.class)
            + "\", \"conditions\": \"/event/uri == /app/data\" } ]\n");
        EventEngine.loadHandlers();
        // The first read misses, fires gcMiss with uri /app/data and gets the value the handler
        // stored; the second read finds it stored, so only one trace is recorded.
        assertEquals(7L, GlobalContext.<Object>zget("/app/data#x"));
        assertEquals(7L, GlobalContext.<Object>zget("/app/data#x"));
        assertEquals(List.of("made /app/data"), runs);

        // A gcMiss handler without a uri condition is refused.
        assertThrows(RuntimeException.class,
            () -> EventEngine.register("gcMiss", TrueCondition.INSTANCE, handler(Picker.class), null));
        EventEngine.register("gcMiss", ConditionFactory.parse("/event/uri == /app/other"), handler(Picker.class), null);
        assertEquals("default", GlobalContext.zget("/app/other#x", "default"));
        assertEquals("default", GlobalContext.zget("/app/other#x", "default"));
        assertEquals(List.of("made /app/data", "made /app/other", "made /app/other"), runs);

        // the persistent zone keeps the command apart from its stored values
        EventEngine.register("gcMiss", ConditionFactory.parse("/event/uri == /user/prefs"), handler(Picker.class), null);
        assertEquals(7L, GlobalContext.<Object>zget("/user/prefs#x", "none"));
        assertEquals(7L, GlobalContext.<Object>zget("/user/prefs#x", "none"));
        assertEquals(List.of("made /app/data", "made /app/other", "made /app/other", "made /user/prefs"), runs);

        // a value the persistent zone stored before the handler came is read, not made again
        GlobalContext.zput("/user/kept", new HashMap<String, Object>(Map.of("x", 1L)));
        EventEngine.register("gcMiss", ConditionFactory.parse("/event/uri == /user/kept"), handler(Picker.class), null);
        assertEquals(1L, GlobalContext.<Object>zget("/user/kept#x", "none"));
        // The trace list is unchanged, so the handler never ran for /user/kept.
        assertEquals(List.of("made /app/data", "made /app/other", "made /app/other", "made /user/prefs"), runs);
    }
}
