package com.ixnotec.nmsp.client2.sdk.common.oem.api;

/**
 * Creates the loggers of the NMSP layer; they write to the Android log, tagged with the class they are for.
 */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(clazz.getSimpleName());
    }

    /** A logger for one class. */
    public static class Log {
        private final String _tag;

        Log(String tag) {
            _tag = tag;
        }

        public void error(String message) {
            android.util.Log.e(_tag, message);
        }

        public void debug(String message) {
            android.util.Log.d(_tag, message);
        }
    }
}
