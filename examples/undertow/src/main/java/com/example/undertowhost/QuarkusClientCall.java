package com.example.undertowhost;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import jakarta.ws.rs.client.Client;

import org.jboss.resteasy.reactive.client.impl.ClientBuilderImpl;

/**
 * /quarkus/call calls, with the RESTEasy Reactive client (used without a Quarkus build), the URL
 * of the system property quarkus.target (by default /shop/quarkus of this server); /quarkus/fail
 * calls port 1 of this host, where nothing listens (502). Answered from a worker thread. The
 * builder is named: with Jersey on the class path, ClientBuilder.newClient() gives Jersey's client.
 */
public class QuarkusClientCall implements HttpHandler {

    private static final Client CLIENT = new ClientBuilderImpl().build();

    public void handleRequest(HttpServerExchange exchange) {
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }
        String target = exchange.getRelativePath().startsWith("/fail") ? "http://" + exchange.getHostName() + ":1/"
                : System.getProperty("quarkus.target", "http://" + exchange.getHostAndPort() + "/shop/quarkus");
        try {
            String answer = CLIENT.target(target).request().get(String.class);
            new UndertowHostApplication.Page(200, "text/plain", target + " answered " + answer).handleRequest(exchange);
        } catch (RuntimeException e) {
            new UndertowHostApplication.Page(502, "text/plain", target + " failed: " + e.getMessage()).handleRequest(exchange);
        }
    }
}
