package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One measurement of a Spring Actuator metric: its statistic (VALUE, COUNT, TOTAL_TIME, MAX, ...)
 * and value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Measurement {

    private String statistic;
    private Double value;

    public String getStatistic() {
        return statistic;
    }

    public Double getValue() {
        return value;
    }
}
