package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.util.javaspecific.mutable.ADBoolean;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.Map;

/**
 * Names a request by a prefix of its URI. The default prefix is the URI's first
 * DEFAULT_SEGMENT_COUNT segments ("/shop/cart/42" gives "/shop/cart").
 */
public class URIPrefixNamingScheme {

    static final int DEFAULT_SEGMENT_COUNT = 2;

    public URIPrefixNamingScheme(ITransactionMonitor txMonitor, AgentProperties agentProperties) {
    }

    /**
     * The whole name for a uri prefix, or null when there is none: with default handling the
     * default prefix of uri; without it, the caller's own prefix stands, since no suffix is added
     * to it here, and the identification is never deferred.
     */
    public String getSuffix(ServletRequest servletRequest, String uri, boolean useDefault,
                            Map<String, String> properties, ADBoolean shouldDeferIdentification) {
        if (!useDefault || StringOperations.isEmpty(uri)) {
            return null;
        }
        return StringOperations.getFirstNSegmentName(uri, DEFAULT_SEGMENT_COUNT);
    }
}
