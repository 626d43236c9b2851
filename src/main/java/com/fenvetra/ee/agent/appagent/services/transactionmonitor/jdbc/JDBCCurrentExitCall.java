package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import java.sql.Connection;

/**
 * A call to a database. Its only kind here, VertxDBExitCall, gives its vendor, version, host, port
 * and database itself and passes no connection or SQL; the base values are null.
 */
public class JDBCCurrentExitCall extends CurrentExitCall {

    public JDBCCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                               Connection connection, String sql, JDBCConfiguration jdbcConfiguration,
                               IAgentSchedulerManager schedulerManager) {
        super(btContext, interceptor);
    }

    /**
     * A call that started earlier, such as one completing on another thread.
     */
    public JDBCCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                               Connection connection, String sql, JDBCConfiguration jdbcConfiguration,
                               IAgentSchedulerManager schedulerManager, long startTimeInMS, long startTimeInNS) {
        super(btContext, interceptor, startTimeInMS, startTimeInNS);
    }

    public String getVendor() {
        return null;
    }

    public String getVersion() {
        return null;
    }

    public String getHost() {
        return null;
    }

    public String getPort() {
        return null;
    }

    public String getDatabase() {
        return null;
    }
}
