package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Whether a database exit call's snapshot shows its SQL as sent, bind values included, instead of
 * normalized (literals replaced by ?); a node property, off until the controller turns it on.
 */
@Singleton
@NodePropertyListener(id = "JDBCConfiguration")
public class JDBCConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.JDBCConfiguration");

    private static final String CAPTURE_BIND_VARIABLES = "capture-sql-bind-variables";

    private volatile boolean bindVariablesCaptured = false;

    @Inject
    public JDBCConfiguration(IConfigManager configManager) {
        configManager.registerConfigPropertyChangeListener(this);
    }

    public boolean areBindVariablesCaptured() {
        return bindVariablesCaptured;
    }

    @NodeProperty(key = CAPTURE_BIND_VARIABLES, description = "show the SQL of database calls as sent, bind values included", defaultValue = "false")
    public void setBindVariablesCaptured(boolean captured) {
        if (bindVariablesCaptured != captured) {
            logger.info("Setting " + CAPTURE_BIND_VARIABLES + " to " + captured);
            bindVariablesCaptured = captured;
        }
    }
}
