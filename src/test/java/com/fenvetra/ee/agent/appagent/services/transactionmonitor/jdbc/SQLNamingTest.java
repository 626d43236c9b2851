/*
 * Tests SQLNormalizer's literal placeholders and query category, and JDBCHostResolver's display
 * name.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class SQLNamingTest {

    /**
     * Returns the normalized query at index 0 and the category at index 1.
     */
    private static String[] normalize(String sql) {
        SQLNormalizer.NormalizedQuery query = SQLNormalizer.getNormalizedQuery(new RawSQLData(sql, null, 0));
        return new String[]{query.getNormalizedQuery(), query.getQueryCategory()};
    }

    @Test
    void literalsBecomePlaceholdersWhileIdentifiersAndBindMarkersStay() {
        // A string with a doubled quote, an empty string, integers, decimals and the LIMIT count
        // all become "?". Identifiers and "$1" stay.
        assertEquals("SELECT t1.id FROM t1 WHERE name = ? AND note <> ? AND qty > ? AND price < ? AND id = $1 LIMIT ?",
                normalize("SELECT t1.id FROM t1 WHERE name = 'O''Brien' AND note <> '' AND qty > 10 AND price < 2.50 AND id = $1 LIMIT 3")[0]);
        // The minus sign stays outside the placeholder, the quoted identifier stays, and the
        // quoted '42' becomes "?".
        assertEquals("UPDATE \"table2\" SET v = -? WHERE k = ?", normalize("UPDATE \"table2\" SET v = -7 WHERE k = '42'")[0]);
    }

    @Test
    void theCategoryIsTheFirstStatementKeyword() {
        // Leading spaces and a parenthesis are skipped and case is raised. Non-SQL text and null
        // give "OTHER".
        assertEquals("SELECT", normalize("  (select 1)")[1]);
        assertEquals("INSERT", normalize("insert into t values ($1)")[1]);
        assertEquals("OTHER", normalize("Vertx DB Exit Call")[1]);
        assertEquals("OTHER", normalize(null)[1]);
    }

    @Test
    void theDisplayNameJoinsDatabaseHostVendorAndVersionLeavingEmptyPartsOut() {
        JDBCHostResolver resolver = JDBCHostResolver.getInstance();
        // The arguments come as database, vendor, host, version, but the name joins database,
        // host, vendor, version. Null or empty parts are dropped, and all empty gives null.
        assertEquals("test-127.0.0.1-PostgreSQL-15.4", resolver.getDisplayName("test", "PostgreSQL", "127.0.0.1", "15.4"));
        assertEquals("shop-MySQL", resolver.getDisplayName("shop", "MySQL", "", null));
        assertNull(resolver.getDisplayName("", null, "", ""));
    }
}
