package org.renvano.internal.mcp.tools;

import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.sql.IgniteSql;
import org.apache.ignite.sql.ResultSet;
import org.apache.ignite.sql.SqlRow;
import org.apache.ignite.sql.Statement;
import org.apache.ignite.tx.TransactionOptions;
import org.renvano.internal.mcp.McpResponse;
import org.renvano.internal.mcp.cache.SchemaCache;
import org.renvano.internal.mcp.cache.SchemaCacheHolder;
import org.renvano.internal.mcp.exception.SchemaLoadException;
import org.renvano.internal.mcp.ratelimit.RateLimited;
import org.renvano.internal.mcp.utils.ConnectionUtils;
import org.renvano.internal.mcp.utils.HelperUtils;
import org.renvano.internal.mcp.utils.McpResponseConverter;
import org.renvano.internal.mcp.utils.ValidationResult;
import org.renvano.internal.mcp.utils.ValidationUtils;
import org.jetbrains.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * Schema discovery and metadata tools for RenvaNo database
 */
public class SchemaDiscovery {

    /**
     * Transaction timeout for read-only operations (30 seconds)
     */
    private static final int TXN_TIMEOUT_MS = 30_000;

    /**
     * Query timeout for SQL statements (30 seconds)
     */
    private static final int QUERY_TIMEOUT_MS = 30_000;

    /**
     * Pattern for validating database object names (tables, views, etc.)
     * Allows alphanumeric characters, underscores, and dots for qualified names
     * Examples: PERSON, PUBLIC.PERSON, MY_TABLE_123
     */
    private static final Pattern VALID_NAME_PATTERN =
            Pattern.compile("^[a-zA-Z0-9_.]+$");

    /**
     * Lists all tables in the database using SYSTEM.TABLES view
     *
     * @return McpResponse with formatted table list or error
     */
    public static McpResponse listAllDatabaseTables() {
        long startTime = System.currentTimeMillis();

        try {
            IgniteClient client = ConnectionUtils.getSharedClient();

            // Query system tables - simple SELECT without parameters
            String query = "SELECT * FROM SYSTEM.TABLES";
            // executeSqlQuery reports query failures as error responses rather than throwing; the
            // catch below handles failures such as getting the shared client.
            McpResponse response = executeSqlQuery(client, query);

            // If the response is an error or has results, return it as-is
            if (response.isError() || !ValidationUtils.hasNoResults(response)) {
                return response;
            }

            // No tables found - enhance with context
            long duration = System.currentTimeMillis() - startTime;
            String message = String.format(
                "No tables found in the database%n" +
                "Query: %s%n" +
                "Response time: %dms",
                query,
                duration
            );
            // An empty database is reported as success, unlike a missing table in
            // getTableSchemaDefinition, which is an error.
            return McpResponse.success(message);

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            String errorText = String.format(
                "Error listing tables%n" +
                "Error: %s%n" +
                "Duration: %dms",
                e.getMessage(),
                duration
            );
            return McpResponse.error(errorText);
        }
    }

