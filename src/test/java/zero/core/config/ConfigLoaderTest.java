/*
 * Tests ConfigLoader by writing config text into a JUnit temporary directory and reading the
 * results back from a Context or from GlobalContext. The load helper parses one file into its own
 * Context, while loadError expects a failure and returns the RecognitionException that carries its
 * file, line and column. The initialize tests build a whole application folder through TestApps,
 * so they also cover reading resolved.properties and loading the dependency's configuration after
 * the application's.
 */
package zero.core.config;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import antlr.RecognitionException;
import antlr.TokenStreamRecognitionException;
import zero.core.TestApps;
import zero.core.context.Context;
import zero.core.context.GlobalContext;

class ConfigLoaderTest
{
    @TempDir
    Path dir;

    /**
     * Writes the text as test.config in the temporary directory and loads it into a new Context,
     * so entries from one call never leak into the next.
     */
    private Context load (String text) throws Exception
    {
        Context context = new Context();
        ConfigLoader.loadFile(TestApps.write(dir.resolve("test.config"), text).toString(), context);
        return context;
    }

    private RecognitionException loadError (String text)
    {
        RuntimeException x = assertThrows(RuntimeException.class, () -> load(text));
        // Lexer errors, such as a character no token starts with, come wrapped in a
        // TokenStreamRecognitionException whose recog field holds the RecognitionException;
        // unwrapping it lets parser and lexer errors be checked the same way.
        Throwable cause = x.getCause();
        if (cause instanceof TokenStreamRecognitionException)
            cause = ((TokenStreamRecognitionException)cause).recog;
        return assertInstanceOf(RecognitionException.class, cause, x.toString());
    }

    @Test
    void initializeLoadsTheApplicationThenItsDependencies () throws Exception
    {
        // more.config is written before start because zero.config includes it by a name relative
        // to its own folder; its ${greeting} reads a variable set in the including file.
        TestApps.write(dir.resolve("config/more.config"), "/config/seen = \"${greeting} again\"\n");
        File app = TestApps.start(dir, "greeting = \"hi\"\n/config/title = \"${greeting}\"\n@include \"more.config\"\n"
            + "/config/zoneHandlers += { \"extra\": \"zero.core.context.zones.ConfigZoneHandler\" }\n");

        String root = app.getCanonicalPath();
        assertEquals(root, GlobalContext.zget("/config/root"));
        assertEquals("shop", GlobalContext.zget("/config/name"));
        assertEquals(Arrays.asList("shop", "zero.core"), GlobalContext.zget("/config/dependencies"));
        // resolved.properties lists the dependencies in order, and each name is mapped to a
        // folder: the application to its own root, and zero.core from its relative path to the
        // working directory.
        assertEquals(root, GlobalContext.zget("/config/dependencies/shop"));
        assertEquals(new File("").getCanonicalPath(),
            new File((String)GlobalContext.zget("/config/dependencies/zero.core")).getCanonicalPath());
        // The default "absent" is not returned, so the entry is present and holds null.
        assertNull(GlobalContext.zget("/config/runtime/natives", "absent"));
        assertEquals("hi again", GlobalContext.zget("/config/seen"));
        assertEquals(30L, GlobalContext.<Object>zget("/config/maxLockWait"));
        List<String> files = GlobalContext.zget("/config/_files");
        // zero.config and its include come first, in load order; comparing with the next test,
        // where one file loads with no application config, the third is the dependency's file.
        assertEquals(3, files.size());
        assertTrue(files.get(0).endsWith("zero.config") && files.get(1).endsWith("more.config"), files.toString());
        // the application's zone and the kernel's zones are both there
        Map<String, Object> zones = GlobalContext.zget("/config/zoneHandlers");
        assertTrue(zones.containsKey("extra") && zones.containsKey("user"), zones.toString());
    }

    @Test
    void initializeSkipsAMissingConfigAndNeedsDependencies () throws Exception
    {
        TestApps.start(dir, null);
        // A missing config/zero.config is skipped rather than reported, leaving only the
        // dependency's file.
        assertEquals(1, GlobalContext.<List<?>>zget("/config/_files").size());

        // Without a dependencies line, initialize fails with a message naming resolved.properties.
        TestApps.write(dir.resolve(".zero/private/resolved.properties"), "zero.core=..\n");
        RuntimeException x = assertThrows(RuntimeException.class, () -> ConfigLoader.initialize(dir.toString()));
        assertTrue(x.getMessage().contains("resolved.properties"), x.getMessage());
    }

    @Test
    void initializeReportsTheFileAndLineOfASyntaxError () throws Exception
    {
        TestApps.app(dir, "/config/a = 1\n/config/b = = 2\n");
        RuntimeException x = assertThrows(RuntimeException.class, () -> ConfigLoader.initialize(dir.toString()));
        assertTrue(x.getMessage().contains("zero.config:2:"), x.getMessage());
    }

