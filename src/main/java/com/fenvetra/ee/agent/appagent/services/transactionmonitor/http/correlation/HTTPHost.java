package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

/**
 * Where an HTTP exit call goes: protocol, host, port, and the path and query it asks for.
 */
public class HTTPHost {

    private final String protocol;
    private final String host;
    private final int port;
    private final String url;
    private final String query;

    public HTTPHost(String protocol, String host, int port, String url, String query) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        this.url = url;
        this.query = query;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getDisplayURL() {
        return protocol + "://" + host + ":" + port + (url == null ? "" : url)
                + (query == null || query.isEmpty() ? "" : "?" + query);
    }
}
