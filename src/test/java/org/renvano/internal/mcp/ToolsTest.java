/*
 * Calls each tool's handler directly, as RenvaNoMcpServer.toolSpecifications builds them, against
 * the shared client of the local node, and checks success text or error messages. Specifications
 * are keyed by tool name; each call passes a null exchange and blocks on the returned result. The
 * tests share the schema cache, the rate limiter and the shared client, so tests that change one
 * of them reset or restore it in a finally block or start from a known state.
 */
package org.renvano.internal.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.sql.ResultSet;
import org.apache.ignite.sql.SqlRow;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renvano.internal.mcp.cache.SchemaCache;
import org.renvano.internal.mcp.cache.SchemaCacheHolder;
import org.renvano.internal.mcp.connection.ConnectionConfig;
import org.renvano.internal.mcp.connection.ConnectionConfigBuilder;
import org.renvano.internal.mcp.ratelimit.RateLimiter;
import org.renvano.internal.mcp.utils.ConnectionUtils;

/**
 * The tools as the server registers them, wrapped by ToolRegistryUtils, against the local node.
 */
class ToolsTest {
    /**
     * Direct connection for checking the node outside the tools; it is reassigned after the SSL
     * test re-creates the shared client.
     */
    private static IgniteClient client;
    private static Map<String, McpServerFeatures.AsyncToolSpecification> tools;

    @BeforeAll
    static void setUp() throws Exception {
        client = LocalCluster.start();
        // Collectors.toMap throws on a duplicate tool name, so each name must be unique.
        tools = RenvaNoMcpServer.toolSpecifications().stream()
                .collect(Collectors.toMap(spec -> spec.tool().name(), Function.identity()));
    }

    private static McpSchema.CallToolResult call(String tool, Map<String, Object> arguments) {
        // Passes null as the exchange and blocks until the handler's result arrives.
        return tools.get(tool).call().apply(null, arguments).block();
    }

    private static String text(McpSchema.CallToolResult result) {
        return ((McpSchema.TextContent) result.content().get(0)).text();
    }

    private static String success(String tool, Map<String, Object> arguments) {
        McpSchema.CallToolResult result = call(tool, arguments);
        // The response text is the failure message, so a failed call shows why.
        assertFalse(result.isError(), text(result));
        return text(result);
    }

    private static void assertError(String expected, String tool, Map<String, Object> arguments) {
        McpSchema.CallToolResult result = call(tool, arguments);
        assertTrue(result.isError(), text(result));
        assertTrue(text(result).contains(expected), text(result));
    }

    @Test
    void tableSchema() {
        // A lower-case name is upper-cased, and the output is a table with " | " separators in
        // which AGE shows as INT32.
        assertTrue(success("get_table_schema", Map.of("tableName", "person")).contains("| AGE | INT32 |"));
        assertTrue(success("get_table_schema", Map.of("tableName", "public.person")).contains("PUBLIC | PERSON |"));
        assertError("Table 'NO_SUCH_TABLE' not found", "get_table_schema", Map.of("tableName", "NO_SUCH_TABLE"));
        // Characters such as a semicolon or space are rejected as a format error.
        assertError("Invalid table name format", "get_table_schema", Map.of("tableName", "PERSON; DROP"));
        assertError("Missing required parameter: tableName", "get_table_schema", Map.of());
    }

    @Test
    void systemViews() {
        assertTrue(success("list_all_system_views", Map.of()).contains("SYSTEM | TABLE_COLUMNS"));

        // On this node VIEW_NAME holds the column's name: look the tool up by a value the node really holds
        String viewName;
        // Only the first row is read, and the result set is closed right after.
        try (ResultSet<SqlRow> rows = client.sql().execute(null, "SELECT VIEW_NAME FROM SYSTEM.SYSTEM_VIEW_COLUMNS")) {
            viewName = rows.next().stringValue(0);
        }
        String schema = success("get_system_view_schema", Map.of("viewName", viewName));
        // Skips the two header lines; every remaining row must name the view in its second column.
        assertTrue(schema.lines().skip(2).allMatch(line -> line.split(" \\| ")[1].equals(viewName)), schema);
        // The same view with a system prefix gives the identical text.
        assertEquals(schema, success("get_system_view_schema", Map.of("viewName", "system." + viewName)));

        assertError("System view 'NO_SUCH_VIEW' not found", "get_system_view_schema", Map.of("viewName", "NO_SUCH_VIEW"));
        assertError("Invalid view name format", "get_system_view_schema", Map.of("viewName", "TABLES'"));
        assertError("Missing required parameter: viewName", "get_system_view_schema", Map.of());
    }

    @Test
    void sqlQuery() {
        // A leading line comment is accepted; two of the three people are over 18.
        assertTrue(success("execute_sql_query", Map.of("query", "-- adults\nSELECT * FROM PERSON WHERE AGE > 18"))
                .contains("\"rowCount\" : 2"));
        assertTrue(success("execute_sql_query", Map.of("query", "/* top */ SELECT 1")).contains("\"rowCount\" : 1"));
        // A 17-digit decimal comes back exact, not rounded as a double would be.
        assertTrue(success("execute_sql_query", Map.of("query", "SELECT CAST('12345678901234567.89' AS DECIMAL(20, 2))"))
                .contains("[ [ 12345678901234567.89 ] ]"));
        assertError("Only SELECT and WITH queries are allowed", "execute_sql_query", Map.of("query", "-- x\nDELETE FROM PERSON"));
        assertError("Query cannot be empty", "execute_sql_query", Map.of("query", " "));
        // An unknown table reaches the client as the generic unexpected-error message.
        assertError("Unexpected error", "execute_sql_query", Map.of("query", "SELECT * FROM NO_SUCH_TABLE"));
        // The rejected DELETE left all three rows in place.
        assertEquals(3, client.sql().execute(null, "SELECT COUNT(*) FROM PERSON").next().longValue(0));
    }

