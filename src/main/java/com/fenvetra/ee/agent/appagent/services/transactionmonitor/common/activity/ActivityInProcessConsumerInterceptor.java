package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionContinuationInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Continues, while the method runs, the transaction that a producer tied to the object its rule's
 * activity context gathers; a thread already in a transaction keeps its own.
 */
@Singleton
public class ActivityInProcessConsumerInterceptor extends AFastTrackedMethodInterceptor {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.activity.ActivityInProcessConsumerInterceptor");
    private static final int ID = FastInterceptorClassRegistry.Id.ActivityInProcessConsumerInterceptor.ordinal();

    protected final TransactionMonitor txMonitor;

    @Inject
    public ActivityInProcessConsumerInterceptor(TransactionMonitor txMonitor) {
        this.txMonitor = txMonitor;
    }

    /**
     * What the thread that meets the object continues; null when nothing was tied to it.
     */
    protected ITransactionContinuationInfo lookup(Object object) {
        return txMonitor.lookupActivity(object);
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        CustomActivityContext context = CustomActivityContextHelper.getCustomActivityContext(transformationId);
        Object object = context == null ? null : context.gather(invokedObject, paramValues);
        if (object == null) {
            return null;
        }
        ITransactionContinuationInfo info = lookup(object);
        boolean continued = info != null && txMonitor.continueTransaction(info);
        if (continued) {
            logger.debugParams("{} continues {} in {}.{}", context, info.getTransactionContext(), className, methodName);
        }
        return new Object[]{object, continued, context};
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        if (!(state instanceof Object[])) {
            return;
        }
        Object[] begun = (Object[]) state;
        if ((Boolean) begun[1]) {
            txMonitor.removeTransaction();
        }
        if (((CustomActivityContext) begun[2]).isApplyInstrumentationOnMethodEnd()) {
            txMonitor.removeActivity(begun[0]);
        }
    }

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
        return ID;
    }
}
