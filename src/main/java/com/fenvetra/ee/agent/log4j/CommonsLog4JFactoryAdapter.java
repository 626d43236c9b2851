/*
 * A commons-logging LogFactory that gives every logger request, whatever the name or class, one
 * shared Log created reflectively from COMMONS_LOG_ADAPTER. The static setup method saves the
 * current value of the factory system property, points that property at this class and reports the
 * change to AgentEntryPoint. The restore method puts the saved value back, or clears the property
 * if it was absent. Restore relies on the static field that setup fills.
 */
package com.fenvetra.ee.agent.log4j;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.util.io.Console;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonsLog4JFactoryAdapter extends LogFactory {

    public static final String COMMONS_LOG_FACTORY_PROPERTY = "org.apache.commons.logging.LogFactory";

    public static final String COMMONS_LOG_ADAPTER = "com.fenvetra.ee.agent.log4j.CommonsLog4JAdapter";

    /**
     * Created lazily on the first getInstance call and then handed to every caller.
     */
    private Log agentLog;
    /**
     * Null both before setup and when the property was unset at setup; in either case restore
     * clears the property.
     */
    private static String existingLogFactory;

    /**
     * Any Throwable from loading or instantiating the adapter is swallowed, leaving agentLog null,
     * so getInstance returns null and tries again on the next call.
     */
    private void createAgentLog() {
        try {
            this.agentLog = (Log) Class.forName(COMMONS_LOG_ADAPTER).newInstance();
        } catch (Throwable e) {
        }
    }

    @Override
    public Object getAttribute(String name) {
        return null;
    }

    @Override
    public String[] getAttributeNames() {
        return new String[0];
    }

    @Override
    public Log getInstance(String name) {
        if (agentLog == null) {
            createAgentLog();
        }
        return agentLog;
    }

    @Override
    public Log getInstance(Class clazz) {
        if (agentLog == null) {
            createAgentLog();
        }
        return agentLog;
    }

    /**
     * Release and the attribute mutators are rejected, so a commons-logging caller that invokes
     * them receives this exception.
     */
    @Override
    public void release() {
        throw new UnsupportedOperationException("This function is not supported");
    }

    @Override
    public void removeAttribute(String name) {
        throw new UnsupportedOperationException("This function is not supported");
    }

    @Override
    public void setAttribute(String name, Object value) {
        throw new UnsupportedOperationException("This function is not supported");
    }

    /**
     * Call once before each restore: a second call saves this class's own name, and restore would
     * then leave the property pointing here.
     */
    public static void setupTemporaryFactoryForLog4jBridge() {
        existingLogFactory = System.getProperty(COMMONS_LOG_FACTORY_PROPERTY);
        System.setProperty(COMMONS_LOG_FACTORY_PROPERTY, CommonsLog4JFactoryAdapter.class.getName());
        Console.out().println("Thread: "+Thread.currentThread().getName()+" --> Setting COMMONS_LOG_FACTORY_PROPERTY system property to "+CommonsLog4JFactoryAdapter.class.getName());
        AgentEntryPoint.log4j1FactoryPropertySet(true);
    }

    public static void restoreExistingFactoryForLog4jBridge() {
        if (existingLogFactory == null) {
            System.clearProperty(COMMONS_LOG_FACTORY_PROPERTY);
        } else {
            System.setProperty(COMMONS_LOG_FACTORY_PROPERTY, existingLogFactory);
        }
        Console.out().println("Thread: "+Thread.currentThread().getName()+" --> Restoring COMMONS_LOG_FACTORY_PROPERTY system property");
        AgentEntryPoint.log4j1FactoryPropertySet(false);
    }

}
