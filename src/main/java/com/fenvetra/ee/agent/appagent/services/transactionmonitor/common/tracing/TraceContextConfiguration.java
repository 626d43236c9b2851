/*
 * Holds one switch, read through isPropagationEnabled, that says whether trace context headers are
 * read and written. It starts false and changes only through setPropagationEnabled, the setter
 * that carries the node property's key and default. The object registers itself with the config
 * manager when it is constructed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether W3C trace context (traceparent, tracestate) is read from incoming calls and written to
 * outgoing ones; a node property, off until the controller turns it on.
 */
@Singleton
@NodePropertyListener(id = "TraceContextConfiguration")
public class TraceContextConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.tracing.TraceContextConfiguration");

    private static final String PROPAGATION_ENABLED = "enable-trace-context-propagation";

    /**
     * Volatile, since the setter and the readers of isPropagationEnabled need not run on the same
     * thread; false until a value arrives.
     */
    private volatile boolean propagationEnabled = false;

    @Inject
    public TraceContextConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public boolean isPropagationEnabled() {
        return propagationEnabled;
    }

    @NodeProperty(key = PROPAGATION_ENABLED, description = "read and write W3C traceparent and tracestate headers", defaultValue = "false")
    public void setPropagationEnabled(boolean enabled) {
        // Writes and logs only on a real change, so setting the same value again leaves no log
        // line.
        if (propagationEnabled != enabled) {
            logger.info("Setting " + PROPAGATION_ENABLED + " to " + enabled);
            propagationEnabled = enabled;
        }
    }
}