    /**
     * Retrieves the schema definition for a specific table
     *
     * @param tableName The name of the table to retrieve schema for
     * @return McpResponse with formatted schema information or error
     */
    public static McpResponse getTableSchemaDefinition(@Nullable String tableName) {
        long startTime = System.currentTimeMillis();

        // The null and blank check comes before trim, so "   " is rejected here rather than
        // failing the pattern as an empty string.
        if (tableName == null || tableName.isBlank()) {
            return McpResponse.error("Table name is required and cannot be empty, Please provide a valid table name!");
        }

        // Normalize table name to uppercase
        String sanitizedName = tableName.trim().toUpperCase();

        // Validate table name format
        if (!VALID_NAME_PATTERN.matcher(sanitizedName).matches()) {
            // The input is already uppercased, so the lowercase range in the pattern never matters
            // here; the message shows the caller's original text.
            return McpResponse.error(String.format(
                "Invalid table name format: '%s'%n" +
                "Only alphanumeric characters, underscores, and dots are allowed.%n" +
                "Examples: PERSON, PUBLIC.PERSON, MY_TABLE_123",
                tableName));
        }

        try {
            IgniteClient client = ConnectionUtils.getSharedClient();

            // Parse schema and table using ValidationUtils helper method
            String[] parts = ValidationUtils.parseQualifiedName(sanitizedName);
            // When no schema is given, the query below matches the table name across all schemas,
            // so several tables with the same name may be returned together.
            String schemaName = parts[0];  // null if not specified
            String tableNameOnly = parts[1];

            // Query system columns using parameterized query
            String commonQuery = "SELECT * FROM SYSTEM.TABLE_COLUMNS";

            McpResponse response;

            if (schemaName != null) {
                // Names are bound as parameters and are never concatenated into the SQL text.
                String query = commonQuery + " WHERE SCHEMA_NAME = ? AND TABLE_NAME = ?";
                response = executeSqlQueryWithParams(client, query, schemaName, tableNameOnly);
            } else {
                String query = commonQuery + " WHERE TABLE_NAME = ?";
                response = executeSqlQueryWithParams(client, query, tableNameOnly);
            }

            // If the response is an error or has results, return it as-is
            if (response.isError() || !ValidationUtils.hasNoResults(response)) {
                // An empty column list is the only sign that the table does not exist; the message
                // uses the original name, not the normalized one.
                return response;
            }

            // No columns found - table doesn't exist
            return McpResponse.error(String.format(
                "Table '%s' not found%n" +
                "Suggestion: Use list_all_database_tables to see available tables",
                tableName));

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            String errorText = String.format(
                "Error getting table schema for '%s'%n" +
                "Error: %s%n" +
                "Duration: %dms",
                tableName,
                e.getMessage(),
                duration
            );
            return McpResponse.error(errorText);
        }
    }

    /**
     * Lists all available system views in the database
     *
     * @return McpResponse with formatted system views information or error
     */
    public static McpResponse listAllSystemViews() {
        long startTime = System.currentTimeMillis();

        try {
            IgniteClient client = ConnectionUtils.getSharedClient();

            // Query system views using SYSTEM.SYSTEM_VIEWS
            String query = "SELECT * FROM SYSTEM.SYSTEM_VIEWS";
            // Unlike listAllDatabaseTables, an empty result is returned as is, with no extra "none
            // found" message.
            return executeSqlQuery(client, query);

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            String errorText = String.format(
                "Error listing system views%n" +
                "Error: %s%n" +
                "Duration: %dms",
                e.getMessage(),
                duration
            );
            return McpResponse.error(errorText);
        }
    }

    /**
     * Retrieves the schema definition for a specific system view
     *
     * @param viewName The name of the system view to retrieve schema for
     * @return McpResponse with formatted schema information or error
     */
    public static McpResponse getSystemViewSchemaDefinition(@Nullable String viewName) {
        long startTime = System.currentTimeMillis();

        if (viewName == null || viewName.isBlank()) {
            return McpResponse.error("View name is required and cannot be empty, Please provide a valid system view name!");
        }

        // Normalize view name to uppercase
        String sanitizedName = viewName.trim().toUpperCase();

        // Validate view name format
        if (!VALID_NAME_PATTERN.matcher(sanitizedName).matches()) {
            return McpResponse.error(String.format(
                "Invalid view name format: '%s'%n" +
                "Only alphanumeric characters, underscores, and dots are allowed.%n" +
                "Examples: TABLES, SYSTEM.TABLES, SYSTEM_VIEWS",
                viewName));
        }

        try {
            IgniteClient client = ConnectionUtils.getSharedClient();

            // Query system view columns using parameterized query
            String query = "SELECT * FROM SYSTEM.SYSTEM_VIEW_COLUMNS WHERE VIEW_NAME = ?";

            // Only the name part after parsing is used, so "SYSTEM.TABLES" and "TABLES" look up
            // the same view, and any schema prefix is ignored.
            McpResponse response = executeSqlQueryWithParams(client, query, ValidationUtils.parseQualifiedName(sanitizedName)[1]);

            // If the response is an error or has results, return it as-is
            if (response.isError() || !ValidationUtils.hasNoResults(response)) {
                return response;
            }

            // No columns found - view doesn't exist
            return McpResponse.error(String.format(
                "System view '%s' not found%n" +
                "Suggestion: Use list_all_system_views to see available views",
                viewName));

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            String errorText = String.format(
                "Error getting system view schema for '%s'%n" +
                "Error: %s%n" +
                "Duration: %dms",
                viewName,
                e.getMessage(),
                duration
            );
            return McpResponse.error(errorText);
        }
    }

