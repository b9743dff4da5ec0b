package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logs through a Logger with source class and method. The message is a key of the logger's
 * resource bundle or plain text; the record carries the bundle, so keys are localised when the
 * record is formatted and plain text is printed as it is.
 */
public class LogHelper
{
    public static void log (Logger logger, Level level, String sourceClass, String sourceMethod, String msg)
    {
        log(logger, level, sourceClass, sourceMethod, msg, (Object[])null, null);
    }


    public static void log (Logger logger, Level level, String sourceClass, String sourceMethod, String msg, Object[] params)
    {
        log(logger, level, sourceClass, sourceMethod, msg, params, null);
    }


    public static void log (Logger logger, Level level, String sourceClass, String sourceMethod, String msg, Object param)
    {
        log(logger, level, sourceClass, sourceMethod, msg, new Object[]{param}, null);
    }


    public static void log (Logger logger, Level level, String sourceClass, String sourceMethod, String msg, Throwable thrown)
    {
        log(logger, level, sourceClass, sourceMethod, msg, (Object[])null, thrown);
    }


    public static void log (Logger logger, Level level, String sourceClass, String sourceMethod, String msg, Object param, Throwable thrown)
    {
        log(logger, level, sourceClass, sourceMethod, msg, new Object[]{param}, thrown);
    }


    public static void log (Logger logger, Level level, String sourceClass, String sourceMethod, String msg, Object[] params, Throwable thrown)
    {
        if (!logger.isLoggable(level))
            return;

        LogRecord record = new LogRecord(level, msg);
        record.setLoggerName(logger.getName());
        record.setSourceClassName(sourceClass);
        record.setSourceMethodName(sourceMethod);
        record.setParameters(params);
        record.setThrown(thrown);
        record.setResourceBundle(logger.getResourceBundle());
        record.setResourceBundleName(logger.getResourceBundleName());
        logger.log(record);
    }
}
