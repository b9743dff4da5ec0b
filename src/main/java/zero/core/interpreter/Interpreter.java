package zero.core.interpreter;

import java.io.FileNotFoundException;

import zero.core.events.HandlerInfo;

/**
 * Runs a handler for the event named at /event/_name.
 */
public interface Interpreter {
    public void invoke( HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException;
}
