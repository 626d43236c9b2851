/*
 * Base for resolvers. It leaves the name, run, async flag and success check abstract, makes
 * cleanup and cancellation no-ops, and gives subclasses getProperty, which looks a setting up
 * first in the environment and then in the system properties. Each value found is logged under the
 * resolver's name, with the account access key and keystore password masked.
 */
package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.system.SystemUtils;

public abstract class ADefaultResolver extends AgentSystemProperties implements IResolver
{
    protected final ILogger logger;

    protected ADefaultResolver(ILogger logger) {
        super(logger);
        this.logger = logger;
    }

    @Override
    public abstract String getName();

    @Override
    public abstract void run();

    @Override
    public abstract boolean resolveAsync();

    @Override
    public void cleanUpAfterRun()
    { //default is a no-op, subclasses over-ride to do cleanup
    }

    @Override
    public abstract boolean resolutionSucceeded();

    @Override
    public void cancelResolution()
    { //default is a no-op, subclasses over-ride to do cleanup
    }
    
    /**
     * The environment variable wins whenever it is non-null, even if it is empty. With the
     * variable set to "a" and the property set to "b", the result is "a". Null means neither
     * source was set, or that a Throwable occurred, which is logged as a warning.
     */
    protected String getProperty(String envVariableName, String sysPropertyKey, String propertyName) {
        try {
            String envVarValue = SystemUtils.getenv(envVariableName);
            if(envVarValue != null) {
                // The %s slot receives either the value or "****", so masking changes only the log
                // text, never the returned value.
                String envVarLog = getName() + " found env variable [" + envVariableName + "] for " + propertyName + " [%s]";
                // These two secret variables are logged masked, while every other variable is
                // logged with its value in full.
                if(envVariableName.equals("APPDYNAMICS_AGENT_ACCOUNT_ACCESS_KEY") || envVariableName.equals("APPDYNAMICS_CONTROLLER_KEYSTORE_PASSWORD")) {
                    logger.info(String.format(envVarLog, "****"));
                }
                else {
                    logger.info(String.format(envVarLog, envVarValue));
                }
                return envVarValue;
            }
            else {
                String sysPropValue = SystemUtils.getProperty(sysPropertyKey);
                if (sysPropValue != null) {
                    String sysPropLog = getName() + " found system property [" + sysPropertyKey + "] for " + propertyName + " [%s]";
                    // The same masking applies to the matching secret system property keys.
                    if(sysPropertyKey.equals("appdynamics.agent.accountAccessKey") || sysPropertyKey.equals("appdynamics.controller.keystorePassword")) {
                        logger.info(String.format(sysPropLog, "****"));
                    }
                    else {
                        logger.info(String.format(sysPropLog, sysPropValue));
                    }
                    return sysPropValue;
                }
            }

            return null;
        }
        catch (Throwable e) {
            logger.warn("Error in " + getName() + " reading environment variable/system property ", e);
        }
        return null;
    }
}
