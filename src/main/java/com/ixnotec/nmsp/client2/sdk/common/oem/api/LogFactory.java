package com.ixnotec.nmsp.client2.sdk.common.oem.api;

import com.ixnotec.dragon.toolkit.oem.api.Logger;

/**
 * Gives the NMSP classes their logs; each log writes through the toolkit's {@link Logger} under its class's name.
 */
public final class LogFactory {
    /** A log tagged with one class. */
    public static final class Log {
        private final Class<?> _tag;

        Log(Class<?> tag) {
            _tag = tag;
        }

        public void error(String msg) {
            Logger.error(_tag, msg);
        }

        public void debug(String msg) {
            Logger.debug(_tag, msg);
        }
    }

    private LogFactory() {
    }

    public static Log getLog(Class<?> tag) {
        return new Log(tag);
    }
}
