package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import lombok.Data;

/**
 * The controller's request for a process snapshot of the node, stamped with the controller's clock.
 */
@Data
public class ProcessSnapshotNodeRequest {
    private long id;
    private long timestamp;
}
