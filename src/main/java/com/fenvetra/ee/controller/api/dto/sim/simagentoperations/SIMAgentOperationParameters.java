/*
 * Holds the state of one agent operation (its id, agent id, start time, status and an estimated
 * duration) as a serializable object. Timing goes through two methods: isOperationTimedout only
 * asks whether estimateOperationTimeInMs has reached zero, so a subclass that overrides the
 * estimate also shifts the timeout unless it overrides both. equals and hashCode cover all five
 * fields, and the canEqual hook lets subclasses that add fields keep equality symmetric.
 */
package com.fenvetra.ee.controller.api.dto.sim.simagentoperations;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

@UiCodeGen
@TSCodeGen(exclude = true)
public class SIMAgentOperationParameters implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * One minute, that is 60,000 ms, visible to subclasses.
     */
    protected static final long AGENT_OPERATION_TIMEOUT_IN_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private String operationId;
    private long agentId;
    /**
     * Zero until set, which puts the deadline three minutes after the epoch, so an unset instance
     * reports a large negative estimate and counts as timed out.
     */
    private long operationStartTime = 0L;
    private SIMAgentOperationStatus operationStatus = SIMAgentOperationStatus.IN_PROGRESS;
    /**
     * Takes part in equals and hashCode; the timing methods here base their result on
     * operationStartTime instead.
     */
    private long estimatedOperationTimeInMinutes = 0L;

    public SIMAgentOperationParameters() {
    }

    /**
     * A remaining time of exactly zero already counts as timed out, because the test is less than
     * or equal.
     */
    public boolean isOperationTimedout() {
        return estimateOperationTimeInMs() <= 0;
    }

    /**
     * Remaining milliseconds in a fixed three-minute window after operationStartTime; for a start
     * of 1,000,000 and a clock of 1,100,000 it returns 180,000 + 1,000,000 - 1,100,000 = 80,000,
     * and it turns negative once the window has passed.
     */
    public long estimateOperationTimeInMs() {
        return TimeUnit.MINUTES.toMillis(3) + getOperationStartTime() - System.currentTimeMillis();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof SIMAgentOperationParameters)) return false;
        final SIMAgentOperationParameters other = (SIMAgentOperationParameters) o;
        // Asking the other object's canEqual means a subclass that overrides it, such as
        // LogHandlerParameters with its extra duration field, refuses to equal a plain instance,
        // so a.equals(b) and b.equals(a) agree.
        if (!other.canEqual(this)) return false;
        if (this.getAgentId() != other.getAgentId()) return false;
        if (this.getOperationStartTime() != other.getOperationStartTime()) return false;
        if (this.getEstimatedOperationTimeInMinutes() != other.getEstimatedOperationTimeInMinutes()) return false;
        final Object this$operationId = this.getOperationId();
        final Object other$operationId = other.getOperationId();
        // Two null ids are equal; a null id against a non-null one is not.
        if (this$operationId == null ? other$operationId != null : !this$operationId.equals(other$operationId))
            return false;
        final Object this$operationStatus = this.getOperationStatus();
        final Object other$operationStatus = other.getOperationStatus();
        if (this$operationStatus == null ? other$operationStatus != null : !this$operationStatus.equals(other$operationStatus))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof SIMAgentOperationParameters;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final long $agentId = this.getAgentId();
        // Each long folds to an int by XORing its high 32 bits into its low ones, then is mixed in
        // with the prime 59; null object fields below add 43 in place of a hash, so equal objects
        // always hash equally.
        result = result * PRIME + (int) ($agentId >>> 32 ^ $agentId);
        final long $operationStartTime = this.getOperationStartTime();
        result = result * PRIME + (int) ($operationStartTime >>> 32 ^ $operationStartTime);
        final long $estimatedOperationTimeInMinutes = this.getEstimatedOperationTimeInMinutes();
        result = result * PRIME + (int) ($estimatedOperationTimeInMinutes >>> 32 ^ $estimatedOperationTimeInMinutes);
        final Object $operationId = this.getOperationId();
        result = result * PRIME + ($operationId == null ? 43 : $operationId.hashCode());
        final Object $operationStatus = this.getOperationStatus();
        result = result * PRIME + ($operationStatus == null ? 43 : $operationStatus.hashCode());
        return result;
    }

    public void setOperationId(final String operationId) {
        this.operationId = operationId;
    }

    public void setAgentId(final long agentId) {
        this.agentId = agentId;
    }

    public void setOperationStartTime(final long operationStartTime) {
        this.operationStartTime = operationStartTime;
    }

    public void setOperationStatus(final SIMAgentOperationStatus operationStatus) {
        this.operationStatus = operationStatus;
    }

    public void setEstimatedOperationTimeInMinutes(final long estimatedOperationTimeInMinutes) {
        this.estimatedOperationTimeInMinutes = estimatedOperationTimeInMinutes;
    }

    public String getOperationId() {
        return this.operationId;
    }

    public long getAgentId() {
        return this.agentId;
    }

    public long getOperationStartTime() {
        return this.operationStartTime;
    }

    public SIMAgentOperationStatus getOperationStatus() {
        return this.operationStatus;
    }

    public long getEstimatedOperationTimeInMinutes() {
        return this.estimatedOperationTimeInMinutes;
    }
}
