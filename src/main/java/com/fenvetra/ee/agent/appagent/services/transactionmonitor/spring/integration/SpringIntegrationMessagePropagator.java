/*
 * Adapts a Spring Integration Message to the OpenTelemetry propagator interface, answering each
 * header request by reading the message's headers reflectively.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.appdynamics.opentelemetry.api.OtelPropagator;

/**
 * The OpenTelemetry headers (traceparent, tracestate) carried by a Spring Integration Message.
 */
public class SpringIntegrationMessagePropagator implements OtelPropagator {

    private final Object message;

    public SpringIntegrationMessagePropagator(Object message) {
        this.message = message;
    }

    @Override
    public String getHeader(String name) {
        // The name becomes the single argument of MessageHeaders.get(Object); a header the message
        // lacks yields null.
        return SpringIntegrationHelper.readHeaderFromMessage(message, new Object[]{name});
    }
}
