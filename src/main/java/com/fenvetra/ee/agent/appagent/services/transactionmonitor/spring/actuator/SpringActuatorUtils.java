/*
 * Holds static state that the Spring Actuator polls share: an HTTP client built once at class
 * load, and the map of known metric names. setMetrics replaces that map whole, and getMetrics
 * reads it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * What the Spring Actuator polls share: the metric names known so far (the keys of getMetrics, in
 * the actuator's order) and one HTTP client.
 */
public class SpringActuatorUtils {

    private static final int TIMEOUT_MS = 10000;

    /**
     * Connect and socket timeouts are 10 seconds each.
     */
    private static final CloseableHttpClient httpClient = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build())
            .build();

    /**
     * Readers always get a complete, unmodifiable map, because writers swap in a new map instead
     * of changing this one.
     */
    private static volatile Map<String, Boolean> metrics = Collections.emptyMap();

    public static Map<String, Boolean> getMetrics() {
        return metrics;
    }

    /**
     * A repeated name keeps its first position, so ["a","b","a"] gives the keys a and b.
     */
    public static void setMetrics(List<String> names) {
        Map<String, Boolean> known = new LinkedHashMap<String, Boolean>();
        for (String name : names) {
            known.put(name, Boolean.TRUE);
        }
        metrics = Collections.unmodifiableMap(known);
    }

    public static CloseableHttpClient getHttpClient() {
        return httpClient;
    }
}
