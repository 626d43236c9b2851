package com.fenvetra.ee.agent.commonservices.timeskewhandling;

import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.IControllerTimeSkewHandler;

/**
 * Keeps the difference between the controller's clock and this JVM's, from the timestamp of each
 * controller answer. No skew is applied until the first answer.
 */
public class ControllerTimeSkewHandler implements IControllerTimeSkewHandler {

    private volatile long skewMillis;

    /**
     * The controller stamped its answer somewhere between sending and receiving, so its time is
     * compared with the middle of the two.
     */
    public void update(long controllerTimestamp, long requestSentMillis, long answerReceivedMillis) {
        skewMillis = controllerTimestamp - (requestSentMillis + answerReceivedMillis) / 2;
    }

    @Override
    public long adjustWithSkew(long localTimeMillis) {
        return localTimeMillis + skewMillis;
    }
}
