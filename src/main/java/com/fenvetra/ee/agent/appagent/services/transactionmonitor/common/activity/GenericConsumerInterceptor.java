package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A consumer that also continues the transaction of an asynchronous exit started with the object
 * as its payload, when no producer tied it.
 */
@Singleton
public class GenericConsumerInterceptor extends ActivityInProcessConsumerInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.GenericConsumerInterceptor.ordinal();

    @Inject
    public GenericConsumerInterceptor(TransactionMonitor txMonitor) {
        super(txMonitor);
    }

    @Override
    protected ITransactionContinuationInfo lookup(Object object) {
        ITransactionContinuationInfo info = super.lookup(object);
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
        return ID;
    }
}
