package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionAcceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.request.RestPayload;

/**
 * Base of the REST resource entry points: the call's payload (initPayLoad) is the subclass's
 * RestPayload, and the transaction acceptor given names it.
 */
public abstract class ARestServiceInterceptor extends APOJOEntryPointInterceptor {

    private final ITransactionAcceptor transactionAcceptor;

    protected ARestServiceInterceptor(ATEPConstructorArgs args, ITransactionAcceptor transactionAcceptor) {
        super(args);
        this.transactionAcceptor = transactionAcceptor;
    }

    /**
     * The thread's cached payload of the subclass's kind, for initPayLoad to fill.
     */
    protected abstract RestPayload getRestPayload();

    @Override
    protected ITransactionAcceptor getTransactionAcceptor() {
        return transactionAcceptor;
    }
}
