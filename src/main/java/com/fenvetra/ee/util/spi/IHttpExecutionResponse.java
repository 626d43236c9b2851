package com.fenvetra.ee.util.spi;

/**
 * An HTTP response as IAgentRESTRequestFactory's readers take it; nothing reads one yet.
 */
public interface IHttpExecutionResponse {
}
