package com.fenvetra.ee.util.javaspecific.threads;

/**
 * A task the agent's scheduler runs.
 */
public interface IAgentRunnable extends Runnable {
}