    /**
     * Executes a SQL query without parameters and returns formatted results
     *
     * @param client the Ignite client
     * @param query the SQL query to execute
     * @return McpResponse with formatted results or error
     */
    private static McpResponse executeSqlQuery(IgniteClient client, String query) {
        // Validate query before execution
        ValidationResult validation = ValidationUtils.validateQuery(query);
        // The fixed internal queries also pass through validateQuery, so any rule added there
        // applies to them as well.
        if (!validation.isValid()) {
            return McpResponse.error(validation.getError());
        }

        try {
            IgniteSql sql = client.sql();
            // The statement timeout and the transaction timeout below are both 30 seconds, so
            // neither limit is looser than the other.
            Statement statement = sql.statementBuilder()
                    .query(query)
                    .queryTimeout(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build();

            // Metadata reads run in a read-only transaction; the transaction's own timeout bounds
            // the whole call, including result formatting.
            TransactionOptions txOptions = new TransactionOptions()
                    .readOnly(true)
                    .timeoutMillis(TXN_TIMEOUT_MS);

            // Results are formatted inside the transaction callback, so all rows are read before
            // runInTransaction finishes the transaction.
            return client.transactions().runInTransaction(tx -> {
                ResultSet<SqlRow> rs = sql.execute(tx, statement);
                return HelperUtils.formatQueryResults(rs, query);
            }, txOptions);

        } catch (Exception e) {
            // Errors include the full query text, which here is always one of the fixed internal
            // queries.
            return McpResponse.error(String.format(
                "Query execution failed%n" +
                "Query: %s%n" +
                "Error: %s",
                query,
                e.getMessage()
            ));
        }
    }

    /**
     * Executes a SQL query with parameters and returns formatted results
     *
     * @param client the Ignite client
     * @param query the SQL query to execute
     * @param args query parameters
     * @return McpResponse with formatted results or error
     */
    private static McpResponse executeSqlQueryWithParams(IgniteClient client, String query, Object... args) {
        // Validate query before execution
        ValidationResult validation = ValidationUtils.validateQuery(query);
        if (!validation.isValid()) {
            return McpResponse.error(validation.getError());
        }

        try {
            IgniteSql sql = client.sql();
            Statement statement = sql.statementBuilder()
                    .query(query)
                    .queryTimeout(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                    .build();

            TransactionOptions txOptions = new TransactionOptions()
                    .readOnly(true)
                    .timeoutMillis(TXN_TIMEOUT_MS);

            return client.transactions().runInTransaction(tx -> {
                // The varargs are bound to the "?" placeholders in order, so callers must pass
                // exactly one value per placeholder, schema before table.
                try (ResultSet<SqlRow> rs = sql.execute(tx, statement, args)) {
                    return HelperUtils.formatQueryResults(rs, query);
                }
            }, txOptions);

        } catch (Exception e) {
            return McpResponse.error(String.format(
                "Query execution failed%n" +
                "Query: %s%n" +
                "Error: %s",
                query,
                e.getMessage()
            ));
        }
    }

    // ======================================
    // SDK McpAsyncServerExchange Handlers
    // ======================================

    /**
     * Handles the tool call that lists all database tables
     *
     * @param exchange MCP server exchange
     * @param arguments Tool arguments (none required)
     * @return Mono with CallToolResult containing table list
     */
    @RateLimited
    public static Mono<McpSchema.CallToolResult> handleListTables(McpAsyncServerExchange exchange,
                                                         Map<String, Object> arguments) {
        // The table listing runs inside fromCallable, so blocking work starts only on
        // subscription.
        return Mono.fromCallable(() -> {
            McpResponse response = listAllDatabaseTables();
            return McpResponseConverter.toCallToolResult(response);
        }).onErrorResume(error ->
            Mono.just(McpResponseConverter.createErrorResult(
                "Tool execution failed: " + error.getMessage())));
    }

    /**
     * Handles the table schema tool call
     *
     * @param exchange MCP server exchange
     * @param arguments Tool arguments (tableName required)
     * @return Mono with CallToolResult containing table schema
     */
    @RateLimited
    public static Mono<McpSchema.CallToolResult> handleGetTableSchema(McpAsyncServerExchange exchange,
                                                            Map<String, Object> arguments) {
        // These checks run before any Mono is built, so bad input returns an error result at once
        // without touching the cache.
        String tableName = (String) arguments.get("tableName");

        if (tableName == null || tableName.isBlank()) {
            return Mono.just(McpResponseConverter.createErrorResult(
                new IllegalArgumentException("Missing required parameter: tableName")));
        }

        // Normalize table name to uppercase
        String sanitizedName = tableName.trim().toUpperCase();

        // Validate table name format
        if (!VALID_NAME_PATTERN.matcher(sanitizedName).matches()) {
            return Mono.just(McpResponseConverter.createErrorResult(
                new IllegalArgumentException(
                    String.format("Invalid table name format: '%s'%n" +
                        "Only alphanumeric characters, underscores, and dots are allowed.%n" +
                        "Examples: PERSON, PUBLIC.PERSON, MY_TABLE_123", tableName))));
        }

        // Use the schema cache
        SchemaCache schemaCache = SchemaCacheHolder.getInstance();

        // The cache is keyed by the trimmed, uppercased name, so "person " and "PERSON" share one
        // entry. Failures from the future arrive wrapped in CompletionException.
        return Mono.fromFuture(schemaCache.getSchema(sanitizedName))
            .map(McpResponseConverter::toCallToolResult)
            .onErrorResume(error -> {
                // Extract SchemaLoadException from CompletionException if present
                if (error instanceof CompletionException) {
                    Throwable cause = error.getCause();
                    // A SchemaLoadException carries a prepared response, which is returned as is
                    // so the caller sees the loader's message rather than the generic wrapper.
                    if (cause instanceof SchemaLoadException schemaError) {
                        return Mono.just(McpResponseConverter.toCallToolResult(
                            schemaError.getErrorResponse()));
                    }
                }

                // Generic error fallback
                return Mono.just(McpResponseConverter.createErrorResult(
                    "Tool execution failed: " + error.getMessage()));
            });
    }

    /**
     * Handles the tool call that lists all system views
     *
     * @param exchange MCP server exchange
     * @param arguments Tool arguments (none required)
     * @return Mono with CallToolResult containing system view list
     */
    @RateLimited
    public static Mono<McpSchema.CallToolResult> handleListSystemViews(McpAsyncServerExchange exchange,
                                                               Map<String, Object> arguments) {
        return Mono.fromCallable(() -> {
            McpResponse response = listAllSystemViews();
            return McpResponseConverter.toCallToolResult(response);
        }).onErrorResume(error ->
            Mono.just(McpResponseConverter.createErrorResult(
                "Tool execution failed: " + error.getMessage())));
    }

    /**
     * Handles the system view schema tool call
     *
     * @param exchange MCP server exchange
     * @param arguments Tool arguments (viewName required)
     * @return Mono with CallToolResult containing system view schema
     */
    @RateLimited
    public static Mono<McpSchema.CallToolResult> handleGetSystemViewSchema(McpAsyncServerExchange exchange,
                                                                  Map<String, Object> arguments) {
        return Mono.fromCallable(() -> {
            String viewName = (String) arguments.get("viewName");

            if (viewName == null || viewName.isBlank()) {
                // Throwing inside fromCallable sends this through onErrorResume, giving "Tool
                // execution failed: Missing required parameter: viewName".
                // getSystemViewSchemaDefinition repeats the check for direct callers.
                throw new IllegalArgumentException("Missing required parameter: viewName");
            }

            McpResponse response = getSystemViewSchemaDefinition(viewName);
            return McpResponseConverter.toCallToolResult(response);
        }).onErrorResume(error ->
            Mono.just(McpResponseConverter.createErrorResult(
                "Tool execution failed: " + error.getMessage())));
    }
}
