package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.concurrent.TimeUnit;

/**
 * One call from the current transaction to a backend, timed from its creation (or the start times
 * it is given) to endExitCall.
 */
public class CurrentExitCall {

    private final AFastTransactionExitPointInterceptor interceptor;
    private final ICurrentTransactionContext transactionContext;
    private final long startTimeInMS;
    private final long startTimeInNS;
    private volatile long endTimeInNS = -1L;
    private volatile String detailString;
    private volatile AgentBackendDiscoveryConfig matchedConfig;
    private volatile ExitCallInfo exitCallInfo;

    public CurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor) {
        this(btContext, interceptor, System.currentTimeMillis(), System.nanoTime());
    }

    /**
     * An exit call that started earlier, such as an asynchronous one completing on another thread.
     */
    public CurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                           long startTimeInMS, long startTimeInNS) {
        this.interceptor = interceptor;
        this.transactionContext = btContext == null ? null : btContext.getCurrentTransaction();
        this.startTimeInMS = startTimeInMS;
        this.startTimeInNS = startTimeInNS;
    }

    public AFastTransactionExitPointInterceptor getInterceptor() {
        return interceptor;
    }

    /**
     * The transaction it was made in; null when none was current.
     */
    public ICurrentTransactionContext getTransactionContext() {
        return transactionContext;
    }

    public long getStartTimeInMS() {
        return startTimeInMS;
    }

    public long getStartTimeInNS() {
        return startTimeInNS;
    }

    /**
     * Stops the call's time; the first end counts.
     */
    public void endExitCall() {
        if (endTimeInNS < 0) {
            endTimeInNS = System.nanoTime();
        }
    }

    /**
     * Milliseconds from start to end, or to now while it has not ended.
     */
    public int getElapsedTime() {
        long end = endTimeInNS >= 0 ? endTimeInNS : System.nanoTime();
        return (int) TimeUnit.NANOSECONDS.toMillis(end - startTimeInNS);
    }

    public String getDetailString() {
        return detailString;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    /**
     * The backend discovery configuration the call matched; its resolver sets the default when
     * none did.
     */
    public AgentBackendDiscoveryConfig getMatchedConfig() {
        return matchedConfig;
    }

    public void setMatchedConfig(AgentBackendDiscoveryConfig matchedConfig) {
        this.matchedConfig = matchedConfig;
    }

    /**
     * The backend once resolved; null before.
     */
    public ExitCallInfo getExitCallInfo() {
        return exitCallInfo;
    }

    public void setExitCallInfo(ExitCallInfo exitCallInfo) {
        this.exitCallInfo = exitCallInfo;
    }
}
