package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AMatchPointPayload;

/**
 * The parts of an HTTP request that name its business transaction, read from the framework's
 * request object by the entry interceptor. Reused on a thread: init refills it.
 */
public class ServletRequest extends AMatchPointPayload {

    private String uri;

    public ServletRequest init(String uri) {
        this.uri = uri;
        return this;
    }

    public String getUri() {
        return uri;
    }
}
