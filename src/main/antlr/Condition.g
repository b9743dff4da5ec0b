// Handler conditions: <uri> == <value>, the value a bare word or a double-quoted string.
header {
package zero.core.events.antlr;
}

{
import zero.core.events.Condition;
import zero.core.events.SelectorCondition;
}
class ConditionParser extends Parser;
options {
    k = 1;
    exportVocab = Condition;
    defaultErrorHandler = false;
}

condition returns [Condition c = null]
    :   u:WORD EQ
        (   v:WORD { c = new SelectorCondition(u.getText(), v.getText()); }
        |   s:STRING { c = new SelectorCondition(u.getText(), s.getText()); }
        )
        EOF
    ;


class ConditionLexer extends Lexer;
options {
    k = 2;
    exportVocab = Condition;
    charVocabulary = '\u0000'..'\uFFFE';
}

WS
    :   (' ' | '\t' | '\r' | '\n')+
        { $setType(Token.SKIP); }
    ;

EQ : "==" ;

STRING
    :   '"'! (('\\'! '"') | ~('"' | '\\'))* '"'!
    ;

WORD
    :   (~(' ' | '\t' | '\r' | '\n' | '=' | '"'))+
    ;
