/*
 * Describes an alert history query: an app key, optional domain and location filters, a start and
 * end time and an aggregation window. Lombok generates the accessors, toString, the builder and
 * both constructors, and Jackson skips unknown JSON properties instead of failing on them.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sun.istack.NotNull;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Objects;
import java.util.Set;

@UiCodeGen
@TSCodeGen(exclude = true)
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class ThousandEyesAlertHistoryRequest {
    @NotNull
    private String appKey;
    private Set<String> domains;
    private Set<String> locations;
    /**
     * These are primitive longs, so a value left out of the JSON or the builder stays 0 rather
     * than null.
     */
    private long startTime;
    private long endTime;
    private long aggWindow;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ThousandEyesAlertHistoryRequest that = (ThousandEyesAlertHistoryRequest) o;
        // Classes must match exactly. appKey, domains and locations compare null-safely, and aggWindow
        // takes part.
        return startTime == that.startTime && endTime == that.endTime && aggWindow == that.aggWindow && Objects.equals(appKey, that.appKey) && (domains != null ? domains.equals(that.domains) : that.domains == null) && (locations != null ? locations.equals(that.locations) : that.locations == null);
    }

    @Override
    public int hashCode() {
        // Hashes the fields that equals compares (Lombok writes none beside a hand-written equals).
        return Objects.hash(appKey, domains, locations, startTime, endTime, aggWindow);
    }
}
