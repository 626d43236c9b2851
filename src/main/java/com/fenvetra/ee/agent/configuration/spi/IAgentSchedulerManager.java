package com.fenvetra.ee.agent.configuration.spi;

import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

/**
 * Hands out the agent's global scheduler. AgentSchedulerManager::getAgentGlobalScheduler is an
 * implementation.
 */
public interface IAgentSchedulerManager {

    IAgentScheduledThreadPoolExecutor getAgentGlobalScheduler();
}
