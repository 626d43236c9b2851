package com.fenvetra.ee.rest.controller.request.spi;

/**
 * A request type named by IAgentRESTRequestFactory; no job sends it yet.
 */
public interface IEventDataRequest {
}
