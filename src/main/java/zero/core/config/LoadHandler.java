package zero.core.config;

import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;

import java.io.File;
import java.io.FileNotFoundException;

import zero.core.context.Context;
import zero.core.utils.FileUtils;
import zero.util.MapStack;

/**
 * Loads a config file into a context: URIs are set and appended to, variables are set in the
 * shared variables stack, references are resolved and includes are loaded. Whatever fails is a
 * RecognitionException at the token's line and column in this file.
 */
public class LoadHandler extends ParseHandler
{
    private String _path;
    private Context _context;
    private MapStack<String, Object> _variables;


    public LoadHandler (String path, Context context, MapStack<String, Object> variables)
    {
        _path = path;
        _context = context;
        _variables = variables;
    }


    /**
     * A name starting with '/' is a context URI, any other a variable. An undefined reference
     * gives null.
     */
    @Override
    public Object getReference (Token id)
    {
        Object value = resolve(id.getText());
        return value == Context.NO_VALUE ? null : value;
    }


    @Override
    public String getReferenceValue (Token id) throws RecognitionException
    {
        Object value = resolve(id.getText());
        if (value == Context.NO_VALUE)
            throw error(id, "Undefined reference ${" + id.getText() + "}");
        return String.valueOf(value);
    }


    private Object resolve (String name)
    {
        if (name.startsWith("/"))
            return _context.zget(name, Context.NO_VALUE);
        if (_variables.containsKey(name))
            return _variables.get(name);
        return Context.NO_VALUE;
    }


    @Override
    public void gcSet (Token id, String path, Object value) throws RecognitionException
    {
        update(id, path, value, false);
    }


    @Override
    public void gcAppend (Token id, String path, Object value) throws RecognitionException
    {
        update(id, path, value, true);
    }


    /**
     * A false from the context or an IllegalArgumentException, such as an unknown zone, is an
     * error at the URI's token.
     */
    private void update (Token id, String path, Object value, boolean append) throws RecognitionException
    {
        String failure = (append ? "Unable to append to " : "Unable to set ") + path;
        boolean done;
        try {
            done = append ? _context.zpost(path, value) : _context.zput(path, value);
        }
        catch (IllegalArgumentException x) {
            throw error(id, failure + ": " + x.getMessage());
        }
        if (!done)
            throw error(id, failure);
    }


    @Override
    public void variableSet (Token id, Object value) throws RecognitionException
    {
        _variables.put(id.getText(), value);
    }


    /**
     * A relative name is taken from the including file's folder. A missing optional include is
     * skipped.
     */
    @Override
    public void includeFile (Token t, Object fname, boolean optional) throws TokenStreamException, RecognitionException
    {
        File file = new File(String.valueOf(fname));
        if (!FileUtils.isAbsolute(file))
            file = new File(new File(_path).getParentFile(), file.getPath());
        try {
            ConfigLoader.loadFile(file.getPath(), _context, _variables);
        }
        catch (FileNotFoundException x) {
            if (!optional)
                throw error(t, "Include file not found: " + file);
        }
    }


    private RecognitionException error (Token t, String message)
    {
        return new RecognitionException(message, _path, t.getLine(), t.getColumn());
    }
}
