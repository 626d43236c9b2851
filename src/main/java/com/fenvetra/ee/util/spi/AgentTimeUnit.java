package com.fenvetra.ee.util.spi;

/**
 * Units of the agent scheduler's delays; each has the name of its java.util.concurrent.TimeUnit.
 */
public enum AgentTimeUnit {
    MILLISECONDS,
    SECONDS
}
