package org.renvano.internal.mcp.tools;

import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.sql.ResultSet;
import org.apache.ignite.sql.SqlRow;
import org.renvano.internal.mcp.McpResponse;
import org.renvano.internal.mcp.ratelimit.RateLimited;
import org.renvano.internal.mcp.utils.ConnectionUtils;
import org.renvano.internal.mcp.utils.McpResponseConverter;
import org.renvano.internal.mcp.utils.ValidationResult;
import org.renvano.internal.mcp.utils.ValidationUtils;

import reactor.core.publisher.Mono;

/**
 * Tool for analyzing SQL query execution plans
 */
public class QueryAnalysisTool {

    /**
     * Handles the query execution plan tool call
     *
     * @param exchange MCP server exchange
     * @param arguments Tool arguments (query and explainType)
     * @return Mono with CallToolResult containing execution plan
     */
    @RateLimited
    public static Mono<McpSchema.CallToolResult> handleGetQueryExecutionPlan(McpAsyncServerExchange exchange,
                                                                    Map<String, Object> arguments) {
        // Input problems are returned as error results rather than thrown, so they reach the
        // caller without the "Tool execution failed" prefix.
        return Mono.fromCallable(() -> {
            String query = (String) arguments.get("query");
            // explainType defaults to PLAN when absent; a non-String value fails the cast and is
            // reported through onErrorResume.
            String explainType = (String) arguments.getOrDefault("explainType", "PLAN");

            if (query == null || query.isBlank()) {
                return McpResponseConverter.toCallToolResult(
                    McpResponse.error("Query parameter is required and cannot be empty"));
            }

            // Validate explainType
            if (!"PLAN".equals(explainType) && !"MAPPING".equals(explainType)) {
                // The check is case-sensitive, so "plan" is rejected; only these two words ever
                // reach the EXPLAIN text built below.
                return McpResponseConverter.toCallToolResult(
                    McpResponse.error("Invalid explainType. Must be 'PLAN' or 'MAPPING'"));
            }

            McpResponse response = getExecutionPlan(query, explainType);
            return McpResponseConverter.toCallToolResult(response);
        }).onErrorResume(error ->
            Mono.just(McpResponseConverter.createErrorResult(
                "Tool execution failed: " + error.getMessage())));
    }

    /**
     * Executes EXPLAIN query and returns the execution plan
     *
     * @param query The SQL query to explain
     * @param explainType The type of explain plan (PLAN or MAPPING)
     * @return McpResponse with execution plan or error
     */
    public static McpResponse getExecutionPlan(String query, String explainType) {
        long startTime = System.currentTimeMillis();
        // The preview is taken before the try so the catch block can use it; a 250-character query
        // shows only its first 100 characters.
        String queryPreview = query.substring(0, Math.min(100, query.length()));

        try {
            // Validate query
            ValidationResult validation = ValidationUtils.validateQuery(query);
            if (!validation.isValid()) {
                return McpResponse.error(validation.getError());
            }

            IgniteClient client = ConnectionUtils.getSharedClient();

            // Construct EXPLAIN query
            String explainQuery = "EXPLAIN " + explainType + " FOR " + query;

            // try-with-resources closes the result set on every return path inside the block,
            // including the empty-plan error.
            try (ResultSet<SqlRow> resultSet = client.sql().execute(null, explainQuery)) {
                // Collect the first column of every result row as a plan line
                List<String> planLines = new ArrayList<>();

                while (resultSet.hasNext()) {
                    SqlRow row = resultSet.next();
                    // Rows without columns are skipped, while a null first value becomes an empty
                    // line so the plan keeps its line layout.
                    if (row.columnCount() > 0) {
                        // Get the value from the first column
                        String planLine = row.value(0) != null ? row.value(0).toString() : "";
                        planLines.add(planLine);
                    }
                }

                long duration = System.currentTimeMillis() - startTime;

                // An EXPLAIN that yields no lines is reported as a failure, not as an empty plan.
                if (planLines.isEmpty()) {
                    return McpResponse.error(String.format(
                        "✗ Execution plan generation failed%n" +
                        "No plan was returned by EXPLAIN statement.%n" +
                        "Query: %s%n" +
                        "Duration: %dms",
                        queryPreview,
                        duration
                    ));
                }

                // Join all plan lines with newlines
                String plan = String.join("\n", planLines);

                // Plan lines are joined with "\n", whereas the header uses %n, the platform line
                // separator.
                String responseText = String.format(
                    "Query Execution Plan [%s] (generated in %dms):%n%n%s",
                    explainType,
                    duration,
                    plan
                );

                return McpResponse.success(responseText);
            }

        } catch (Exception e) {
            // The duration is measured from method entry, so it includes validation and client
            // lookup.
            long duration = System.currentTimeMillis() - startTime;
            return McpResponse.error(String.format(
                "✗ Execution plan generation failed%n" +
                "Query: %s%n" +
                "Error: %s%n" +
                "Duration: %dms",
                queryPreview,
                e.getMessage(),
                duration
            ));
        }
    }
}
