// The zero.config language. The lexer expands ${...} references inside strings through the
// handler; the parser hands every assignment, append, include and value to the handler.
header {
package zero.core.config.antlr;
}

{
import java.util.List;
import java.util.Map;

import zero.core.config.ConfigLoader;
}
class Config2Parser extends Parser;
options {
    k = 2;
    exportVocab = Config2;
    defaultErrorHandler = false;
}
{
    private Config2Lexer lexer;

    public Config2Parser (Config2Lexer lexer)
    {
        this((TokenStream)lexer);
        this.lexer = lexer;
    }

    private ConfigLoader.Handler handler ()
    {
        return lexer.getHandler();
    }
}

config
    :   (statement)* EOF
    ;

statement
    { Object v = null; }
    :   u:URI
        (   ASSIGN v=value { handler().gcSet(u, u.getText(), v); }
        |   APPEND v=value { handler().gcAppend(u, u.getText(), v); }
        )
    |   i:ID ASSIGN v=value { handler().variableSet(i, v); }
    |   inc:INCLUDE v=value { handler().includeFile(inc, v, inc.getText().endsWith("?")); }
    ;

value returns [Object v = null]
    :   s:STRING { v = s.getText(); }
    |   n:NUMBER { v = handler().number(n); }
    |   "true" { v = Boolean.TRUE; }
    |   "false" { v = Boolean.FALSE; }
    |   "null"
    |   r:REF { v = handler().getReference(r); }
    |   v=map
    |   v=list
    ;

map returns [Map m = null]
    { Object[] p = null; }
    :   LBRACE { m = handler().newMap(); }
        (   p=pair { handler().mapPut(m, p); }
            ( COMMA p=pair { handler().mapPut(m, p); } )*
        )?
        RBRACE
    ;

pair returns [Object[] p = null]
    { Object v = null; }
    :   k:STRING COLON v=value { p = handler().newPair(k.getText(), v); }
    ;

list returns [List l = null]
    { Object v = null; }
    :   LBRACK { l = handler().newList(); }
        (   v=value { handler().listAdd(l, v); }
            ( COMMA v=value { handler().listAdd(l, v); } )*
        )?
        RBRACK
    ;


{
import zero.core.config.ConfigLoader;
}
class Config2Lexer extends Lexer;
options {
    k = 2;
    exportVocab = Config2;
    testLiterals = false;
    charVocabulary = '\u0000'..'\uFFFE';
}
{
    private ConfigLoader.Handler handler;

    public void setHandler (ConfigLoader.Handler handler)
    {
        this.handler = handler;
    }

    public ConfigLoader.Handler getHandler ()
    {
        return handler;
    }
}

WS
    :   (   ' ' | '\t' | '\f'
        |   ( "\r\n" | '\r' | '\n' ) { newline(); }
        )+
        { $setType(Token.SKIP); }
    ;

COMMENT
    :   '#' (~('\n' | '\r'))*
        { $setType(Token.SKIP); }
    ;

LBRACE : '{' ;
RBRACE : '}' ;
LBRACK : '[' ;
RBRACK : ']' ;
COMMA : ',' ;
COLON : ':' ;
ASSIGN : '=' ;
APPEND : "+=" ;

INCLUDE
    :   "@include" ('?')?
    ;

// A context URI, with an optional #value path.
URI
    :   '/' (~(' ' | '\t' | '\f' | '\r' | '\n' | '=' | '+' | '"' | '{' | '}' | '[' | ']' | ',' | '$'))*
    ;

ID
    options { testLiterals = true; }
    :   ('a'..'z' | 'A'..'Z' | '_') ('a'..'z' | 'A'..'Z' | '_' | '0'..'9' | '.' | '-')*
    ;

NUMBER
    :   ('-')? ('0'..'9')+ ('.' ('0'..'9')+)? (('e' | 'E') ('+' | '-')? ('0'..'9')+)?
    ;

// A whole value taken from a variable or a context URI: ${name} or ${/uri}.
REF
    :   '$'! '{'! REF_NAME '}'!
    ;

protected
REF_NAME
    :   (~('}' | '"' | '\r' | '\n'))+
    ;

// The quotes are dropped, escapes are translated and ${...} references are replaced by their
// values.
STRING
    :   '"'!
        (   ESC
        |   ('$' '{') => '$'! '{'! name:REF_NAME! '}'!
            { text.append(handler.getReferenceValue(name)); }
        |   '$'
        |   ~('"' | '\\' | '$' | '\r' | '\n')
        )*
        '"'!
    ;

protected
ESC
    :   '\\'!
        (   'n'! { text.append('\n'); }
        |   't'! { text.append('\t'); }
        |   '"'
        |   '\\'
        )
    ;
