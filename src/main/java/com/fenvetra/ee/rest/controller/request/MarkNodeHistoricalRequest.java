package com.fenvetra.ee.rest.controller.request;

/**
 * A request type named by IAgentRESTRequestFactory; no job sends it yet.
 */
public class MarkNodeHistoricalRequest {
}
