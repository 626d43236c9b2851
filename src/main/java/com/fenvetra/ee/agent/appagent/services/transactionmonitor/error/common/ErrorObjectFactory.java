package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.http.ErrorPageConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;

/**
 * Makes the error objects that transactions and exit calls report.
 */
public class ErrorObjectFactory {

    /**
     * The thrown exception's class name and message; null for no exception.
     */
    public static IErrorObject getErrorObject(Throwable thrown) {
        if (thrown == null) {
            return null;
        }
        return new ErrorObject(thrown.getClass().getName(), thrown.getMessage());
    }

    /**
     * A request for a configured error page: named after the page, with the URI and, when known
     * (not -1), the response status.
     */
    public static IErrorObject getErrorObject(ErrorPageConfig errorPageConfig, String uri, long statusCode) {
        if (errorPageConfig == null) {
            return null;
        }
        String message = statusCode < 0 ? uri : uri + " (status " + statusCode + ")";
        return new ErrorObject("Error page " + errorPageConfig.getName(), message);
    }

    static class ErrorObject implements IErrorObject {
        private final String name;
        private final String message;

        ErrorObject(String name, String message) {
            this.name = name;
            this.message = message;
        }

        public String getName() {
            return name;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return message == null ? name : name + ": " + message;
        }
    }
}
