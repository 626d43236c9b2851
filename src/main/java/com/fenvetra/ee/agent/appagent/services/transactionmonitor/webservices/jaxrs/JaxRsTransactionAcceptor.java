package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Names a resource method's call "<HTTP method> <path>", e.g. "GET /orders/{id}": the path is the
 * class's @Path joined with the method's. A sub-resource's class has no @Path: its path is the
 * request URI when the method takes a UriInfo. No HTTP method, no transaction.
 */
@Singleton
public class JaxRsTransactionAcceptor implements ITransactionAcceptor {

    @Inject
    public JaxRsTransactionAcceptor() {
    }

    public String getTransactionName(IMatchPointPayload payload) {
        RestPayload restPayload = (RestPayload) payload;
        String httpMethod = restPayload.getHttpMethod();
        if (httpMethod == null) {
            return null;
        }
        String classPath = restPayload.getClassAnnotation();
        String uri = classPath == null ? restPayload.getRestURI() : null;
        return httpMethod + " " + (uri != null ? uri : joinPaths(classPath, restPayload.getMethodAnnotation()));
    }

    /**
     * Each part between single slashes, as JAX-RS reads them: "orders/" and "/{id}" give
     * "/orders/{id}"; none gives "/".
     */
    private static String joinPaths(String... paths) {
        StringBuilder joined = new StringBuilder();
        for (String path : paths) {
            String part = path == null ? "" : path.replaceAll("^/+|/+$", "");
            if (!part.isEmpty()) {
                joined.append('/').append(part);
            }
        }
        return joined.length() == 0 ? "/" : joined.toString();
    }

    public BusinessTransactionType getTransactionType() {
        return BusinessTransactionType.SERVLET;
    }
}
