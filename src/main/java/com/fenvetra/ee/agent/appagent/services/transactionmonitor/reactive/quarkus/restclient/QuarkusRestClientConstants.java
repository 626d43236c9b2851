/*
 * Names used to target the Quarkus RESTEasy Reactive client: method names and the fully qualified
 * class names of its client, request context and handlers, all held as strings.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

public class QuarkusRestClientConstants {
    public static final String HANDLE_METHOD = "handle";
    /**
     * The JVM's internal name for a constructor.
     */
    public static final String INIT_METHOD = "<init>";
    public static final String CLIENT_IMPL_CLASS = "org.jboss.resteasy.reactive.client.impl.ClientImpl";
    public static final String REST_CLIENT_REQUEST_CONTEXT_CLASS = "org.jboss.resteasy.reactive.client.impl.RestClientRequestContext";
    public static final String CLIENT_SEND_REQUEST_HANDLER_CLASS = "org.jboss.resteasy.reactive.client.handlers.ClientSendRequestHandler";
    public static final String CLIENT_RESPONSE_COMPLETE_REST_HANDLER_CLASS = "org.jboss.resteasy.reactive.client.handlers.ClientResponseCompleteRestHandler";
    public static final String CLIENT_ERROR_HANDLER_CLASS = "org.jboss.resteasy.reactive.client.handlers.ClientErrorHandler";

    /**
     * Private, so the holder cannot be instantiated from outside.
     */
    private QuarkusRestClientConstants() {
    }
}
