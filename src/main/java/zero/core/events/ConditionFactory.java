package zero.core.events;

import java.io.StringReader;

import antlr.ANTLRException;
import antlr.TokenStreamRecognitionException;
import zero.core.events.antlr.ConditionLexer;
import zero.core.events.antlr.ConditionParser;

public class ConditionFactory
{
    /**
     * Parses {@code <uri> == <value>}. A lexer error reaches the caller as the lexer's own
     * RecognitionException, not wrapped in a TokenStreamRecognitionException.
     */
    public static Condition parse(String condition) throws ANTLRException
    {
        ConditionParser parser = new ConditionParser(new ConditionLexer(new StringReader(condition)));
        try
        {
            return parser.condition();
        }
        catch (TokenStreamRecognitionException x)
        {
            throw x.recog;
        }
    }
}
