package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

/**
 * Whether Netty 4 calls are exit calls; a client that tracks its own calls over Netty turns this
 * off, so that they are not counted twice.
 */
public class NettyConfiguration {

    private volatile boolean nettyV4ExitEnabled = true;

    public void enableNettyV4Exit(boolean enabled) {
        nettyV4ExitEnabled = enabled;
    }
}
