package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether Netty 4 calls are exit calls; a client that tracks its own calls over Netty turns this
 * off, so that they are not counted twice.
 */
@Singleton
public class NettyConfiguration {

    private volatile boolean nettyV4ExitEnabled = true;

    @Inject
    public NettyConfiguration() {
    }

    public void enableNettyV4Exit(boolean enabled) {
        nettyV4ExitEnabled = enabled;
    }
}
