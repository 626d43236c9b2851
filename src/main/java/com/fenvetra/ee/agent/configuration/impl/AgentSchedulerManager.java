/*
 * Wraps a single JDK ScheduledThreadPoolExecutor behind the agent's scheduler interface and hands
 * the same instance to every caller. Each task passes through guard before it is queued, and each
 * JDK future comes back inside the small Future adapter, which forwards only cancel and the two
 * status checks. Agent time units reach the executor by name, so both enums must share constant
 * names.
 */
package com.fenvetra.ee.agent.configuration.impl;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the agent's one global scheduler. Its threads are daemons, so the agent never keeps the
 * application's JVM alive; they start on first use.
 */
public class AgentSchedulerManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger(AgentSchedulerManager.class);
    /**
     * Core threads; the executor's queue is unbounded, so a third task that falls due while two
     * are running waits for a free thread rather than being rejected.
     */
    private static final int POOL_SIZE = 2;

    /**
     * The first call loads the nested holder class, whose static initialiser builds the executor
     * once under the JVM's class-loading lock.
     */
    public static IAgentScheduledThreadPoolExecutor getAgentGlobalScheduler() {
        return GlobalScheduler.INSTANCE;
    }

    private static final class GlobalScheduler implements IAgentScheduledThreadPoolExecutor {

        static final GlobalScheduler INSTANCE = new GlobalScheduler();

        private final ScheduledThreadPoolExecutor executor;

        private GlobalScheduler() {
            final AtomicInteger count = new AtomicInteger();
            executor = new ScheduledThreadPoolExecutor(POOL_SIZE, runnable -> {
                Thread thread = new Thread(runnable, "fenvetra-agent-scheduler-" + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
            // Cancelled tasks leave the queue at once rather than at their due time, so tasks that
            // are scheduled and then cancelled do not build up.
            executor.setRemoveOnCancelPolicy(true);
        }

        @Override
        public IAgentScheduledFuture schedule(IAgentRunnable task, long delay, AgentTimeUnit unit) {
            // Because of guard, a one-shot task that throws still leaves its future completed
            // normally; the failure appears only in the log.
            return new Future(executor.schedule(guard(task), delay, toTimeUnit(unit)));
        }

        @Override
        public IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable task, long initialDelay, long period, AgentTimeUnit unit) {
            return new Future(executor.scheduleAtFixedRate(guard(task), initialDelay, period, toTimeUnit(unit)));
        }

        @Override
        public IAgentScheduledFuture scheduleWithFixedDelay(IAgentRunnable task, long initialDelay, long delay, AgentTimeUnit unit) {
            return new Future(executor.scheduleWithFixedDelay(guard(task), initialDelay, delay, toTimeUnit(unit)));
        }

        /**
         * A periodic task that throws would never run again, so its failure is logged instead.
         */
        private static Runnable guard(IAgentRunnable task) {
            return () -> {
                try {
                    task.run();
                } catch (Throwable t) {
                    logger.error("Scheduled task " + task.getClass().getName() + " failed", t);
                }
            };
        }

        private static TimeUnit toTimeUnit(AgentTimeUnit unit) {
            // An AgentTimeUnit constant with no TimeUnit of the same name throws
            // IllegalArgumentException here, before anything is scheduled.
            return TimeUnit.valueOf(unit.name());
        }
    }

    private static final class Future implements IAgentScheduledFuture {

        private final ScheduledFuture<?> future;

        Future(ScheduledFuture<?> future) {
            this.future = future;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return future.cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return future.isCancelled();
        }

        @Override
        public boolean isDone() {
            return future.isDone();
        }
    }
}
