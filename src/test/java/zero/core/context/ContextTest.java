/*
 * Tests Context paths through GlobalContext, each test starting a fresh application that adds an
 * "extra" zone by config. A path is /zone/key, and "#" starts a value path that walks maps by key
 * and lists by index inside the entry's value. The tests cover reads and edits through value
 * paths, which updates are refused or throw, listing and dumping, and which zones are shared or
 * kept per thread. inThread runs a check on a second thread and reports its failure on the test
 * thread, where JUnit sees it.
 */
package zero.core.context;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.TestApps;
import zero.core.context.zones.ThreadData;
import zero.core.context.zones.ZoneHandler;

class ContextTest
{
    @TempDir
    Path dir;

    @BeforeEach
    void start () throws Exception
    {
        // Runs before each test, so every test gets a new application in its own temporary
        // directory, with "extra" handled by ConfigZoneHandler.
        TestApps.start(dir, "/config/zoneHandlers += { \"extra\": \"zero.core.context.zones.ConfigZoneHandler\" }\n");
    }

    private static Map<String, Object> cart ()
    {
        // Built anew on each call, with an ArrayList for items so value paths can change it;
        // comparing against cart() later shows an entry was left untouched.
        Map<String, Object> cart = new LinkedHashMap<String, Object>();
        cart.put("items", new ArrayList<Object>(Arrays.asList("apple", "pear")));
        Map<String, Object> owner = new HashMap<String, Object>();
        owner.put("name", "ann");
        cart.put("owner", owner);
        return cart;
    }

    private static void inThread (Runnable r) throws InterruptedException
    {
        AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Thread t = new Thread(() -> {
            try { r.run(); } catch (Throwable x) { failure.set(x); }
        });
        t.start();
        // join makes the other thread's work finish before this thread checks its outcome or reads
        // what it wrote.
        t.join();
        if (failure.get() != null)
            fail(failure.get());
    }

    @Test
    void valuePathsReadAndChangeOneMember ()
    {
        assertTrue(GlobalContext.zput("/app/cart", cart()));
        // "#items/0" indexes the list by number and "#owner/name" looks up the map key.
        assertEquals("apple", GlobalContext.zget("/app/cart#items/0"));
        assertEquals("ann", GlobalContext.zget("/app/cart#owner/name"));

        assertTrue(GlobalContext.zput("/app/cart#items/1", "plum"));
        assertTrue(GlobalContext.zput("/app/cart#owner/name", "bob"));
        // zpost appends to a list and merges into a map; after the later delete of name, owner
        // holds only age 3.
        assertTrue(GlobalContext.zpost("/app/cart#items", "fig"));
        assertTrue(GlobalContext.zpost("/app/cart#owner", Map.of("age", 3)));
        assertTrue(GlobalContext.zdelete("/app/cart#items/0"));
        assertTrue(GlobalContext.zdelete("/app/cart#owner/name"));
        assertEquals(Arrays.asList("plum", "fig"), GlobalContext.zget("/app/cart#items"));
        assertEquals(Map.of("age", 3), GlobalContext.zget("/app/cart#owner"));

        // A missing key, an index past the end, a non-numeric index and a path through a leaf all
        // give the default instead of failing.
        assertEquals("none", GlobalContext.zget("/app/cart#owner/missing", "none"));
        assertEquals("none", GlobalContext.zget("/app/cart#items/7", "none"));
        assertEquals("none", GlobalContext.zget("/app/cart#items/x", "none"));
        assertEquals("none", GlobalContext.zget("/app/cart#owner/age/deeper", "none"));
        assertEquals("none", GlobalContext.zget("/app/nothing", "none"));
    }

    @Test
    void refusedAndMissingUpdates ()
    {
        GlobalContext.zput("/app/cart", cart());
        GlobalContext.zput("/app/name", "shop");

        // put, post and delete on a zone itself return false; so do putting past the end of a
        // list, through a missing member, or through a string.
        assertFalse(GlobalContext.zput("/config", "x"));
        assertFalse(GlobalContext.zpost("/app", "x"));
        assertFalse(GlobalContext.zdelete("/app"));
        assertFalse(GlobalContext.zput("/app/cart#items/9", "x"));
        assertFalse(GlobalContext.zput("/app/cart#nowhere/deeper", "x"));
        assertFalse(GlobalContext.zput("/app/name#x", "y"));
        // a value path through a leaf is refused even when the leaf is the new value's very object
        GlobalContext.zput("/app/m", new HashMap<String, Object>(Map.of("n", 1L)));
        assertFalse(GlobalContext.zput("/app/m#n/x", 1L));
        assertEquals(Map.of("n", 1L), GlobalContext.zget("/app/m"));
        assertFalse(GlobalContext.zpost("/app/name", "y"));
        assertFalse(GlobalContext.zpost("/app/cart", "not a map"));
        // A value path into a missing entry throws, as does putting into an unknown zone; reading
        // that zone gives the default and deleting gives false.
        assertThrows(IllegalArgumentException.class, () -> GlobalContext.zput("/app/none#x", "y"));
        assertThrows(IllegalArgumentException.class, () -> GlobalContext.zpost("/app/none#x", "y"));
        assertThrows(IllegalArgumentException.class, () -> GlobalContext.zput("/nozone/a", "y"));
        assertEquals("default", GlobalContext.zget("/nozone/a", "default"));
        assertFalse(GlobalContext.zdelete("/nozone/a"));

        // deleting a member that is not there leaves the entry as it was
        assertTrue(GlobalContext.zdelete("/app/cart#nowhere"));
        assertTrue(GlobalContext.zdelete("/app/cart#items/9"));
        assertTrue(GlobalContext.zdelete("/app/name#x"));
        assertEquals(cart(), GlobalContext.zget("/app/cart"));
        assertEquals("shop", GlobalContext.zget("/app/name"));

        assertTrue(GlobalContext.zdelete("/app/cart"));
        assertFalse(GlobalContext.zcontains("/app/cart"));
        // The second delete is false because the entry itself is gone.
        assertFalse(GlobalContext.zdelete("/app/cart"));
        // a missing member is created on the last segment, as a missing entry is
        GlobalContext.zput("/app/map", new HashMap<String, Object>());
        assertTrue(GlobalContext.zpost("/app/map#list", new ArrayList<Object>(List.of(1))));
        assertEquals(List.of(1), GlobalContext.zget("/app/map#list"));
    }

