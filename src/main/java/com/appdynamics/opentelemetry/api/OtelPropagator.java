package com.appdynamics.opentelemetry.api;

/**
 * Reads the OpenTelemetry (W3C) propagation headers that an incoming message of a framework
 * carries, such as traceparent and tracestate.
 */
public interface OtelPropagator {

    /**
     * The header's value; null when the carrier has none.
     */
    String getHeader(String name);
}
