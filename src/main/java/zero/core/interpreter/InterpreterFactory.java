package zero.core.interpreter;

public class InterpreterFactory {
    /**
     * @return a JavaInterpreter for a handler name ending in ".class", null for any other
     */
    public static Interpreter create( String handler) {
        if ( handler.endsWith( ".class")) {
            return new JavaInterpreter();
        }
        return null;
    }
}
