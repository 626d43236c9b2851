package com.example.undertowhost;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * /jersey/call calls, with the async Jersey client, the URL of the system property jersey.target
 * (by default /shop/jersey of this server); /jersey/fail calls port 1 of this host, where nothing
 * listens (502). Answered from a worker thread.
 */
class JerseyCallPage implements HttpHandler {

    private static final Client CLIENT = ClientBuilder.newClient();

    public void handleRequest(HttpServerExchange exchange) throws Exception {
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }
        String target = exchange.getRelativePath().startsWith("/fail") ? "http://" + exchange.getHostName() + ":1/"
                : System.getProperty("jersey.target", "http://" + exchange.getHostAndPort() + "/shop/jersey");
        try {
            int status = CLIENT.target(target).request().async().get().get(10, TimeUnit.SECONDS).getStatus();
            new UndertowHostApplication.Page(200, "text/plain", target + " answered " + status).handleRequest(exchange);
        } catch (ExecutionException e) {
            new UndertowHostApplication.Page(502, "text/plain", target + " failed: " + e.getCause()).handleRequest(exchange);
        }
    }
}
