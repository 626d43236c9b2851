/*
 * Lombok @Data holder of a process snapshot's call graph, reached through its root call elements.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import lombok.Data;

/**
 * A process snapshot's call graph.
 */
@Data
public class ProcessCallGraphData {
    private CallGraph callGraph;

    @Data
    public static class CallGraph {
        private CallElement[] roots;
    }
}
