/*
 * Receives a Quote element in the urn:example:quotes namespace, sets its price from its symbol,
 * and returns the same object as the SOAP response payload.
 */
package com.example.springhost;

import jakarta.xml.bind.annotation.XmlRootElement;

import org.springframework.ws.server.endpoint.annotation.Endpoint;
import org.springframework.ws.server.endpoint.annotation.PayloadRoot;
import org.springframework.ws.server.endpoint.annotation.RequestPayload;
import org.springframework.ws.server.endpoint.annotation.ResponsePayload;

/**
 * A SOAP endpoint, served under /services/ by Spring Boot's MessageDispatcherServlet.
 */
@Endpoint
public class QuoteEndpoint {

    static final String NAMESPACE = "urn:example:quotes";

    @XmlRootElement(namespace = NAMESPACE)
    public static class Quote {
        public String symbol;
        public double price;
    }

    @PayloadRoot(namespace = NAMESPACE, localPart = "quote")
    @ResponsePayload
    public Quote quote(@RequestPayload Quote quote) {
        // Each character of the symbol adds 10.5 to the price, so "ACME" gives 4 * 10.5 = 42.0. A
        // request with no symbol leaves it null, and this line then throws a NullPointerException.
        quote.price = quote.symbol.length() * 10.5;
        return quote;
    }
}
