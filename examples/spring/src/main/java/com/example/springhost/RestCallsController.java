/*
 * Serves three GET endpoints. /front calls /back/42 over HTTP and wraps the answer, /back/{id}
 * echoes its id, and /quote/{symbol} sends a Quote over SOAP to /services. Both outgoing calls use
 * one base URL, which by default points at this same application.
 */
package com.example.springhost;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.ws.client.core.WebServiceTemplate;

/**
 * Calls /back/42 with RestTemplate and QuoteEndpoint with WebServiceTemplate, at downstream.url.
 */
@RestController
public class RestCallsController {

    private final RestTemplate restTemplate = new RestTemplate();
    private final WebServiceTemplate webServiceTemplate;
    private final String downstream;

    /**
     * When downstream.url is not set, the base URL is this server on server.port, or on 8080, so
     * /front and /quote call back into the same process.
     */
    public RestCallsController(@Value("${downstream.url:http://127.0.0.1:${server.port:8080}}") String downstream)
            throws Exception {
        this.downstream = downstream;
        Jaxb2Marshaller marshaller = new Jaxb2Marshaller();
        marshaller.setClassesToBeBound(QuoteEndpoint.Quote.class);
        // The marshaller is built here rather than as a Spring bean, so its JAXB context for Quote
        // has to be initialised by hand before the template uses it.
        marshaller.afterPropertiesSet();
        webServiceTemplate = new WebServiceTemplate(marshaller);
    }

    @GetMapping("/front")
    public String front() {
        // The trailing argument fills the {id} placeholder, so the request goes to downstream +
        // "/back/42" and the page reads "front got: back 42".
        return "front got: " + restTemplate.getForObject(downstream + "/back/{id}", String.class, 42) + "\n";
    }

    @GetMapping("/back/{id}")
    public String back(@PathVariable int id) {
        return "back " + id;
    }

    @GetMapping("/quote/{symbol}")
    public String quote(@PathVariable String symbol) {
        QuoteEndpoint.Quote quote = new QuoteEndpoint.Quote();
        quote.symbol = symbol;
        // The reply is unmarshalled into a new Quote, whose price QuoteEndpoint set from the
        // symbol's length.
        quote = (QuoteEndpoint.Quote) webServiceTemplate.marshalSendAndReceive(downstream + "/services", quote);
        return symbol + " " + quote.price + "\n";
    }
}
