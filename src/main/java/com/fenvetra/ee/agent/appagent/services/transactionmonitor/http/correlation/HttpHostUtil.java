package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import java.net.URI;

public class HttpHostUtil {

    /**
     * Null for a URI without a host; without a port, the scheme's (443 for https, else 80).
     */
    public static HTTPHost httpHostConstructor(URI uri) {
        if (uri == null || uri.getHost() == null) {
            return null;
        }
        String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
        int port = uri.getPort() >= 0 ? uri.getPort() : "https".equalsIgnoreCase(scheme) ? 443 : 80;
        return new HTTPHost(scheme, uri.getHost(), port, uri.getRawPath(), uri.getRawQuery());
    }
}
