package com.fenvetra.ee.util.logging;

/**
 * The agent's logger as the shared code sees it. Messages below the logger's level are dropped.
 */
public interface ILogger {

    boolean isDebugEnabled();

    void trace(String message);

    void trace(String message, Throwable t);

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);

    void error(String message);

    void error(String message, Throwable t);
}
