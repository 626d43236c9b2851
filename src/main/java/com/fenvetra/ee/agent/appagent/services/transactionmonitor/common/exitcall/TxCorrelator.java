package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeader;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Writes the correlation header (CorrelationHeader) that lets the called tier continue the
 * current business transaction.
 */
@Singleton
public class TxCorrelator {

    private final TransactionMonitor txMonitor;

    @Inject
    public TxCorrelator(TransactionMonitor txMonitor) {
        this.txMonitor = txMonitor;
    }

    /**
     * The header for a call from this tier: the chain is the transaction's callers and this tier.
     * With propagateSnapshot, the called tier takes a snapshot when this transaction takes one.
     */
    public String getCorrelationHeader(ICurrentTransactionContext context, boolean propagateSnapshot) {
        List<ComponentLink> chain = new ArrayList<ComponentLink>(context.getCallerComponentList());
        chain.add(new ComponentLink(txMonitor.getComponentID()));
        return write(context, chain, propagateSnapshot && context.isSnapshotEnabled());
    }

    /**
     * The header with the chain given (such as one that names an asynchronous exit).
     */
    public String getCorrelationHeader(ICurrentTransactionContext context, List<ComponentLink> chain) {
        return write(context, chain, context.isSnapshotEnabled());
    }

    private String write(ICurrentTransactionContext context, List<ComponentLink> chain, boolean snapshotEnabled) {
        IConfigurationChannel configChannel = txMonitor.getConfigChannel();
        return new CorrelationHeader(configChannel.getApplicationName(), context.getTransaction().getId(),
                context.getTransaction().getName(), context.getRequestGUID(), chain, snapshotEnabled).toString();
    }
}
