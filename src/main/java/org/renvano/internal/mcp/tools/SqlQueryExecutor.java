package org.renvano.internal.mcp.tools;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.internal.util.StringUtils;
import org.apache.ignite.sql.ColumnMetadata;
import org.apache.ignite.sql.ResultSet;
import org.apache.ignite.sql.SqlRow;
import org.apache.ignite.sql.Statement;
import org.apache.ignite.tx.Transaction;
import org.apache.ignite.tx.TransactionOptions;
import org.renvano.internal.mcp.McpResponse;
import org.renvano.internal.mcp.QueryResult;
import org.renvano.internal.mcp.ratelimit.RateLimited;
import org.renvano.internal.mcp.utils.ConnectionUtils;
import org.renvano.internal.mcp.utils.McpResponseConverter;
import org.renvano.internal.mcp.utils.ValidationResult;
import org.renvano.internal.mcp.utils.ValidationUtils;

import reactor.core.publisher.Mono;

/**
 * Executes SQL query tool implementation.
 *
 * <p>This class contains the implementation logic for the execute_sql_query tool:
 * the public tool handler used for registration and the query execution entry point.
 */
public class SqlQueryExecutor {

    /**
     * Cap on rows copied into the response. The loop stops at this count, and the next hasNext
     * decides whether the truncation warning is added. It is a separate constant from
     * ValidationUtils.MAX_ROWS, and both are 1000.
     */
    private static final int MAX_ROWS = 1000;
    /**
     * Bounds the whole read-only transaction, while QUERY_TIMEOUT_MS bounds the single statement.
     * Both are 30 000 ms.
     */
    private static final int TXN_TIMEOUT_MS = 30000;   // 30 seconds transaction timeout
    private static final int QUERY_TIMEOUT_MS = 30000; // 30 seconds query timeout

    /**
     * Shared by all calls and never reconfigured after construction.
     */
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    /**
     * Public tool handler for MCP.
     *
     * @param exchange The MCP async server exchange
     * @param arguments The tool arguments containing the query
     * @return Mono containing the tool call result
     */
    @RateLimited
    public static Mono<McpSchema.CallToolResult> handleSelectQuery(
            McpAsyncServerExchange exchange,
            Map<String, Object> arguments) {
        // fromCallable defers the blocking query until subscription. Any exception thrown inside
        // becomes an error result through onErrorResume instead of escaping, including the
        // IllegalStateException from an uninitialized client and a ClassCastException when "query"
        // is not a String.
        return Mono.fromCallable(() -> {
            // A missing "query" key yields null, which validateQuery rejects as empty.
            String query = (String) arguments.get("query");
            McpResponse response = execute(ConnectionUtils.getSharedClient(), query);
            return McpResponseConverter.toCallToolResult(response);
        })
        .onErrorResume(error -> Mono.just(
            McpResponseConverter.createErrorResult("Query execution failed: " + error.getMessage())));
    }

