package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

/**
 * Reads the headers of a Spring Integration Message (org.springframework.messaging.Message), which
 * the agent reaches only by reflection: the first Message among an intercepted call's arguments,
 * or a Message a call returned.
 */
public class SpringIntegrationHelper {

    private static final String MESSAGE_INTERFACE = "org.springframework.messaging.Message";
    private static final Class<?>[] OBJECT_CLASS_ARRAY = {Object.class};

    public static String readCorrelationHeaderFromParameter(Object[] paramValues) {
        return readHeaderFromParameter(paramValues, CorrelationHeader.getCorrelationHeaderObjectArray());
    }

    public static String readTraceparentHeaderFromParameter(Object[] paramValues) {
        return readHeaderFromParameter(paramValues, TraceContext.TRACEPARENT_HEADER_OBJECT_ARRAY);
    }

    public static String readTracestateHeaderFromParameter(Object[] paramValues) {
        return readHeaderFromParameter(paramValues, TraceContext.TRACESTATE_HEADER_OBJECT_ARRAY);
    }

    private static String readHeaderFromParameter(Object[] paramValues, Object[] headerName) {
        if (paramValues != null) {
            for (Object param : paramValues) {
                if (param != null && ReflectionUtility.declaresInterfaceRecursively(param.getClass(), MESSAGE_INTERFACE)) {
                    return readHeaderFromMessage(param, headerName);
                }
            }
        }
        return null;
    }

    /**
     * The header named by headerName (the argument array of MessageHeaders.get(Object)) as text;
     * null when the message has no such header or is not a Message.
     */
    public static String readHeaderFromMessage(Object message, Object[] headerName) {
        Object value;
        try {
            Object headers = ReflectionUtility.invokeMethod(message, "getHeaders");
            value = ReflectionUtility.invokeMethod(headers, "get", OBJECT_CLASS_ARRAY, headerName);
        } catch (ReflectionException e) {
            return null;
        }
        return value == null ? null : value.toString();
    }
}
