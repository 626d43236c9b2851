package com.fenvetra.ee.rest.controller.request.spi;

/**
 * A request type named by IAgentRESTRequestFactory; nothing sends it yet.
 */
public interface IMultiAppAppWideConfigurationRequest {
}
