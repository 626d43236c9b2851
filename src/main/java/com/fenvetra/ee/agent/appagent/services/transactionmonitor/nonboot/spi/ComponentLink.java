package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

/**
 * One tier (component) in the chain of tiers a request passed through, by the id the controller
 * gave it.
 */
public class ComponentLink {

    private final long componentId;

    public ComponentLink(long componentId) {
        this.componentId = componentId;
    }

    public long getComponentId() {
        return componentId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ComponentLink && ((ComponentLink) other).componentId == componentId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(componentId);
    }

    @Override
    public String toString() {
        return String.valueOf(componentId);
    }
}
