package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes SQL safe and comparable for snapshots: string literals ('...', '' inside) and numbers
 * become ?, while identifiers such as t1 and placeholders such as $1 stay. The query category is
 * the statement's first keyword in upper case, OTHER when it is no SQL statement keyword.
 */
public class SQLNormalizer {

    private static final Pattern LITERAL = Pattern.compile("'(?:[^']|'')*'|(?<![\\w$.\"])\\d+(?:\\.\\d+)?(?![\\w\"])");

    private static final Pattern FIRST_KEYWORD = Pattern.compile("^[\\s(]*([A-Za-z]+)");

    private static final Pattern STATEMENT_KEYWORD = Pattern.compile("SELECT|INSERT|UPDATE|DELETE|MERGE|UPSERT|REPLACE|WITH"
            + "|CREATE|ALTER|DROP|TRUNCATE|CALL|EXEC|EXECUTE|BEGIN|COMMIT|ROLLBACK|SET|SHOW|GRANT|REVOKE");

    private static final String OTHER = "OTHER";

    public static NormalizedQuery getNormalizedQuery(RawSQLData rawSQLData) {
        String sql = rawSQLData.getSql() == null ? "" : rawSQLData.getSql();
        String normalized = LITERAL.matcher(sql).replaceAll("?");
        String category = OTHER;
        Matcher keyword = FIRST_KEYWORD.matcher(sql);
        if (keyword.find()) {
            String word = keyword.group(1).toUpperCase(Locale.ROOT);
            if (STATEMENT_KEYWORD.matcher(word).matches()) {
                category = word;
            }
        }
        return new NormalizedQuery(normalized, category);
    }

    public static class NormalizedQuery {
        private final String normalizedQuery;
        private final String queryCategory;

        NormalizedQuery(String normalizedQuery, String queryCategory) {
            this.normalizedQuery = normalizedQuery;
            this.queryCategory = queryCategory;
        }

        public String getNormalizedQuery() {
            return normalizedQuery;
        }

        public String getQueryCategory() {
            return queryCategory;
        }
    }
}
