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

    @XmlRootElement(namespace = NAMESPACE, name = "quoteRequest")
    public static class QuoteRequest {
        public String symbol;
    }

    @XmlRootElement(namespace = NAMESPACE, name = "quoteResponse")
    public static class QuoteResponse {
        public double price;
    }

    @PayloadRoot(namespace = NAMESPACE, localPart = "quoteRequest")
    @ResponsePayload
    public QuoteResponse quote(@RequestPayload QuoteRequest request) {
        QuoteResponse response = new QuoteResponse();
        response.price = request.symbol.length() * 10.5;
        return response;
    }
}
