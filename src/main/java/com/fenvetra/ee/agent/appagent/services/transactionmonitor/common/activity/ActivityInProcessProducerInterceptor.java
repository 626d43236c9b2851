/*
 * Records a gathered object with the current transaction's continuation info, so that a consumer
 * on another thread can find it. The record is made at the method's begin or its end, whichever
 * the rule's context selects. Both hooks call produce with their phase, and neither carries state
 * between the two.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;

/**
 * Ties the object its rule's activity context gathers to the current transaction.
 */
public class ActivityInProcessProducerInterceptor extends AFastTrackedMethodInterceptor {

    private final TransactionMonitor txMonitor;

    public ActivityInProcessProducerInterceptor(TransactionMonitor txMonitor) {
        this.txMonitor = txMonitor;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        produce(true, invokedObject, paramValues, transformationId);
        // The end hook recomputes everything it needs, so no state is returned.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        produce(false, invokedObject, paramValues, transformationId);
    }

    /**
     * Acts only when a context exists, its phase matches the caller's, and the thread is in a
     * transaction (info non-null). For example, with isOnMethodBegin false the begin call skips
     * and the end call tracks.
     */
    private void produce(boolean onMethodBegin, Object invokedObject, Object[] paramValues, int transformationId) {
        CustomActivityContext context = CustomActivityContextHelper.getCustomActivityContext(transformationId);
        // Read on each call, so the tie uses whichever transaction is current at that phase.
        ITransactionContinuationInfo info = txMonitor.getTransactionContinuationInfo();
        if (context != null && context.isOnMethodBegin() == onMethodBegin && info != null) {
            txMonitor.trackActivity(context.gather(invokedObject, paramValues), info);
        }
    }

    /**
     * A begin-phase rule may gather from the parameters, so they are needed at begin.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public String getName() {
        return "com.fenvetra.ActivityInProcessProducerInterceptor";
    }

    @Override
    public String getDescription() {
        return "activity.inprocess.Producer";
    }

    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.Id.ActivityInProcessProducerInterceptor.ordinal();
    }
}
