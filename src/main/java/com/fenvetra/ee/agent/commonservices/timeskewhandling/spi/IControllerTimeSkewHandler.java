package com.fenvetra.ee.agent.commonservices.timeskewhandling.spi;

/**
 * Converts this JVM's clock to the controller's.
 */
public interface IControllerTimeSkewHandler {

    /**
     * The controller's time at the given local time (ms since the epoch).
     */
    long adjustWithSkew(long localTimeMillis);
}
