/*
 * A mutable record of one registered handler, with public fields. equals and hashCode cover the
 * same four fields, so filling interpreterData changes neither. Changing one of the other four
 * after the record is in a hash-based collection leaves it under its old hash.
 */
package zero.core.events;

import java.util.Map;
import java.util.Objects;

import zero.core.interpreter.Interpreter;

/**
 * One registered handler. Two records are equal when handler, instanceData, condition and
 * interpreter are; interpreterData is the interpreter's own cache.
 */
public class HandlerInfo
{
    public String handler;
    public Map<String, Object> instanceData;
    public Condition condition;
    public Interpreter interpreter;
    public Object interpreterData;

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof HandlerInfo))
            return false;
        HandlerInfo other = (HandlerInfo) o;
        // Objects.equals lets any of the four fields be null; two records with all four null are
        // equal.
        return Objects.equals(handler, other.handler) && Objects.equals(instanceData, other.instanceData)
            && Objects.equals(condition, other.condition) && Objects.equals(interpreter, other.interpreter);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(handler, instanceData, condition, interpreter);
    }

    @Override
    public String toString()
    {
        return "handler=" + handler + " condition=" + condition + " instanceData=" + instanceData;
    }
}
