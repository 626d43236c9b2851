package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The Spring Actuator's answer for one metric (GET /actuator/metrics/{name}): its measurements,
 * one per statistic. The other fields (name, description, baseUnit, availableTags) are not read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpringActuatorResponse {

    private List<Measurement> measurements;

    public List<Measurement> getMeasurements() {
        return measurements;
    }
}
