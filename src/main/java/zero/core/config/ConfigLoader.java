/*
 * Builds a Context from an application's resolved properties file and then feeds config files
 * through an ANTLR lexer and parser whose callbacks go to a Handler. initialize first runs
 * loadResolvedProperties, which records the root, name, runtime settings and the ordered
 * dependency list with each dependency's absolute root under /config/dependencies. It then loads
 * each dependency's config/zero.config into that same context. loadFile records each path once
 * under /config/_files and parses with a LoadHandler; parseFile runs the same parse with a
 * ParseHandler. processFile closes the reader whether or not the parse succeeds, and parser errors
 * are rethrown unchecked.
 */
package zero.core.config;

import antlr.ANTLRException;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;
import antlr.TokenStreamRecognitionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.antlr.Config2Lexer;
import zero.core.config.antlr.Config2Parser;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.FileUtils;
import zero.util.MapStack;
import zero.util.UTF8FileReader;

public class ConfigLoader
{
 
    private static final String CLASS_NAME = ConfigLoader.class.getCanonicalName();
    /**
     * Messages come from the zero.core.config.messages bundle, and this class only logs at FINE.
     */
    private static final Logger _logger = Logger.getLogger (CLASS_NAME, "zero.core.config.messages");

    
    /**
     * The new context is installed in GlobalContext before anything is loaded, so later
     * one-argument calls such as loadFile(String), which read GlobalContext, reach this same
     * context.
     */
    public static void initialize (String applicationRootDirectory)
    {
        Context context = new Context();
        GlobalContext.setContext(context);
        initialize (applicationRootDirectory, context);        
    }

    
    /**
     * The dependency list is read back only after loadResolvedProperties has filled it. The
     * application comes first, so its own zero.config loads before those of its dependencies, in
     * the order they were posted.
     */
    public static void initialize (String applicationRootDirectory, Context context)
    {
        loadResolvedProperties (applicationRootDirectory, context);
        
        // One variable stack, seeded with a single empty map, is handed to every file loaded
        // below. The two-argument loadFile builds a fresh one for each call instead.
        MapStack<String, Object> variables = new MapStack<String, Object>(2);
        variables.addLast(new HashMap<String, Object>());

        List<String> dependencies = context.zget("/config/dependencies");
        
        for(String dependency : dependencies)
        {
            // Each root is an absolute path, for example /apps/demo, which gives
            // /apps/demo/config/zero.config on a Unix-style file system.
            String dependencyRoot = context.zget("/config/dependencies/" + dependency);
            String fileName = dependencyRoot
                + File.separator + "config" + File.separator
                + "zero.config";
         
            // A dependency with no zero.config is skipped and only logged at FINE. Parse failures
            // arrive as RuntimeException, are not caught here, and stop the remaining
            // dependencies.
            try {
                loadFile (fileName, context, variables);
            }
            catch (java.io.FileNotFoundException x) {
                // file not found.  
                if(_logger.isLoggable (Level.FINE))
                    LogHelper.log (_logger, Level.FINE, CLASS_NAME, "initialize",
                            "Failed to find config file " + fileName);                
            }
        }
    }
    

