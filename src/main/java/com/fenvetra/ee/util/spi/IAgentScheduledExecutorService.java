/*
 * Agent-side scheduling contract. Each call takes an IAgentRunnable and an AgentTimeUnit, and
 * returns an IAgentScheduledFuture through which the task can be cancelled or polled.
 */
package com.fenvetra.ee.util.spi;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

/**
 * The scheduling calls of java.util.concurrent.ScheduledExecutorService, for agent tasks.
 */
public interface IAgentScheduledExecutorService {

    IAgentScheduledFuture schedule(IAgentRunnable task, long delay, AgentTimeUnit unit);

    IAgentScheduledFuture scheduleAtFixedRate(IAgentRunnable task, long initialDelay, long period, AgentTimeUnit unit);

    IAgentScheduledFuture scheduleWithFixedDelay(IAgentRunnable task, long initialDelay, long delay, AgentTimeUnit unit);
}
