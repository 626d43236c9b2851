/*
 * Holds the on/off switch for Spring REST client correlation as a node property. The config
 * manager calls changeProperty when the property changes, and
 * SpringRESTClientCorrelationInterceptor reads isEnabled on each intercepted request. The flag
 * starts false, so no header is added until the property is set to true.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "SpringRESTClientConfiguration")
public class SpringRESTClientConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.SpringRESTClientConfiguration");
    private static final boolean DEFAULT_ENABLED_STATE = false;
    /**
     * Volatile because the property-change callback writes it while request threads running the
     * interceptor read it, and those threads must see the latest value without locking.
     */
    private volatile boolean enabled = DEFAULT_ENABLED_STATE;
    private static final String ENABLE_SPRING_REST_CLIENT_CORRELATION = "enable-spring-rest-client-correlation";


    /**
     * Registers this instance as a listener for node property changes.
     */
    @Inject
    public SpringRESTClientConfiguration(IConfigManager configManager) {
        // Registration happens inside the constructor, so an instance is wired to property changes
        // from the moment it is built.
        configManager.registerConfigPropertyChangeListener(this);
    }

    /**
     * Sets the configuration property
     *
     * @param newPropertyValue New property value
     */
    @NodeProperty(key = ENABLE_SPRING_REST_CLIENT_CORRELATION, defaultValue = "false", description = "Sets whether Spring REST Client Correlation should be enabled or disabled")
    public void changeProperty(boolean newPropertyValue) {
        // Only a real change is logged and stored; setting the current value again does nothing.
        if (enabled != newPropertyValue) {
            logger.info("Setting " + ENABLE_SPRING_REST_CLIENT_CORRELATION + " to " + newPropertyValue);
            enabled = newPropertyValue;
        }
    }

    /**
     * Returns true if enabled, false otherwise.
     *
     * @return whether Spring REST client correlation is enabled
     */
    public boolean isEnabled() {
        return this.enabled;
    }
}
