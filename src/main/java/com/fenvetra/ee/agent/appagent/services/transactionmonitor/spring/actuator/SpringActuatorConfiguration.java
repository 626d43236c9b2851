/*
 * Holds the port on the local host that the actuator metrics requests use, as one shared
 * singleton. The value starts at 8080. At construction it is replaced by a JVM system property
 * when that property parses as an integer. Later it is replaced whenever the node property
 * listener delivers a different value. The field is volatile, so a reader on another thread sees
 * the latest write.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.actuator;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
@NodePropertyListener(id = "SpringActuatorConfiguration")
public class SpringActuatorConfiguration {

    private static final String SPRING_ACTUATOR_PORT = "spring-actuator-port";
    private static final String SPRING_ACTUATOR_PORT_SYSTEM_PROPERTY = "appdynamics.spring.actuator.port";

    private static final int DEFAULT_PORT = 8080;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.SpringActuatorConfiguration");
    private volatile int port;

    @Inject
    public SpringActuatorConfiguration(IConfigManager configManager) {
        // The default is stored first so the field holds a usable port before the system property
        // is read.
        this.port = DEFAULT_PORT;
        // First register a change listener with the config manager.
        configManager.registerConfigPropertyChangeListener(this);

        // set the initial values
        port = StringOperations.safeParseInteger(System.getProperty(SPRING_ACTUATOR_PORT_SYSTEM_PROPERTY), DEFAULT_PORT);
    }

    @NodeProperty(key=SPRING_ACTUATOR_PORT,
            defaultValue = "8080",
            description="Sets port to query for Spring Actuator Metrics")
    public void changeProperty(int newPropertyValue) {
        // Only a changed value is logged and stored, so repeated deliveries of the same port stay
        // silent.
        if (port != newPropertyValue) {
            logger.info("Setting spring-actuator-port to " + newPropertyValue);
            port = newPropertyValue;
        }
    }

    protected int getPort() {
        return port;
    }
}
