package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IRuleApplier;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.io.File;
import java.lang.instrument.Instrumentation;

/**
 * Builds the agent's component and brings the agent up.
 */
public class LifeCycleManager {

    private static final IADLogger logger = ADLoggerFactory.getLogger(LifeCycleManager.class);

    private static volatile ServiceComponent injector;

    /**
     * The agent's component; null until start has built it.
     */
    public static ServiceComponent getInjector() {
        return injector;
    }

    /**
     * Builds the component, creates the node property listeners, starts the registration with the
     * controller (on the agent's scheduler), then binds the interceptors of every rule applier and
     * applies its rules. A rule applier that fails is logged and skipped.
     */
    public static void start(AgentSystemProperties settings, Instrumentation instrumentation) {
        ServiceComponent component = new ServiceComponent(settings, instrumentation, getInstallDir());
        injector = component;
        component.nodePropertyListeners();
        component.startServices();
        component.getConfigurationChannel().start();
        for (IRuleApplier ruleApplier : component.ruleAppliers()) {
            try {
                ruleApplier.bindInterceptors();
                ruleApplier.apply();
            } catch (Throwable t) {
                logger.error("Unable to apply the rules of " + ruleApplier.getClass().getName(), t);
            }
        }
    }

    /**
     * The folder of the agent jar (or of the agent's classes when they are not in a jar); null
     * when it can't be found.
     */
    private static String getInstallDir() {
        try {
            File location = new File(AgentEntryPoint.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return (location.isDirectory() ? location : location.getParentFile()).getAbsolutePath();
        } catch (Exception e) {
            logger.warn("Unable to find the agent's install directory: " + e);
            return null;
        }
    }
}