    /**
     * Execute a SQL query and return formatted results.
     *
     * @param client The Ignite client
     * @param query The SQL query to execute
     * @return McpResponse with formatted query results or error message
     */
    public static McpResponse execute(IgniteClient client, String query) {
        // Taken before validation, so totalTime covers the whole call.
        long startTime = System.currentTimeMillis();

        // Validate query is read-only
        ValidationResult validation = ValidationUtils.validateQuery(query);
        // Rejected queries return before any transaction is opened.
        if (!validation.isValid()) {
            return McpResponse.error(validation.getError());
        }

        try {
            // The client is shared and nothing is acquired here, so this value covers only
            // validation time.
            long acquireTime = System.currentTimeMillis() - startTime;

            // Execute in a read-only transaction for safety
            TransactionOptions txOptions = new TransactionOptions()
                .readOnly(true)
                .timeoutMillis(TXN_TIMEOUT_MS);

            long queryStart = System.currentTimeMillis();
            // The result set is opened and closed inside the lambda, so every returned row is read
            // before the transaction ends.
            QueryResult result = client.transactions().runInTransaction(tx -> {
                // Execute query with row limit applied to prevent token overflow
                return executeQueryWithLimit(client, query, tx);
            }, txOptions);
            // Includes transaction start and end as well as reading up to MAX_ROWS rows.
            long queryTime = System.currentTimeMillis() - queryStart;

            long totalTime = System.currentTimeMillis() - startTime;

            // Format as JSON with metrics
            String json = formatAsJson(result, queryTime, totalTime, acquireTime);

            // Formatting failures do not reach the catch below. formatAsJson returns its own error
            // JSON, which is still sent as a success.
            return McpResponse.success(json);

        } catch (Exception e) {
            // Format exceptions as readable error messages (no stack traces)
            return McpResponse.error("Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Execute query with row limit applied to prevent token overflow.
     *
     * @param client The Ignite client
     * @param query The SQL query
     * @param tx Active transaction
     * @return QueryResult with columns, rows, count, and optional warning
     */
    private static QueryResult executeQueryWithLimit(IgniteClient client, String query, Transaction tx) {
        // The row cap is not written into the SQL. The query text is sent unchanged and the cap is
        // applied while reading.
        Statement statement = client.sql()
            .statementBuilder()
            .query(query)
            .queryTimeout(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            .build();

        // try-with-resources closes the cursor even when the loop stops early and rows remain
        // unread.
        try (ResultSet<SqlRow> rs = client.sql().execute(tx, statement)) {
            // Extract column metadata
            List<String> columns = new ArrayList<>();
            // metadata() is null for statements that return no rows. requireNonNull then throws,
            // and the caller reports it as "Unexpected error".
            for (ColumnMetadata col : Objects.requireNonNull(rs.metadata()).columns()) {
                columns.add(col.name());
            }

            // Extract rows with limit
            List<List<Object>> rows = new ArrayList<>();
            int rowCount = 0;
            // hasNext does not consume a row. After MAX_ROWS rows the loop exits, and a further
            // row is only detected by the check below, never read.
            while (rs.hasNext() && rowCount < MAX_ROWS) {
                SqlRow row = rs.next();
                List<Object> rowData = new ArrayList<>();
                // Values are read by index, so each row list matches the columns list in order and
                // length.
                for (int i = 0; i < columns.size(); i++) {
                    rowData.add(row.value(i));
                }
                rows.add(rowData);
                rowCount++;
            }

            // Check if there are more rows (query returned more than MAX_ROWS)
            boolean truncated = rs.hasNext();

            // Stays null when every row fit, and formatAsJson then omits the "warning" key.
            String warning = null;
            if (truncated) {
                warning = String.format(
                    "Results limited to %d rows. Your query returned more data. " +
                    "Consider adding WHERE clause or LIMIT to your query.",
                    MAX_ROWS
                );
            }

            // rowCount equals rows.size() and is at most MAX_ROWS. It is not the total the query
            // would have produced.
            return new QueryResult(columns, rows, rowCount, warning);
        }
    }

    /**
     * Format query result as JSON string.
     *
     * @param result The query result
     * @param queryMs Query execution time in milliseconds
     * @param totalMs Total execution time in milliseconds
     * @param acquireMs Connection acquisition time in milliseconds
     * @return Formatted JSON string
     */
    private static String formatAsJson(QueryResult result, long queryMs, long totalMs, long acquireMs) {
        try {
            ObjectNode root = JSON_MAPPER.createObjectNode();

            // Add warning if present
            if (result.warning() != null) {
                root.put("warning", result.warning());
            }

            // Add columns array
            ArrayNode columnsNode = root.putArray("columns");
            for (String col : result.columns()) {
                columnsNode.add(col);
            }

            // Add rows array - preserve native JSON types
            ArrayNode rowsNode = root.putArray("rows");
            for (List<Object> row : result.rows()) {
                ArrayNode rowNode = rowsNode.addArray();
                for (Object value : row) {
                    // SQL NULL becomes JSON null rather than the string "null".
                    if (value == null) {
                        rowNode.addNull();
                    } else if (value instanceof Number num) {
                        // Handle numeric types - use native JSON numbers
                        if (value instanceof Byte || value instanceof Short || value instanceof Integer) {
                            // Byte and Short widen to int without loss.
                            rowNode.add(num.intValue());
                        } else if (value instanceof Long) {
                            rowNode.add(num.longValue());
                        } else if (value instanceof Float) {
                            rowNode.add(num.floatValue());
                        } else if (value instanceof Double) {
                            rowNode.add(num.doubleValue());
                        } else if (value instanceof BigInteger) {
                            rowNode.add(num.longValue());
                        } else if (value instanceof BigDecimal) {
                            // BigDecimal is written as is, keeping its scale.
                            rowNode.add((BigDecimal) value);
                        } else {
                            // Any other Number subclass is written as a double.
                            rowNode.add(num.doubleValue());
                        }
                    } else if (value instanceof Boolean) {
                        rowNode.add((Boolean) value);
                    } else if (value instanceof byte[]) {
                        // JSON has no byte type, so binary values become a hex string.
                        rowNode.add(StringUtils.toHexString((byte[]) value));
                    } else {
                        // Dates, times, UUIDs and every other type are written through toString.
                        rowNode.add(value.toString());
                    }
                }
            }

            // Add row count
            root.put("rowCount", result.rowCount());

            // Add performance metrics
            ObjectNode metrics = root.putObject("metrics");
            metrics.put("queryExecutionMs", queryMs);
            metrics.put("totalTimeMs", totalMs);
            metrics.put("connectionAcquireMs", acquireMs);

            return JSON_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root);
        } catch (Exception e) {
            // Fallback to simple JSON if Jackson fails
            return String.format(
                "{\"error\":\"Failed to format results\",\"message\":\"%s\"}",
                e.getMessage()
            );
        }
    }
}
