/*
 * Checks that the agent's global scheduler keeps running a fixed-rate task that throws on every
 * run, and runs it only on daemon threads.
 */
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentSchedulerManagerTest {

    /**
     * The task fails on every run; the runs still go on.
     */
    @Test
    void globalSchedulerRunsFixedRateTaskOnDaemonThreads() throws Exception {
        CountDownLatch runs = new CountDownLatch(3);
        AtomicBoolean allDaemon = new AtomicBoolean(true);
        IAgentScheduledFuture future = AgentSchedulerManager.getAgentGlobalScheduler().scheduleAtFixedRate(() -> {
            // compareAndSet(true, x) writes x only while the flag is still true, so a single
            // non-daemon run keeps it false.
            allDaemon.compareAndSet(true, Thread.currentThread().isDaemon());
            runs.countDown();
            throw new IllegalStateException("task failure for the test");
        }, 0, 10, AgentTimeUnit.MILLISECONDS);
        try {
            assertTrue(runs.await(5, TimeUnit.SECONDS));
        } finally {
            // Cancelling in finally stops the repeating task even when the wait fails.
            future.cancel(false);
        }
        assertTrue(allDaemon.get());
    }
}
