/*
 * At the start of an instrumented method, gathers an object through the rule's activity context,
 * looks up the transaction tied to that object and tries to continue it on this thread. At the
 * end, it ends that continuation and, when the rule says so, drops the tie. The begin hook passes
 * the end hook a three-slot array: the gathered object, whether a continuation began, and the
 * context.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;

/**
 * Continues, while the method runs, the transaction tied to the object its rule's activity
 * context gathers; a thread in a transaction keeps its own.
 */
public class ActivityInProcessConsumerInterceptor extends AFastTrackedMethodInterceptor {

    protected final TransactionMonitor txMonitor;

    public ActivityInProcessConsumerInterceptor(TransactionMonitor txMonitor) {
        this.txMonitor = txMonitor;
    }

    /**
     * Hook that GenericConsumerInterceptor overrides to add a fallback; here it asks the monitor
     * only for a tie a producer made.
     */
    protected ITransactionContinuationInfo lookup(Object object) {
        return txMonitor.lookupActivity(object);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        CustomActivityContext context = CustomActivityContextHelper.getCustomActivityContext(transformationId);
        // No context (the rule is not an activity rule) or a null gathered object returns null
        // state, and the end hook then does nothing, since null is not an Object[].
        Object object = context == null ? null : context.gather(invokedObject, paramValues);
        if (object == null) {
            return null;
        }
        ITransactionContinuationInfo info = lookup(object);
        // Slot 1 is true only when an info was found and continueTransaction accepted it, so the
        // end hook removes only a transaction this call began. For example, no info gives false
        // and nothing is removed.
        return new Object[]{object, info != null && txMonitor.continueTransaction(info), context};
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        if (state instanceof Object[]) {
            Object[] begun = (Object[]) state;
            if ((Boolean) begun[1]) {
                txMonitor.removeTransaction();
            }
            // The tie is dropped whenever the rule asks for it, even when slot 1 is false and no
            // continuation began.
            if (((CustomActivityContext) begun[2]).isApplyInstrumentationOnMethodEnd()) {
                txMonitor.removeActivity(begun[0]);
            }
        }
    }

    /**
     * The gatherer may read the parameters, so they must reach the begin hook.
     */
    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public String getName() {
        return "com.fenvetra.ActivityInProcessConsumerInterceptor";
    }

    @Override
    public String getDescription() {
        return "activity.inprocess.Consumer";
    }

    @Override
    public int getInterceptorId() {
        return FastInterceptorClassRegistry.Id.ActivityInProcessConsumerInterceptor.ordinal();
    }
}
