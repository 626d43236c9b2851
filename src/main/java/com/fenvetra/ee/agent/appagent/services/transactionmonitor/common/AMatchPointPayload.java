package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Base of the payloads that are reused on a thread: IBTContext.getCachedPayloadInstance makes one
 * per class with its public no-argument constructor, and each call refills it.
 */
public abstract class AMatchPointPayload implements IMatchPointPayload {
}
