package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A call to a database over a JDBC connection. Its vendor, version, host, port and database are
 * read from the connection (null when it has none or can't tell); its detail string is its SQL,
 * as sent when bind variables are captured, else normalized. Subclasses that know these values
 * without a connection (Vert.x) pass none.
 */
public class JDBCCurrentExitCall extends CurrentExitCall {

    private static final Pattern URL_HOST_PORT = Pattern.compile("//([^:/;?]+)(?::(\\d+))?");

    private final Connection connection;

    public JDBCCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                               Connection connection, String sql, JDBCConfiguration jdbcConfiguration,
                               IAgentSchedulerManager schedulerManager) {
        super(btContext, interceptor);
        this.connection = connection;
        setSql(sql, jdbcConfiguration);
    }

    /**
     * A call that started earlier, such as one completing on another thread.
     */
    public JDBCCurrentExitCall(IBTContext btContext, AFastTransactionExitPointInterceptor interceptor,
                               Connection connection, String sql, JDBCConfiguration jdbcConfiguration,
                               IAgentSchedulerManager schedulerManager, long startTimeInMS, long startTimeInNS) {
        super(btContext, interceptor, startTimeInMS, startTimeInNS);
        this.connection = connection;
        setSql(sql, jdbcConfiguration);
    }

    private void setSql(String sql, JDBCConfiguration jdbcConfiguration) {
        if (sql != null) {
            setDetailString(jdbcConfiguration != null && jdbcConfiguration.areBindVariablesCaptured() ? sql
                    : SQLNormalizer.getNormalizedQuery(new RawSQLData(sql, null, 0)).getNormalizedQuery());
        }
    }

    public String getVendor() {
        DatabaseMetaData metaData = metaData();
        try {
            return metaData == null ? null : metaData.getDatabaseProductName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * major.minor, as Vert.x gives it.
     */
    public String getVersion() {
        DatabaseMetaData metaData = metaData();
        try {
            return metaData == null ? null : metaData.getDatabaseMajorVersion() + "." + metaData.getDatabaseMinorVersion();
        } catch (Exception e) {
            return null;
        }
    }

    public String getHost() {
        return urlPart(1);
    }

    public String getPort() {
        return urlPart(2);
    }

    public String getDatabase() {
        try {
            return connection == null ? null : connection.getCatalog();
        } catch (Exception e) {
            return null;
        }
    }

    private String urlPart(int group) {
        DatabaseMetaData metaData = metaData();
        try {
            Matcher matcher = URL_HOST_PORT.matcher(metaData == null ? "" : String.valueOf(metaData.getURL()));
            return matcher.find() ? matcher.group(group) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private DatabaseMetaData metaData() {
        try {
            return connection == null ? null : connection.getMetaData();
        } catch (Exception e) {
            return null;
        }
    }
}
