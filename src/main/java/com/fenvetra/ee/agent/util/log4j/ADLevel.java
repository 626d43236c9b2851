package com.fenvetra.ee.agent.util.log4j;

/**
 * Log levels, lowest first: a logger writes a line when its level is at or above the threshold.
 */
public enum ADLevel {
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR;

    public boolean isAtLeast(ADLevel other) {
        return compareTo(other) >= 0;
    }
}
