/*
 * Maps each commons-logging call onto one agent logger looked up for this class, so the output
 * carries this class's name whatever name the caller asked for. Messages become text through
 * String.valueOf, which turns a null message into "null" instead of throwing, and each
 * isXxxEnabled check is answered from the agent logger's threshold.
 */
package com.fenvetra.ee.agent.log4j;

import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import org.apache.commons.logging.Log;

/**
 * The commons-logging Log that CommonsLog4JFactoryAdapter hands out: every message goes to the
 * agent's log. Fatal messages are logged at error level.
 */
public class CommonsLog4JAdapter implements Log {

    /**
     * An instance field, yet every adapter gets its logger from the factory under the same class
     * name.
     */
    private final IADLogger logger = ADLoggerFactory.getLogger(CommonsLog4JAdapter.class);

    @Override
    public boolean isTraceEnabled() {
        return logger.isEnabled(ADLevel.TRACE);
    }

    @Override
    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    @Override
    public boolean isInfoEnabled() {
        return logger.isEnabled(ADLevel.INFO);
    }

    @Override
    public boolean isWarnEnabled() {
        return logger.isEnabled(ADLevel.WARN);
    }

    @Override
    public boolean isErrorEnabled() {
        return logger.isEnabled(ADLevel.ERROR);
    }

    @Override
    public boolean isFatalEnabled() {
        // Fatal maps to ERROR, the agent's highest level, so this always agrees with
        // isErrorEnabled.
        return logger.isEnabled(ADLevel.ERROR);
    }

    @Override
    public void trace(Object message) {
        // String.valueOf runs even when trace is off, so a message object with a costly toString
        // is best guarded by isTraceEnabled.
        logger.trace(String.valueOf(message));
    }

    @Override
    public void trace(Object message, Throwable t) {
        logger.trace(String.valueOf(message), t);
    }

    @Override
    public void debug(Object message) {
        logger.debug(String.valueOf(message));
    }

    @Override
    public void debug(Object message, Throwable t) {
        logger.debug(String.valueOf(message), t);
    }

    @Override
    public void info(Object message) {
        logger.info(String.valueOf(message));
    }

    @Override
    public void info(Object message, Throwable t) {
        logger.info(String.valueOf(message), t);
    }

    @Override
    public void warn(Object message) {
        logger.warn(String.valueOf(message));
    }

    @Override
    public void warn(Object message, Throwable t) {
        logger.warn(String.valueOf(message), t);
    }

    @Override
    public void error(Object message) {
        logger.error(String.valueOf(message));
    }

    @Override
    public void error(Object message, Throwable t) {
        logger.error(String.valueOf(message), t);
    }

    @Override
    public void fatal(Object message) {
        // The agent has no fatal level, so fatal lines look exactly like error lines in the
        // output.
        logger.error(String.valueOf(message));
    }

    @Override
    public void fatal(Object message, Throwable t) {
        logger.error(String.valueOf(message), t);
    }
}
