package com.fenvetra.ee.controller.api.dto.sim.simagentoperations;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.util.concurrent.TimeUnit;

@UiCodeGen
@TSCodeGen(exclude = true)
public class LogHandlerParameters extends SIMAgentOperationParameters {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to three minutes and sets how long the operation may run before it counts as timed
     * out.
     */
    private long durationInMins = 3;

    public LogHandlerParameters() {
        super();
    }

    /**
     * Checks if operation is timedout. for logHandler Agent Operation the time taken will be based upon request payload
     * (durationInMins, default 3 mins).
     *
     * @return true if operation is timedout, false otherwise.
     */
    @Override
    public boolean isOperationTimedout() {
        // Timed out only once now is strictly past start plus duration, so at the exact deadline
        // this returns false. With start 1,000,000 ms and 3 minutes, the deadline is 1,180,000 ms.
        return getOperationStartTime() + TimeUnit.MINUTES.toMillis(durationInMins) < System.currentTimeMillis();
    }

    /**
     * Estimates the remaining operation time for logHandler Agent Operation, based on the duration of the
     * LogHandler operation.
     *
     * @return operation time in milliseconds.
     */
    @Override
    public long estimateOperationTimeInMs() {
        // Goes negative once the deadline has passed.
        return getOperationStartTime() + TimeUnit.MINUTES.toMillis(durationInMins) - System.currentTimeMillis();

    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof LogHandlerParameters)) return false;
        final LogHandlerParameters other = (LogHandlerParameters) o;
        // The canEqual check keeps equals symmetric with the base class.
        if (!other.canEqual(this)) return false;
        if (!super.equals(o)) return false;
        if (this.getDurationInMins() != other.getDurationInMins()) return false;
        return true;
    }

    @Override
    protected boolean canEqual(Object other) {
        return other instanceof LogHandlerParameters;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = super.hashCode();
        final long $durationInMins = this.getDurationInMins();
        // Folds the long's high and low halves into one int.
        result = result * PRIME + (int) ($durationInMins >>> 32 ^ $durationInMins);
        return result;
    }

    public void setDurationInMins(final long durationInMins) {
        this.durationInMins = durationInMins;
    }

    public long getDurationInMins() {
        return this.durationInMins;
    }
}
