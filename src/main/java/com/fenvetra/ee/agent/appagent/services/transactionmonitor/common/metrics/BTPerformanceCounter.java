/*
 * An immutable key for one business-transaction counter: the tier's component id, the counter
 * type, and the chain of calling tiers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;

import java.util.List;

/**
 * One counter of a business transaction on a tier, kept apart for each chain of calling tiers.
 */
public class BTPerformanceCounter {

    private final long componentId;
    private final BTPerformanceCounterType type;
    /**
     * Holds the list reference the constructor received, so later changes the caller makes to that
     * list show through the getter.
     */
    private final List<ComponentLink> callerComponentChain;

    public BTPerformanceCounter(long componentId, BTPerformanceCounterType type, List<ComponentLink> callerComponentChain) {
        this.componentId = componentId;
        this.type = type;
        this.callerComponentChain = callerComponentChain;
    }

    public long getComponentId() {
        return componentId;
    }

    public BTPerformanceCounterType getType() {
        return type;
    }

    public List<ComponentLink> getCallerComponentChain() {
        return callerComponentChain;
    }
}
