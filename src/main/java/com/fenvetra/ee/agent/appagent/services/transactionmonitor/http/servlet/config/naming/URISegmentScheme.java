package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/**
 * Which segments of a URI name the transaction.
 */
public enum URISegmentScheme {
    FIRST_N_SEGMENTS,
    LAST_N_SEGMENTS
}
