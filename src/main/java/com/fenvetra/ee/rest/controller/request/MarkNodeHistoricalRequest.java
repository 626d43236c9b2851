package com.fenvetra.ee.rest.controller.request;

/**
 * A request type named by IAgentRESTRequestFactory; nothing sends it yet.
 */
public class MarkNodeHistoricalRequest {
}
