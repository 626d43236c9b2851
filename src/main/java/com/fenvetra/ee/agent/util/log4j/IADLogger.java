package com.fenvetra.ee.agent.util.log4j;

import com.fenvetra.ee.util.logging.ILogger;

public interface IADLogger extends ILogger {

    boolean isEnabled(ADLevel level);

    /**
     * Logs at debug level, each "{}" in the format taken by the next argument. A last argument
     * that is a Throwable and fills no "{}" is logged with its stack trace.
     */
    void debugParams(String format, Object... args);
}
