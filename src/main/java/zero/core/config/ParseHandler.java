package zero.core.config;

import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenStreamException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the values of a config file and does nothing else, so a file can be checked without
 * loading it: references resolve to nothing and includes are not followed.
 */
public class ParseHandler implements ConfigLoader.Handler
{

    public Object getReference (Token id)
    {
        return null;
    }


    public String getReferenceValue (Token id) throws RecognitionException
    {
        return "";
    }


    public void gcSet (Token id, String path, Object value) throws RecognitionException
    {
    }


    public void gcAppend (Token id, String path, Object value) throws RecognitionException
    {
    }


    public void variableSet (Token id, Object value) throws RecognitionException
    {
    }


    public void includeFile (Token t, Object fname, boolean optional) throws TokenStreamException, RecognitionException
    {
    }


    /**
     * Integers become Long and decimals Double.
     */
    public Number number (Token s)
    {
        String text = s.getText();
        if (text.indexOf('.') != -1 || text.indexOf('e') != -1 || text.indexOf('E') != -1)
            return Double.valueOf(text);
        return Long.valueOf(text);
    }


    public Object[] newPair (Object key, Object value)
    {
        return new Object[] { key, value };
    }


    public Map<Object, Object> newMap ()
    {
        return new LinkedHashMap<Object, Object>();
    }


    public void mapPut (Map<Object, Object> map, Object[] pair)
    {
        map.put(pair[0], pair[1]);
    }


    public List<Object> newList ()
    {
        return new ArrayList<Object>();
    }


    public void listAdd (List<Object> list, Object value)
    {
        list.add(value);
    }
}
