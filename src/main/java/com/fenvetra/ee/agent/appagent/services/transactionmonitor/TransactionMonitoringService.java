package com.fenvetra.ee.agent.appagent.services.transactionmonitor;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The agent's transaction monitoring, reachable also from code that the component does not build
 * (static getTransactionMonitor, getComponentID).
 */
@Singleton
public class TransactionMonitoringService {

    private static volatile TransactionMonitor transactionMonitor;

    private final TransactionMonitor transactionMonitorInstance;

    @Inject
    public TransactionMonitoringService(TransactionMonitor transactionMonitor) {
        this.transactionMonitorInstance = transactionMonitor;
        TransactionMonitoringService.transactionMonitor = transactionMonitor;
    }

    /**
     * The monitor of the last service made; null before the agent has made it.
     */
    public static ITransactionMonitor getTransactionMonitor() {
        return transactionMonitor;
    }

    /**
     * This tier's id from the controller; 0 until the node has registered (or before the monitor
     * is made).
     */
    public static long getComponentID() {
        TransactionMonitor monitor = transactionMonitor;
        return monitor == null ? 0L : monitor.getComponentID();
    }

    public ITransactionMonitor getTransactionMonitorInstance() {
        return transactionMonitorInstance;
    }
}
