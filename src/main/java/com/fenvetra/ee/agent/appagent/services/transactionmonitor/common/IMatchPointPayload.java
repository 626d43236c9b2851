package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * What an entry interceptor read from the intercepted call, for its transaction acceptor or naming
 * scheme to name the business transaction from.
 */
public interface IMatchPointPayload {
}
