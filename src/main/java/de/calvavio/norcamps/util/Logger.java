package de.calvavio.norcamps.util;

import android.util.Log;

/**
 * Small wrapper over android.util.Log that keeps one tag per logger. Messages with arguments are
 * built with String.format (%s, %d, ...); a message without arguments is logged as it is. A
 * Throwable passed as the only argument is logged as the exception.
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger forTag(String tag) {
        return new Logger(tag);
    }

    /**
     * Tag = the class's simple name.
     */
    public static Logger forClass(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public static Logger getLogger(Class<?> clazz) {
        return forClass(clazz);
    }

    public void debug(String message, Object... args) {
        Log.d(tag, format(message, args), throwable(args));
    }

    public void debugFormat(String message, Object... args) {
        debug(message, args);
    }

    public void log(String message) {
        Log.d(tag, message);
    }

    public void logFormat(String message, Object... args) {
        debug(message, args);
    }

    public void info(String message, Object... args) {
        Log.i(tag, format(message, args), throwable(args));
    }

    public void warn(String message, Object... args) {
        Log.w(tag, format(message, args), throwable(args));
    }

    public void warnFormat(String message, Object... args) {
        warn(message, args);
    }

    public void error(String message, Object... args) {
        Log.e(tag, format(message, args), throwable(args));
    }

    public void logError(String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public void logException(String message, Throwable t) {
        Log.e(tag, message, t);
    }

    private static String format(String message, Object[] args) {
        if (args == null || args.length == 0 || throwable(args) != null) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }

    private static Throwable throwable(Object[] args) {
        if (args != null && args.length == 1 && args[0] instanceof Throwable) {
            return (Throwable) args[0];
        }
        return null;
    }
}
