package zero.core.utils;

import java.io.File;

public class FileUtils
{
    /**
     * True for a path that does not depend on the current directory.
     */
    public static boolean isAbsolute (File f)
    {
        return f.isAbsolute();
    }
}
