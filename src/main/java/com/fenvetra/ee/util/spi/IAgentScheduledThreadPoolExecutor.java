package com.fenvetra.ee.util.spi;

/**
 * An agent scheduler backed by a pool of threads.
 */
public interface IAgentScheduledThreadPoolExecutor extends IAgentScheduledExecutorService {
}