    @Test
    void sqlQueryStopsAtOneThousandRows() {
        // A query over 5000 rows returns exactly 1000 with a warning, while exactly 1000 rows give
        // no warning at all.
        String result = success("execute_sql_query", Map.of("query", "SELECT X FROM SYSTEM_RANGE(1, 5000)"));
        assertTrue(result.contains("\"rowCount\" : 1000"));
        assertTrue(result.contains("Results limited to 1000 rows"));
        assertFalse(success("execute_sql_query", Map.of("query", "SELECT X FROM SYSTEM_RANGE(1, 1000)")).contains("warning"));
    }

    @Test
    void queryExecutionPlan() {
        assertTrue(success("get_query_execution_plan", Map.of("query", "SELECT * FROM PERSON WHERE ID = 1"))
                .contains("Query Execution Plan [PLAN]"));
        // The MAPPING type shows the plan's fragments.
        assertTrue(success("get_query_execution_plan", Map.of("query", "SELECT * FROM PERSON", "explainType", "MAPPING"))
                .contains("Fragment#"));
        assertError("Invalid explainType", "get_query_execution_plan", Map.of("query", "SELECT 1", "explainType", "ANALYZE"));
        assertError("Only SELECT and WITH queries are allowed", "get_query_execution_plan", Map.of("query", "DROP TABLE PERSON"));
        assertError("Query parameter is required", "get_query_execution_plan", Map.of());
    }

    @Test
    void schemaCache() throws InterruptedException {
        SchemaCache cache = SchemaCacheHolder.getInstance();
        // Starting from an empty cache, the first lookup below is a miss and the second is a hit.
        assertTrue(success("invalidate_schema_cache", Map.of()).startsWith("Successfully invalidated all schema cache entries"));

        long hits = cache.getInternalCache().synchronous().stats().hitCount();
        String first = success("get_table_schema", Map.of("tableName", "PERSON"));
        assertEquals(first, success("get_table_schema", Map.of("tableName", "PERSON")));
        // Exactly one more hit: the repeated lookup is served from the cache.
        assertEquals(hits + 1, cache.getInternalCache().synchronous().stats().hitCount());

        assertTrue(success("invalidate_schema_cache", Map.of("tableName", "person")).contains("for table: PERSON"));
        // The name given in lower case is upper-cased before its entry is removed.
        assertNull(cache.getInternalCache().getIfPresent("PERSON"));
        assertError("Invalid table name format", "invalidate_schema_cache", Map.of("tableName", "PER SON"));

        assertError("not found", "get_table_schema", Map.of("tableName", "MISSING"));
        // The failed entry leaves the cache in callbacks that may run after the handler has answered
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        // Polls every 10 ms for at most 5 seconds until the failed entry is gone.
        while (cache.getInternalCache().getIfPresent("MISSING") != null && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        assertNull(cache.getInternalCache().getIfPresent("MISSING"));
        long misses = cache.getInternalCache().synchronous().stats().missCount();
        assertError("not found", "get_table_schema", Map.of("tableName", "MISSING"));
        // The lookup misses again, so a failed lookup is not kept in the cache.
        assertEquals(misses + 1, cache.getInternalCache().synchronous().stats().missCount());
    }

    @Test
    void checkConnection() {
        assertTrue(success("check_connection", Map.of()).contains("Host: localhost:10800"));
        // The check runs on the shared client, so it names the shared client's address, not the arguments'
        assertTrue(success("check_connection", Map.of("host", "db.example.invalid", "port", 1)).contains("Host: localhost:10800"));
    }

    @Test
    void sslWithoutTrustStoreIsRefused() {
        // Only sslEnabled is set, so the config has no trust store.
        ConnectionConfig ssl = ConnectionConfigBuilder.build(Map.of("sslEnabled", true));
        // Closes the shared client so initialize is tried with the SSL config.
        ConnectionUtils.shutdown();
        try {
            assertThrows(IllegalArgumentException.class, () -> ConnectionUtils.initialize(ssl));
        } finally {
            // Restores the default connection and refreshes the static client so later tests keep
            // working.
            ConnectionUtils.initialize(new ConnectionConfig(new McpServerConfiguration()));
            client = ConnectionUtils.getSharedClient();
        }
    }

    @Test
    void rateLimitWarnsThenRefuses() {
        // Clears the counts left by earlier tests so the limit is reached only by the calls below.
        RateLimiter.getInstance().reset();
        try {
            boolean warned = false;
            McpSchema.CallToolResult result = call("invalidate_schema_cache", Map.of());
            // Up to 200 calls, twice the default 100 per minute; the loop stops at the first
            // refused call.
            for (int i = 0; i < 200 && !result.isError(); i++) {
                warned |= text(result).contains("Rate limit warning");
                result = call("invalidate_schema_cache", Map.of());
            }
            assertTrue(warned);
            // The refusal states the limit and a retry time of at least one second.
            assertTrue(text(result).matches("✗ Rate limit exceeded: 100 queries per minute allowed\\. Please retry in [1-9]\\d* seconds\\."),
                    text(result));
        } finally {
            // Reset again so later tests are not refused.
            RateLimiter.getInstance().reset();
        }
    }
}
