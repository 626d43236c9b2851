package com.fenvetra.ee.agent.appagent.services.logmonitoring.guidmonitor;

public class LogGuidInjectionConstants {

    /**
     * The MDC value made from the request GUID: the GUID itself.
     */
    public static final String DEFAULT_FORMAT_STRING = "%s";
}