    /**
     * Loads .zero/private/resolved.properties into the Context.
     * @param applicationRootDirectory  The zero application root directory that
     * contains the .zero directory.
     */
    public static void loadResolvedProperties (String applicationRootDirectory)
    {
        // getContext returns whatever setContext last stored, which starts as null, so a global
        // context must already be set.
        loadResolvedProperties(applicationRootDirectory, GlobalContext.getContext());
    }

    
    /**
     * Loads .zero/private/resolved.properties into the Context.
     * @param applicationRootDirectory  The zero application root directory that
     * contains the .zero directory.
     * @param context                   Context in which the properties are
     * loaded.
     */
    public static void loadResolvedProperties (String applicationRootDirectory, Context context)
    {
        // The canonical path gives one normalized directory, used both for /config/root and for
        // resolving relative dependency roots. An IOException here becomes a RuntimeException.
        String appRoot = getNormalizedPath(applicationRootDirectory);
        File resolvedPropertiesFile = new File (appRoot, ".zero/private/resolved.properties");

        // A missing or unreadable properties file fails with a RuntimeException naming the file.
        Properties resolvedProperties = loadProperties(resolvedPropertiesFile);
        
        // Extract basic run-time properties (dependencies, natives, classpath)
        
        String dependencyList = resolvedProperties.getProperty("dependencies");
        if(dependencyList == null)
        {
            throw new RuntimeException ("No dependencies found in " + resolvedPropertiesFile);
        }
        // The split does no trimming. For example, "myapp,libA,libB" gives three names, and each
        // name after the first is also looked up as a property key holding that dependency's root.
        String[] dependencies = dependencyList.split(",");
        String natives = resolvedProperties.getProperty("natives");
        String classpath = resolvedProperties.getProperty("classpath.cli");
        String bootstrapClasspath = resolvedProperties.getProperty("classpath.cli.bootstrap");

        // The ZERO_HOME environment variable wins over the zerohome property. If neither is set,
        // /config/zerohome is not written at all.
        String zerohome = System.getenv ("ZERO_HOME");
        if(zerohome == null)
            zerohome = resolvedProperties.getProperty("zerohome");

        String appName = dependencies[0];
        
        context.zput ("/config/root", appRoot);
        context.zput ("/config/name", appName);
        if(zerohome != null)
            context.zput ("/config/zerohome", zerohome);
        context.zput ("/config/runtime/natives", natives);
        context.zput ("/config/runtime/classpath", classpath);
        context.zput ("/config/runtime/bootstrapClasspath", bootstrapClasspath);
        
        // A new empty list is put before any posting, so the application name becomes its first
        // element.
        context.zput ("/config/dependencies", new ArrayList<String>());
        context.zpost ("/config/dependencies", appName);
        context.zput ("/config/dependencies/" + appName, appRoot);

        // First dependency is the application itself.  Skip it.
        for(int i=1; i<dependencies.length; i++)
        {
            String dependencyName = dependencies[i];
            String dependencyRoot = resolvedProperties.getProperty(dependencyName);
            
            // A dependency with no root property is left out of the list, so initialize never
            // looks for its config.
            if(dependencyRoot != null)
            {
                File f = new File(dependencyRoot);
                // A relative root resolves against appRoot. For example, "../lib" with appRoot
                // /apps/demo becomes /apps/demo/../lib, because getAbsolutePath does not collapse
                // "..".
                if(!FileUtils.isAbsolute (f))
                    f = new File (appRoot, dependencyRoot);
                String path = f.getAbsolutePath();
                // The name is appended to the list and its root is stored under its own key, which
                // is where initialize reads it back.
                context.zpost ("/config/dependencies", dependencyName);
                context.zput ("/config/dependencies/" + dependencyName, path);
            }
        }
    }

    
    private static String getNormalizedPath (String applicationRootDirectory)
    {
        try {
            return new File(applicationRootDirectory).getCanonicalPath();
        } 
        catch(java.io.IOException x) {
            throw new RuntimeException (x);
        }
    }

    
    private static Properties loadProperties (File f)
    {
        // Try-with-resources closes the stream even when load throws. Properties.load on a stream
        // reads ISO 8859-1 text.
        try (InputStream is = new FileInputStream(f)) {
            Properties resolvedProperties = new Properties ();
            resolvedProperties.load(is);
            return resolvedProperties;
        } catch(IOException e)
        {
            throw new RuntimeException ("Failed while loading " + f, e);
        }
    }


    public static void loadFile (String path)
            throws FileNotFoundException
    {
        loadFile(path, GlobalContext.getContext());
    }


