/*
 * String constants only: fully qualified class names and parameter-type arrays that rules match by
 * name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

/**
 * The classes and parameter lists SpringWSRuleApplier's rules name (spring-ws-core 4.0, spring-web
 * 6.2, castor-xml 1.4).
 */
public class SpringWSConstants {

    /**
     * The endpoint adapter whose invokeInternal SpringWSInterceptor handles.
     */
    public static final String SPRING_WS_RECIEVER = "org.springframework.ws.server.endpoint.adapter.AbstractMethodEndpointAdapter";

    /**
     * Its dispatch is handled by SpringWSInterceptorPost2dot0, which asks its getEndpoint for the
     * endpoint.
     */
    public static final String SPRING_WS_RECIEVER_NEW = "org.springframework.ws.server.MessageDispatcher";

    /**
     * The class whose execute and doExecute SpringRESTClientInterceptor handles.
     */
    public static final String SPRING_WS_REST_TEMPLATE = "org.springframework.web.client.RestTemplate";

    /**
     * The marshalSendAndReceive that the other overloads call.
     */
    public static final String[] SPRING_WS_CLIENT_METHOD_PARAMS = {"java.lang.String", "java.lang.Object",
            "org.springframework.ws.client.core.WebServiceMessageCallback"};

    /**
     * Castor's addAllDescriptors(Map) overload.
     */
    public static final String[] ADD_ALL_DESCRIPTORS_METHOD_PARAMS = {"java.util.Map"};

    public static final String[] SET_MAPPING_LOADER_METHOD_PARAMS = {"org.exolab.castor.mapping.MappingLoader"};
}
