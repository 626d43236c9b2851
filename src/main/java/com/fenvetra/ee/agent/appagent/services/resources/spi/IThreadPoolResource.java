package com.fenvetra.ee.agent.appagent.services.resources.spi;

/**
 * Named by IBTContext.setThreadPoolResourceRunningOnThread, which nothing calls yet.
 */
public interface IThreadPoolResource {
}