    @Test
    void listingAndDumpingZones ()
    {
        GlobalContext.zput("/app/cart", cart());
        GlobalContext.zput("/app/a/b", 1);
        GlobalContext.zput("/app/a/c", 2);
        GlobalContext.zput("/extra/x", "y");

        // zlist gives the full paths of direct children, sorted, including the zone entry "/app"
        // and "/app/a", which only holds children; zlistAll with false gives every entry relative
        // to the path, "" being the path itself.
        assertEquals(Arrays.asList("/app", "/app/a", "/app/cart"), GlobalContext.zlist("/app"));
        assertEquals(Arrays.asList("", "a/b", "a/c", "cart"), GlobalContext.zlistAll("/app", false));
        assertEquals(Arrays.asList("b", "c"), GlobalContext.zlistAll("/app/a", false));
        String dump = GlobalContext.zdump("/app/a");
        assertTrue(dump.contains("/app/a/b : 1\n") && dump.contains("/app/a/c : 2\n"), dump);
        // The zone root dumps as "zone app".
        assertTrue(GlobalContext.zdump("/app").contains("/app : zone app\n"));

        // Listing "/" gives zone names, with no leading slash when the flag is false.
        List<String> zones = GlobalContext.zlist("/", false);
        assertTrue(zones.containsAll(Arrays.asList("app", "config", "extra", "user")), zones.toString());
        assertEquals(List.of(), GlobalContext.zlist("/nozone"));
        assertThrows(IllegalArgumentException.class, () -> GlobalContext.zlist("/app#x"));
        // "x-z" sorts between "x" and "x/y", and "x" is still listed once, in sorted order
        GlobalContext.zput("/tmp/t/x", 1);
        GlobalContext.zput("/tmp/t/x/y", 2);
        GlobalContext.zput("/tmp/t/x-z", 3);
        assertEquals(Arrays.asList("/tmp/t/x", "/tmp/t/x-z"), GlobalContext.zlist("/tmp/t"));

        // "/app/a" itself holds nothing, so only its children go
        assertFalse(GlobalContext.zdelete("/app/a", true));
        // Once its children are gone, "/app/a" drops out of the listing.
        assertEquals(Arrays.asList("/app", "/app/cart"), GlobalContext.zlist("/app"));
    }

    @Test
    void zonesAreSharedOrKeptPerThread () throws Exception
    {
        ZoneHandler handler = GlobalContext.getContext().getZoneHandler("tmp");
        assertTrue(handler.isAvailable());
        assertEquals("tmp", handler.getName());

        GlobalContext.zput("/tmp/shared", "main");
        GlobalContext.zput("/request/mine", "main");
        GlobalContext.zput("/event/mine", "main");
        // tmp is shared with the other thread, while request and event start empty there and its
        // write to request leaves this thread's value as it was.
        inThread(() -> {
            assertEquals("main", GlobalContext.zget("/tmp/shared"));
            assertNull(GlobalContext.zget("/request/mine"));
            assertNull(GlobalContext.zget("/event/mine"));
            GlobalContext.zput("/request/mine", "other");
            GlobalContext.zput("/tmp/shared", "other");
        });
        assertEquals("main", GlobalContext.zget("/request/mine"));
        assertEquals("other", GlobalContext.zget("/tmp/shared"));
        GlobalContext.getContext().getZoneHandler("request").deactivate();
        GlobalContext.getContext().getZoneHandler("event").deactivate();
    }

    @Test
    void threadDataUsesTheRequestZoneWhileItIsActive () throws Exception
    {
        // While the request zone is inactive, ThreadData keeps values for the thread; the put does
        // not activate the zone.
        ThreadData<String> data = new ThreadData<String>("test");
        ZoneHandler request = GlobalContext.getContext().getZoneRegistry().getZoneHandler("request");
        request.deactivate();
        data.put("k", "thread");
        assertFalse(request.isAvailable());

        // Once active, gets and puts go to /request/.zero/threadData/test, which starts empty and
        // which another thread does not see.
        request.activate();
        assertNull(data.get("k"));
        data.put("k", "request");
        assertEquals(Map.of("k", "request"), GlobalContext.zget("/request/.zero/threadData/test"));
        inThread(() -> assertNull(data.get("k")));

        request.deactivate();
        // After deactivation the thread's own value, "thread", is seen again.
        assertEquals("thread", data.get("k"));
        data.clear();
        assertNull(data.get("k"));
    }
}