    @Test
    void loadFileBuildsEveryKindOfValue () throws Exception
    {
        // In the Java text, a backslash before a quote or backslash survives as an escape in the
        // config; $x without braces stays literal, ${name} reads a variable and ${/config/n} reads
        // an entry.
        Context context = load("# comment\n"
            + "name = \"shop\"\n/config/n = 42\n"
            + "/config/s = \"a \\\"q\\\" \\\\ \\n\\t $x ${name} ${/config/n}\"  # trailing comment\n"
            + "/config/d = -1.5\n/config/t = true\n/config/f = false\n/config/z = null\n"
            + "/config/m = { \"b\": 1, \"a\": [ 2, \"x\" ], \"e\": {} }\n"
            + "/config/copy = ${/config/m}\n/config/var = ${name}\n/config/missing = ${nothing}\n"
            + "/config/l = [ 1 ]\n/config/l += [ 2, 3 ]\n/config/l += 4\n"
            + "/config/m#b = 5\n/config/m += { \"c\": 6 }\n/config/m#a += \"y\"\n");

        assertEquals("a \"q\" \\ \n\t $x shop 42", context.zget("/config/s"));
        assertEquals(42L, context.<Object>zget("/config/n"));
        assertEquals(-1.5, context.<Object>zget("/config/d"));
        assertEquals(Boolean.TRUE, context.zget("/config/t"));
        assertEquals(Boolean.FALSE, context.zget("/config/f"));
        assertTrue(context.zcontains("/config/z"));
        assertNull(context.zget("/config/z", "default"));
        Map<String, Object> m = context.zget("/config/m");
        assertInstanceOf(LinkedHashMap.class, m);
        // Keys keep insertion order: b, a and e from the literal, then c from +=; setting m#b
        // changes its value without moving it.
        assertEquals(Arrays.asList("b", "a", "e", "c"), Arrays.asList(m.keySet().toArray()));
        assertEquals(5L, m.get("b"));
        assertEquals(Arrays.asList(2L, "x", "y"), m.get("a"));
        // ${/config/m} gives the very same map, so the later m#b and m#a edits show through
        // /config/copy too.
        assertSame(m, context.zget("/config/copy"));
        assertEquals("shop", context.zget("/config/var"));
        // A bare ${nothing} stores null, whereas the same reference inside a string is an error,
        // as errorsKeepTheirPlace checks.
        assertNull(context.zget("/config/missing", "default"));
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), context.zget("/config/l"));
    }

    @Test
    void includesAreRelativeAndMayBeOptional () throws Exception
    {
        TestApps.write(dir.resolve("sub/inner.config"), "/config/inner = \"${v}\"\nv = \"changed\"\n");
        Context context = load("v = \"set\"\n@include \"sub/inner.config\"\n@include? \"nowhere.config\"\n/config/after = \"${v}\"\n");
        // inner.config's ${v} is read before it reassigns v, so it sees "set"; the reassignment is
        // then seen by the including file after the include.
        assertEquals("set", context.zget("/config/inner"));
        assertEquals("changed", context.zget("/config/after"));

        RecognitionException x = loadError("/config/a = 1\n\n  @include \"nowhere.config\"\n");
        assertEquals(3, x.getLine());
        assertEquals(3, x.getColumn());
        assertTrue(x.getFilename().endsWith("test.config"));
    }

    @Test
    void errorsKeepTheirPlace () throws Exception
    {
        RecognitionException undefined = loadError("/config/a = 1\n/config/s = \"${nothing}\"\n");
        assertEquals(2, undefined.getLine());
        assertTrue(undefined.getMessage().contains("nothing"));

        // Assigning the zone itself, using an unknown zone, and += on a number are refused at the
        // offending line.
        RecognitionException refused = loadError("/config = 1\n");
        assertEquals(1, refused.getLine());
        RecognitionException unknownZone = loadError("\n/nozone/a = 1\n");
        assertEquals(2, unknownZone.getLine());
        RecognitionException leaf = loadError("/config/a = 1\n/config/a += 2\n");
        assertEquals(2, leaf.getLine());

        // A value missing at the end of the line still reports the file it was read from.
        RecognitionException syntax = loadError("/config/a = \n");
        assertTrue(syntax.getFilename().endsWith("test.config"));
        RecognitionException badChar = loadError("/config/a = 1\n/config/b = %\n");
        assertEquals(2, badChar.getLine());
    }

    @Test
    void parseFileChecksSyntaxWithoutLoading () throws Exception
    {
        Context context = new Context();
        // The Context is made global so any write parseFile made would be visible in it.
        GlobalContext.setContext(context);
        ConfigLoader.parseFile(TestApps.write(dir.resolve("good.config"),
            "/config/a = \"${undefined}\"\n@include \"missing.config\"\nx = ${/config/b}\n").toFile());
        // Undefined variables, missing includes and entry references pass, since nothing is
        // evaluated; nothing is written, not even /config/_files.
        assertFalse(context.zcontains("/config/a"));
        assertFalse(context.zcontains("/config/_files"));

        File bad = TestApps.write(dir.resolve("bad.config"), "/config/a = [1,\n").toFile();
        assertThrows(RuntimeException.class, () -> ConfigLoader.parseFile(bad));
        // A missing file gives a FileNotFoundException, unlike the RuntimeException a syntax error
        // gives.
        assertThrows(FileNotFoundException.class, () -> ConfigLoader.parseFile(new File(dir.toFile(), "none")));
    }
}
