package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.integration;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marks the thread as inside a polling endpoint's poll over receive
 * (AbstractPollingEndpoint.pollForMessage, one turn of its loop), where
 * SpringIntegrationReceiveEntryInterceptor starts a transaction for the received message. The
 * poll hands the message to its handler before it returns, so as it leaves, the message's
 * transaction ends (an error when the poll threw).
 */
@Singleton
public class MessageChannelReceiveEntryMarker extends AFastTrackedMethodInterceptor {
    private static final String NAME = "com.fenvetra.MessageChannelReceiveEntryMarker";
    private static final String DESC = "entry.spring.MessageChannelReceiveEntryMarker";

    private static final int ID = FastInterceptorClassRegistry.Id.MessageChannelReceiveEntryMarker.ordinal();

    private final TransactionMonitor txMonitor;

    @Inject
    public MessageChannelReceiveEntryMarker(ATEPConstructorArgs args) {
        this.txMonitor = args.getTransactionMonitor();
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
                                       int transformationId) {
        txMonitor.getBTContext().setSpringIntegrationMessageChannelReceiveEnclosingEntryMarker(true);
        return Boolean.TRUE;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue,
                                   int transformationId) {
        txMonitor.getBTContext().setSpringIntegrationMessageChannelReceiveEnclosingEntryMarker(false);
        txMonitor.endTransaction(thrownException);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }
}
