package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

/**
 * Named by IBTContext.getEUMContext and setEUMContext, which nothing calls yet.
 */
public interface IEndUserDataContext {
}
