/*
 * Keeps the parent consumer's begin and end flow and changes only how the transaction is found. A
 * producer's tie is tried first, then an async exit that carried the object as its payload.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;

/**
 * A consumer that, when no producer tied the object, continues the transaction of an async exit
 * started with the object as its payload.
 */
public class GenericConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    public GenericConsumerInterceptor(TransactionMonitor txMonitor) {
        super(txMonitor);
    }

    @Override
    protected ITransactionContinuationInfo lookup(Object object) {
        ITransactionContinuationInfo info = super.lookup(object);
        // If both lookups return null, the result is null, slot 1 of the begin state is false, and
        // no transaction is removed at end.
        return info != null ? info : txMonitor.<ITransactionContinuationInfo>lookupAsyncExitCorrelationInfo(object);
    }

    @Override
    public String getName() {
        return "com.fenvetra.GenericConsumerInterceptor";
    }

    @Override
    public String getDescription() {
        return "activity.inprocess.GenericConsumer";
    }

    @Override
    public int getInterceptorId() {
        // Its own registry id, separate from the parent's, so the two consumers are registered as
        // different interceptors.
        return FastInterceptorClassRegistry.Id.GenericConsumerInterceptor.ordinal();
    }
}
