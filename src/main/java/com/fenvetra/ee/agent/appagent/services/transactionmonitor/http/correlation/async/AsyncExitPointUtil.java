package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPCurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.HTTPHost;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A method starting an async exit has an exit interceptor (the call, header, snapshot) and a start
 * interceptor (the correlation info), in either order; what the start began is kept for the
 * thread until the exit's snapshot takes it.
 */
public class AsyncExitPointUtil {

    private static final ThreadLocal<Object[]> started = new ThreadLocal<Object[]>();

    static void startAsyncExit(TransactionMonitor txMonitor, Object payload, AsyncExitCorrelationInfo info) {
        txMonitor.trackAsyncExitCorrelationInfo(payload, info);
        started.set(new Object[]{payload, info});
    }

    /**
     * As the exit begins: while its exit point has no id from the controller, the exit is not
     * correlated to its completion.
     */
    public static void removeAsyncExitInfoIfNullAddId(Long addId, TransactionMonitor txMonitor) {
        Object[] begun = started.get();
        if (addId == null && begun != null) {
            txMonitor.removeAsyncExitCorrelationInfo(begun[0]);
            started.remove();
        }
    }

    /**
     * Marks the exit call async and links it to the async exit this thread started in the same
     * transaction, for its completion to set its time and error.
     */
    public static SnapshotExitCall addAsyncExitPropertyToSnapshot(SnapshotExitCall snapshotExitCall,
                                                                  TransactionMonitor txMonitor,
                                                                  ICurrentTransactionContext context) {
        Object[] begun = started.get();
        started.remove();
        if (snapshotExitCall != null) {
            NameValuePair[] properties = snapshotExitCall.getProperties() == null ? new NameValuePair[0]
                    : snapshotExitCall.getProperties();
            properties = Arrays.copyOf(properties, properties.length + 1);
            properties[properties.length - 1] = new NameValuePair("Async", "true");
            snapshotExitCall.setProperties(properties);
            if (begun != null && ((AsyncExitCorrelationInfo) begun[1]).getTransactionContext() == context) {
                ((AsyncExitCorrelationInfo) begun[1]).setSnapshotExitCall(snapshotExitCall);
            }
        }
        return snapshotExitCall;
    }

    /**
     * The transaction's callers and this tier; the header has no place for the exit point's id.
     */
    public static List<ComponentLink> getCallerChainWithAddId(TransactionMonitor txMonitor, Long addId,
                                                              ICurrentTransactionContext context) {
        List<ComponentLink> chain = new ArrayList<ComponentLink>(context.getCallerComponentList());
        chain.add(new ComponentLink(txMonitor.getComponentID()));
        return chain;
    }

    public static CurrentExitCall generateHttpCurrentExitCall(AFastTransactionExitPointInterceptor interceptor,
                                                              HTTPHost httpHost, AsyncExitCorrelationInfo info) {
        return new HTTPCurrentExitCall(interceptor, httpHost, info.getStartTimeInMS(), info.getStartTimeInNS());
    }
}
