package com.fenvetra.ee.agent.appagent.services;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the one business transaction context of each thread.
 */
@Singleton
public class ThreadLocalManager {

    private final ThreadLocal<IBTContext> btContexts = new ThreadLocal<IBTContext>();

    @Inject
    public ThreadLocalManager() {
    }

    /**
     * The thread's context, created on its first use on the thread.
     */
    public IBTContext heavyDutyExtractOrCreateBTContext() {
        IBTContext btContext = btContexts.get();
        if (btContext == null) {
            btContext = new BTContext();
            btContexts.set(btContext);
        }
        return btContext;
    }
}
