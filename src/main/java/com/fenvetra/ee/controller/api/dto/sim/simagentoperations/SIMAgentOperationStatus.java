/*
 * Status values a SIM agent operation can carry, as four constants.
 */
package com.fenvetra.ee.controller.api.dto.sim.simagentoperations;

public enum SIMAgentOperationStatus {
    IN_PROGRESS,
    SUCCESS,
    FAILED,
    TIMED_OUT
}
