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
 * What an async exit's interceptors share. An instrumented method that starts an asynchronous
 * call has both an exit interceptor (the call, its header, its snapshot) and a start interceptor
 * (AAsyncExitPointStartInterceptor: the correlation info kept under the call's payload), in
 * either order; what the start began is kept for the thread until the exit interceptor's
 * snapshot takes it.
 */
public class AsyncExitPointUtil {

    private static final String ASYNC_EXIT_POINT_ID_PROPERTY = "Async exit point id";

    private static final ThreadLocal<Started> started = ThreadLocal.withInitial(Started::new);

    private static final class Started {
        private Object payload;
        private AsyncExitCorrelationInfo info;
        private Long addId;
    }

    static void startAsyncExit(TransactionMonitor txMonitor, Object payload, AsyncExitCorrelationInfo info) {
        txMonitor.trackAsyncExitCorrelationInfo(payload, info);
        Started current = started.get();
        current.payload = payload;
        current.info = info;
    }

    /**
     * Called by the exit interceptor as the call begins, with its exit point's id: while the
     * controller has not given the id (null), the call is not correlated to its completion.
     */
    public static void removeAsyncExitInfoIfNullAddId(Long addId, TransactionMonitor txMonitor) {
        Started current = started.get();
        current.addId = addId;
        if (addId == null && current.info != null) {
            txMonitor.removeAsyncExitCorrelationInfo(current.payload);
            current.payload = null;
            current.info = null;
        }
    }

    /**
     * Links the snapshot's exit call to the async exit started on this thread in the same
     * transaction, for its completion to set its time and error, and names the exit point's id
     * in its properties.
     */
    public static SnapshotExitCall addAsyncExitPropertyToSnapshot(SnapshotExitCall snapshotExitCall,
                                                                  TransactionMonitor txMonitor,
                                                                  ICurrentTransactionContext context) {
        Started current = started.get();
        if (snapshotExitCall != null && current.info != null && current.addId != null
                && current.info.getTransactionContext() == context) {
            current.info.setSnapshotExitCall(snapshotExitCall);
            NameValuePair[] properties = snapshotExitCall.getProperties() == null
                    ? new NameValuePair[0] : snapshotExitCall.getProperties();
            properties = Arrays.copyOf(properties, properties.length + 1);
            properties[properties.length - 1] = new NameValuePair(ASYNC_EXIT_POINT_ID_PROPERTY, String.valueOf(current.addId));
            snapshotExitCall.setProperties(properties);
        }
        current.payload = null;
        current.info = null;
        return snapshotExitCall;
    }

    /**
     * The chain the correlation header carries: the transaction's callers and this tier. The
     * header has no place for the exit point's id, so it is the chain of a synchronous call.
     */
    public static List<ComponentLink> getCallerChainWithAddId(TransactionMonitor txMonitor, Long addId,
                                                              ICurrentTransactionContext context) {
        List<ComponentLink> chain = new ArrayList<ComponentLink>(context.getCallerComponentList());
        chain.add(new ComponentLink(txMonitor.getComponentID()));
        return chain;
    }

    /**
     * The HTTP exit call completing an async exit, timed from the exit's start.
     */
    public static CurrentExitCall generateHttpCurrentExitCall(AFastTransactionExitPointInterceptor interceptor,
                                                              HTTPHost httpHost, AsyncExitCorrelationInfo info) {
        return new HTTPCurrentExitCall(interceptor, httpHost, info.getStartTimeInMS(), info.getStartTimeInNS());
    }
}
