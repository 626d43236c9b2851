package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * The SQL of one database call as the application gave it; the bind values passed beside it are
 * not kept.
 */
public class RawSQLData {

    private final String sql;

    public RawSQLData(String sql, Object[] bindValues, int bindValueCount) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
