package com.ixnotec.dragon.toolkit.oem.api;

import android.util.Log;

/**
 * Logging facade of the toolkit. The first argument of every method names the origin of the message: an object (its
 * class name is used) or a Class.
 */
public final class Logger {
    private static final String PREFIX = "DMT-";

    private Logger() {
    }

    private static String tag(Object origin) {
        if (origin == null) {
            return PREFIX + "null";
        }
        Class<?> c = (origin instanceof Class) ? (Class<?>) origin : origin.getClass();
        String name = c.getSimpleName();
        if (name.length() == 0) {
            // anonymous classes have no simple name
            name = c.getName().substring(c.getName().lastIndexOf('.') + 1);
        }
        return PREFIX + name;
    }

    public static void verbose(Object origin, String msg) {
        Log.v(tag(origin), msg);
    }

    public static void debug(Object origin, String msg) {
        Log.d(tag(origin), msg);
    }

    public static void info(Object origin, String msg) {
        Log.i(tag(origin), msg);
    }

    public static void warn(Object origin, String msg) {
        Log.w(tag(origin), msg);
    }

    public static void error(Object origin, String msg) {
        Log.e(tag(origin), msg);
    }

    public static void error(Object origin, String msg, Throwable t) {
        Log.e(tag(origin), msg, t);
    }
}
