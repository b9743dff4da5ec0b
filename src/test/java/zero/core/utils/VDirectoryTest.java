/*
 * Checks that VDirectory finds files across two roots in order: the test app made by
 * TestApps.start comes first, and the kernel root (the working directory) comes after it. A suffix
 * list lets a bare name match pom.xml in the kernel root, while missing names and paths that climb
 * out with ".." give null, and listFiles gathers a folder's files.
 */
package zero.core.utils;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.TestApps;

class VDirectoryTest
{
    @TempDir
    Path dir;

    @Test
    void filesAreFoundAcrossDependencyRootsInOrder () throws Exception
    {
        File app = TestApps.start(dir, "/config/a = 1\n");
        TestApps.write(dir.resolve("config/extra.txt"), "x");
        // The kernel root is taken as the process's working directory, where pom.xml lies.
        File kernel = new File("").getCanonicalFile();

        assertEquals(new File(app, "config/zero.config").getCanonicalFile(),
            VDirectory.getVFile("config/zero.config").getCanonicalFile());
        assertEquals(new File(kernel, "pom.xml").getCanonicalFile(),
            VDirectory.getVFile("pom", Arrays.asList(".txt", ".xml")).getCanonicalFile());
        assertNull(VDirectory.getVFile("nothing"));
        assertNull(VDirectory.getVFile("config/../pom.xml"));

        List<File> files = VDirectory.listFiles("config");
        // The two files are the app's zero.config and the extra.txt written above, both in the
        // app's config folder.
        assertEquals(2, files.size(), files.toString());
        for (File f : files)
            assertEquals(new File(app, "config").getCanonicalFile(), f.getParentFile().getCanonicalFile());
    }
}