    /**
     * Loads a zero.config file.
     * 
     * @param path          The path of the zero.config file
     * @param context       The Zero context in which to load the config file
     * @throws FileNotFoundException
     */
    public static void loadFile (String path, Context context)
            throws FileNotFoundException
    {
        // A fresh single-map variable stack is used, so nothing set by earlier loads is carried
        // over.
        MapStack<String, Object> variables = new MapStack<String, Object>(2);
        variables.addLast(new HashMap<String, Object>());
        loadFile(path, context, variables);
    }
    
    
    public static void loadFile (String path, Context context, MapStack<String, Object> variables)
            throws FileNotFoundException
    {
        // Only opening the reader can raise FileNotFoundException, since the four-argument
        // overload declares none.
        loadFile(new UTF8FileReader(path), path, context, variables);
    }

    
    /**
     * The reader supplies the content, while path is used only for the /config/_files record and
     * as the file name on parser errors.
     */
    public static void loadFile (Reader reader, String path, Context context,
            MapStack<String, Object> variables)
    {

        // /config/_files holds distinct paths in first-load order. Loading the same path again
        // parses it again but does not record it twice.
        List<String> files = context.zget("/config/_files");
        if(files == null)
        {
            files = new java.util.ArrayList<String>();
            files.add(path);
            context.zput("/config/_files", files);
        }
        else
        {
            if(!files.contains(path))
                context.zpost("/config/_files", path);
        }
        
        try {
            Handler handler = new LoadHandler (path, context, variables);
            processFile(reader, handler);
        }
        catch (antlr.RecognitionException x)
        {
            // A file name the parser already set is kept. Only an unset one is filled with this
            // path before the error is rethrown unchecked.
            if (x.fileName == null)
                x.fileName = path;
            throw new RuntimeException(x);
        }
        catch (antlr.TokenStreamRecognitionException x)
        {
            // This exception wraps a RecognitionException in recog, and its file name is filled in
            // the same way. Both specific catches must come before ANTLRException, their common
            // superclass.
            if (x.recog.fileName == null)
                x.recog.fileName = path;
            throw new RuntimeException(x);
        }
        catch (ANTLRException x)
        {
            throw new RuntimeException(x);
        }        
    }

    
    /**
     * The file is parsed with a ParseHandler and no context is involved. If opening the reader
     * fails, nothing is parsed and FileNotFoundException reaches the caller.
     */
    public static void parseFile (File configFile) throws FileNotFoundException
    {
        Reader reader = null;
        try {
            reader = new zero.util.UTF8FileReader(configFile);
            Handler handler = new ParseHandler ();
            processFile(reader, handler);
        }
        catch (ANTLRException x) {
            throw new RuntimeException(x);
        }
    }
    

    /**
     * The handler is attached to the lexer, and the parser's config rule drives the whole parse.
     * The finally block closes the reader on success and on failure.
     */
    private static void processFile (Reader reader, Handler handler)
            throws ANTLRException
    {
        try {
            Config2Lexer configLexer = new Config2Lexer(reader);
            configLexer.setHandler (handler);
            Config2Parser parser = new Config2Parser(configLexer);
            parser.config();
        }
        finally {
            try {
                if (reader != null)
                    reader.close();
            }
            catch (IOException e) {
                // A failed close is only logged, so it never hides an exception thrown by the
                // parse.
                if (_logger.isLoggable(Level.FINE))
                    LogHelper.log (_logger, Level.FINE, CLASS_NAME, "processFile", "Failed to close input stream", e);
            }
        }
    }
      
    
    /**
     * Callbacks made during a parse through the lexer's handler: resolving references, setting or
     * appending context entries and variables, including other files, converting number tokens,
     * and building the maps, pairs and lists that make up values.
     */
    public static interface Handler
    {
        public Object getReference (Token id);
        public String getReferenceValue (Token id) throws RecognitionException;
        public void gcSet (Token id, String path, Object value) throws RecognitionException;
        public void gcAppend (Token id, String path, Object value) throws RecognitionException;
        public void variableSet (Token id, Object value) throws RecognitionException;
        /**
         * The optional flag marks an include whose file may be missing.
         */
        public void includeFile (Token t, Object fname, boolean optional) throws TokenStreamException, RecognitionException;
        public Number number (Token s);
        
        public Object[] newPair (Object key, Object value);
        public Map<Object, Object> newMap ();
        public void mapPut (Map<Object, Object> map, Object[] pair);
        public List<Object> newList ();
        public void listAdd (List<Object> list, Object value);
    }

}
