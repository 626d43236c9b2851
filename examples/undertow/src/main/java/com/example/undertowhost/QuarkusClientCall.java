package com.example.undertowhost;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;

import java.util.Deque;

/**
 * /quarkus/...: calls /shop/quarkus-order of this server, or the URL in the query parameter "to",
 * with the RESTEasy Reactive client (used without a Quarkus build), from a worker thread; answers
 * with what came back, or 502 when the call failed.
 */
public class QuarkusClientCall implements HttpHandler {

    private static final Client CLIENT = ClientBuilder.newClient();

    public void handleRequest(HttpServerExchange exchange) {
        if (exchange.isInIoThread()) {
            exchange.dispatch(this);
            return;
        }
        Deque<String> to = exchange.getQueryParameters().get("to");
        String url = to != null ? to.getFirst()
                : exchange.getRequestScheme() + "://" + exchange.getHostAndPort() + "/shop/quarkus-order";
        String answer;
        try {
            answer = "called " + url + ": " + CLIENT.target(url).request().get(String.class);
        } catch (RuntimeException e) {
            exchange.setStatusCode(502);
            answer = "call to " + url + " failed: " + e.getMessage();
        }
        exchange.getResponseSender().send(answer);
    }
}
