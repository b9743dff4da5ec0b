package zero.core.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.kernel.context.GlobalContextURIs.Config;

public class VDirectory {
    public static List<File> listFiles( String virtualizedFilePath) {
        return listFiles( virtualizedFilePath, null);
    }
    
    /**
     * Config.dependencies must be set in the global context. Iterating a null list throws
     * NullPointerException.
     */
    public static List<File> listFiles( String virtualizedFilePath, FileFilter filter) {
        List<File> results = new ArrayList<File>();
        List<String> vpaths = new ArrayList<String>();

        // Collect the children one dependency at a time; earlier dependencies take precedence
        List<String> listOfDependencies = GlobalContext.zget( Config.dependencies);
        for ( String dependency : listOfDependencies) {
            String dependencyRoot = GlobalContext.zget( Config.dependencies + '/' + dependency);
            File root = new File( dependencyRoot, virtualizedFilePath);
            if ( root.exists()) {
                // A null filter accepts every child.
                File[] children = root.listFiles( filter);
                if ( children == null) {
                    // not a directory or not readable
                    continue;
                }
                for ( File child : children) {
                    String path = child.getPath();
                    // The path is made relative to the dependency root: root "/a/dep" with child
                    // "/a/dep/x/y.txt" gives "x/y.txt".
                    String vpath = path.substring( dependencyRoot.length() + 1);
                    // The first dependency to supply a relative path wins. Same-named files in
                    // later roots are dropped.
                    if ( !vpaths.contains( vpath)) {
                        vpaths.add( vpath);
                        results.add( child);
                    }
                }
            }
        }

        return results;
    }
    
    public static File getVFile( String virtualizedFilePath) {
        return getVFile( virtualizedFilePath, null);
    }
    
    public static File getVFile( String virtualizedFilePath, List<String> extensions) {
        // Uses the current thread's global context.
        return getVFile( virtualizedFilePath, extensions, GlobalContext.getContext());
    }
    
    /**
     * Converts virtualized file paths to real file paths.  For example, if root of the application is
     * on /home/app/myapp and the file you are looking for in /home/app/myapp/admin/pages/users/index.ssp
     * you can just pass in "admin/pages/users/index.ssp" and this will return you the correct file.
     * The dependency roots are searched in the order of the dependency list and the first match wins.
     * @param virtualizedFilePath A relative path
     * @param extensions A list of extensions to try appended to the path, or null for an exact match
     * @param context The context holding the dependency configuration
     * @return The real file path to the item or null if none is found
     */
    public static File getVFile( String virtualizedFilePath, List<String> extensions, Context context) {
        // Now find the script file one directory at a time following order of precedence
        List<String> listOfDependencies = context.zget( Config.dependencies);
        for ( String dependency : listOfDependencies) {
            String dependencyRoot = context.zget( Config.dependencies + '/' + dependency);
            File f = getFileInDirectory( dependencyRoot, virtualizedFilePath, extensions);
            // The first root that yields a file wins, so the order of the dependency list sets
            // precedence.
            if ( f != null) {
                return f;
            }
        }

        return null;
    }

    private static final boolean isWindows = File.separatorChar == '\\';
    private static final String MAC_OS = "mac os";
    /**
     * Case-insensitive prefix test, so "Mac OS X" matches.
     */
    private static final boolean isMac = System.getProperty("os.name").regionMatches( true, 0, MAC_OS, 0, MAC_OS.length());
    
    private static File getFileInDirectory( String dependencyRoot, String virtualizedFilePath, List<String> extensions) {
        if ( extensions == null) {
            // we do an exact match
            File f = new File( dependencyRoot, virtualizedFilePath);
            if ( f.exists()) {
                // On Mac and Windows, or when the path contains "..", the file is
                // only accepted if its canonical path still ends with the requested path
                if ( isMac || isWindows || virtualizedFilePath.contains( "..")) {
                    try {
                        String path = f.getCanonicalPath();
                        if ( isWindows) {
                            // Both sides are compared with '/' so the suffix test works on
                            // Windows.
                            path = path.replace( '\\', '/');
                            virtualizedFilePath = virtualizedFilePath.replace( '\\', '/');
                        }
                        if ( path.endsWith( virtualizedFilePath)) {
                            return f;
                        }
                        // A mismatch ends the search in this root with null. getVFile then tries
                        // the next dependency.
                        return null;
                    } catch ( IOException e) {
                        // Shouldn't happen but if it does, then return null
                        return null;
                    }
                }
                return f;
            }
        } else {
            File depRoot = new File( dependencyRoot);
            boolean canonicalize = virtualizedFilePath.contains( "..");
            
            // Try each extension in order
            for ( String extension : extensions) {
                // The extension is appended as given: "index" with ".ssp" gives "index.ssp".
                // Extensions are tried in list order.
                File scriptFile = new File( depRoot, virtualizedFilePath + extension);
                if ( scriptFile.exists()) {
                    if ( isMac || isWindows || canonicalize) {
                        try {
                            String path = scriptFile.getCanonicalPath();
                            if ( isWindows) {
                                path = path.replace( '\\', '/');
                                // The reassignment persists for later extensions, which is
                                // harmless because the replace is idempotent.
                                virtualizedFilePath = virtualizedFilePath.replace( '\\', '/');
                            }
                            // Unlike the exact-match branch, a mismatch falls through to the next
                            // extension. An IOException still ends this root with null.
                            if ( path.endsWith( virtualizedFilePath + extension)) {
                                return scriptFile;
                            }
                        } catch ( IOException e) {
                            // If the path can't be resolved, return null
                            return null;
                        }
                    } else {
                        return scriptFile;
                    }
                }
            }
        }
        return null;
    }

}
