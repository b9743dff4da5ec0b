/*
 * Tests the "user" zone, which PersistentZoneHandler keeps as JSON files under the application's
 * .zero/private/zones/<handler class>/user folder, and the MPFileLock that guards such files.
 * Calling TestApps.start again builds a new context that rereads the store, showing values survive
 * it. Other tests cover key locks between threads, invalidate, cleanup of an older file layout on
 * opening, and lock timeouts between instances.
 */
package zero.core.context.zones;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.TestApps;
import zero.core.context.GlobalContext;
import zero.core.utils.MPFileLock;

class PersistentZoneTest
{
    @TempDir
    Path dir;
    File store;

    @BeforeEach
    void start () throws Exception
    {
        File app = TestApps.start(dir, null);
        store = new File(app, ".zero/private/zones/" + PersistentZoneHandler.class.getName() + "/user");
    }

    private PersistentZoneHandler user ()
    {
        return (PersistentZoneHandler)GlobalContext.getContext().getZoneHandler("user");
    }

    @Test
    void valuesAreKeptAcrossContexts () throws Exception
    {
        assertTrue(GlobalContext.zput("/user/prefs", Map.of("theme", "dark", "tags", List.of("a"), "size", 3)));
        assertTrue(GlobalContext.zpost("/user/prefs#tags", "b"));
        assertTrue(GlobalContext.zput("/user/a/b/c", 1.5));
        // Each entry is one file, its path segments becoming folders: /user/a/b/c is a/b/c.json.
        assertTrue(new File(store, "prefs.json").isFile());
        assertTrue(new File(store, "a/b/c.json").isFile());

        TestApps.start(dir, null);
        assertEquals("dark", GlobalContext.zget("/user/prefs#theme"));
        assertEquals(Arrays.asList("a", "b"), GlobalContext.zget("/user/prefs#tags"));
        // Read back from JSON, the integer 3 comes back as a Long.
        assertEquals(3L, GlobalContext.<Object>zget("/user/prefs#size"));
        assertEquals(Arrays.asList("/user/a/b/c", "/user/prefs"), GlobalContext.zlistAll("/user"));

        assertTrue(GlobalContext.zdelete("/user/a/b/c"));
        // Deleting the only entry under a also removes the folders it leaves empty.
        assertFalse(new File(store, "a").exists());
        assertEquals("none", GlobalContext.zget("/user/a/b/c", "none"));
        assertFalse(GlobalContext.zput("/user", "x"));
    }

    @Test
    void aLockMakesOtherThreadsWait () throws Exception
    {
        PersistentZoneHandler user = user();
        List<String> order = new ArrayList<String>();
        assertTrue(user.lock("k"));
        Thread writer = new Thread(() -> {
            GlobalContext.zput("/user/k", "other");
            synchronized (order) { order.add("written"); }
        });
        writer.start();
        // The pause gives the writer time to block on the held key, so "written" can only follow
        // "unlocking".
        Thread.sleep(300);
        synchronized (order) { order.add("unlocking"); }
        assertTrue(user.unlock("k"));
        writer.join(5000);
        assertEquals(List.of("unlocking", "written"), order);
        assertEquals("other", GlobalContext.zget("/user/k"));

        // a lock left held is released at request end
        user.lock("left");
        // requestEnd lets go of keys still held, so unlock finds nothing and a reader on another
        // thread ends within the join's limit.
        user.requestEnd();
        assertFalse(user.unlock("left"));
        Thread reader = new Thread(() -> GlobalContext.zget("/user/k"));
        reader.start();
        reader.join(5000);
        assertFalse(reader.isAlive());
    }

    @Test
    void invalidateClearsTheValuesAndKeepsTheStore () throws Exception
    {
        GlobalContext.zput("/user/a/b", 1);
        GlobalContext.zput("/user/c", 2);
        user().invalidate();
        // Clearing a path that was never written is accepted without error.
        user().store.clear("/never/written");
        assertEquals(List.of(), GlobalContext.zlistAll("/user"));
        // The values go but the store's #.lck and store.v files stay, and the zone takes new
        // writes.
        assertTrue(new File(store, "#.lck").isFile() && new File(store, "store.v").isFile());
        assertTrue(GlobalContext.zput("/user/c", 3));
        assertEquals(3L, GlobalContext.<Object>zget("/user/c"));
    }

    @Test
    void theOlderLayoutIsCleanedOnOpening () throws Exception
    {
        Files.createDirectories(store.toPath().resolve("x"));
        TestApps.write(store.toPath().resolve("x/y.json"), "{\"v\": 1}");
        // Side files ending in .v and .lck are placed beside entries as well as in the store root.
        for (String name : new String[]{ "#.lck", "x/y.json.v", "x/y.json.lck", "z.json.v" })
            TestApps.write(store.toPath().resolve(name), "");

        TestApps.start(dir, null);
        assertEquals(1L, GlobalContext.<Object>zget("/user/x/y#v"));
        // Opening the store removes the side files, keeps the entry data and creates store.v.
        assertEquals(List.of("y.json"), Arrays.asList(new File(store, "x").list()));
        assertFalse(new File(store, "z.json.v").exists());
        assertTrue(new File(store, "store.v").exists());
    }

    @Test
    void aLockHeldElsewhereTimesOut () throws Exception
    {
        Object shared = new Object();
        File file = new File(dir.toFile(), "test.lck");
        MPFileLock first = new MPFileLock(file, shared, 100);
        MPFileLock second = new MPFileLock(file, shared, 100);
        // A second lock by the holder returns false; the other instance on the same lock object
        // waits its 100 ms and throws, without becoming valid.
        assertTrue(first.lock());
        assertFalse(first.lock());
        assertThrows(IllegalStateException.class, second::lock);
        assertFalse(second.isValid());
        assertTrue(first.unlock(false));
        assertTrue(second.lock());
        // After the lock passes to second, first is no longer the holder, so unlock returns false.
        assertFalse(first.unlock(false));

        // another store of this process on the same file waits too
        MPFileLock third = new MPFileLock(file, new Object(), 100);
        // third's own lock object is never held, so only the file lock stops it: the
        // OverlappingFileLockException is retried until the 100 ms deadline.
        assertThrows(IllegalStateException.class, third::lock);
        assertTrue(second.unlock(false));
        assertTrue(third.lock());
        assertTrue(third.unlock(false));
    }
}
