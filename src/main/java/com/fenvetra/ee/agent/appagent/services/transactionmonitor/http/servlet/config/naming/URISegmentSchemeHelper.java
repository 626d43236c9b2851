package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming;

/**
 * The value of the uri-length property that selects each segment scheme.
 */
public class URISegmentSchemeHelper {

    public static String getName(URISegmentScheme scheme) {
        switch (scheme) {
            case FIRST_N_SEGMENTS:
                return "first-n-segments";
            case LAST_N_SEGMENTS:
                return "last-n-segments";
            default:
                return null;
        }
    }
}
