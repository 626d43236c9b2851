/*
 * Switches off Netty v4 exit tracking when a marked Quarkus REST client method starts, and does
 * nothing else. onMethodBeginTracked calls enableNettyV4Exit(false) on the injected
 * NettyConfiguration and returns null as the call state. onMethodEndTracked ignores everything it
 * receives.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.quarkus.restclient;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QuarkusRestClientMarkerInterceptor extends AFastTrackedMethodInterceptor {
    /**
     * INTERCEPTOR equals the class name here, so NAME becomes
     * com.fenvetra.QuarkusRestClientMarkerInterceptor.
     */
    private static final String INTERCEPTOR = "QuarkusRestClientMarkerInterceptor";
    private static final String NAME = "com.fenvetra." + INTERCEPTOR;
    private static final String DESC = "exit.http." + INTERCEPTOR;
    private static final int ID = FastInterceptorClassRegistry.Id.QuarkusRestClientMarkerInterceptor.ordinal();
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.quarkus.QuarkusRestClientMarkerInterceptor");

	private final NettyConfiguration nettyConfiguration;

	@Inject
	public QuarkusRestClientMarkerInterceptor(NettyConfiguration configuration) {
		this.nettyConfiguration = configuration;
	}

	/**
	 * Null is returned as the state object because onMethodEndTracked has nothing to take over.
	 * This class only ever passes false to enableNettyV4Exit, so it never turns the setting back
	 * on.
	 */
	public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues,
									   int transformationId) {
		//skip exit rules configured on netty v4
		logger.debug("Trying to disable netty v4 exit rules");
		nettyConfiguration.enableNettyV4Exit(false);
		return null;
	}

	/**
	 * Receives the null state from onMethodBeginTracked and does no work, including when
	 * thrownException is set.
	 */
	public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
								   Object[] paramValues, Throwable thrownException, Object returnValue,
								   int transformationId) {
		// do nothing
	}

	@Override
	public String getName() {
		return NAME;
	}

	public String getDescription() {
		return DESC;
	}

	public int getInterceptorId() {
		return ID;
	}
}
