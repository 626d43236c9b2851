package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import lombok.Data;

/**
 * One call of a process call graph and the time spent in it.
 */
@Data
public class CallElement {
    private int timeSpentInMilliSec;
}
