package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;

import java.util.Map;

/**
 * Names an HTTP request's business transaction from its payload and the scheme's properties.
 */
public abstract class AServletNamingScheme {

    /**
     * The transaction's name, or null when the request is not to be named by this scheme.
     */
    public abstract String getName(IMatchPointPayload matchPointPayload, Map<String, String> properties);
}
