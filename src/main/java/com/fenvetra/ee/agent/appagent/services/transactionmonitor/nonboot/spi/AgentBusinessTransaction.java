package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;

/**
 * A business transaction the agent knows: its id on this node, name, type and metrics. It is
 * registered once it has its id, when the transaction monitor first meets it.
 */
public class AgentBusinessTransaction {

    private final long id;
    private final String name;
    private final BusinessTransactionType type;
    private final BusinessTransactionMetrics performanceDataHolder;

    public AgentBusinessTransaction(long id, String name, BusinessTransactionType type,
                                    BusinessTransactionMetrics performanceDataHolder) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.performanceDataHolder = performanceDataHolder;
    }

    public long getId() {
        return id;
    }

    public boolean isRegistered() {
        return id > 0;
    }

    public String getName() {
        return name;
    }

    public BusinessTransactionType getType() {
        return type;
    }

    public BusinessTransactionMetrics getPerformanceDataHolder() {
        return performanceDataHolder;
    }

    @Override
    public String toString() {
        return type + ":" + name + "(" + id + ")";
    }
}
