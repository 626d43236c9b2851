package com.fenvetra.ee.agent.resolver;

/**
 * One way of resolving the agent's registration settings; run() does the work, possibly on
 * another thread when resolveAsync() says so.
 */
public interface IResolver
{
    String getName();

    void run();

    boolean resolveAsync();

    void cleanUpAfterRun();

    boolean resolutionSucceeded();

    void cancelResolution();
}
