package com.fenvetra.ee.util.spi;

/**
 * A scheduled task, as java.util.concurrent.Future sees it.
 */
public interface IAgentScheduledFuture {

    boolean cancel(boolean mayInterruptIfRunning);

    boolean isCancelled();

    boolean isDone();
}
