package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

/**
 * The SQL of one database call as the application gave it, with its bind values (null when they
 * were not read) and their count. Only the SQL is normalized.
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
