/*
 * Builds a connection configuration from the tool arguments, then checks the shared Ignite client
 * by running "SELECT 1", and turns the outcome into an MCP tool result. The check retries up to a
 * limit read from the environment, sleeping a fixed delay between tries. Each success or final
 * failure becomes a formatted text response.
 */
package org.renvano.internal.mcp.tools;

import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;

import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.sql.ResultSet;
import org.apache.ignite.sql.SqlRow;
import org.renvano.internal.mcp.McpResponse;
import org.renvano.internal.mcp.config.ConfigResolver;
import org.renvano.internal.mcp.config.EnvironmentKey;
import org.renvano.internal.mcp.connection.ConnectionConfig;
import org.renvano.internal.mcp.connection.ConnectionConfigBuilder;
import org.renvano.internal.mcp.ratelimit.RateLimited;
import org.renvano.internal.mcp.utils.ConnectionUtils;
import org.renvano.internal.mcp.utils.McpResponseConverter;

import reactor.core.publisher.Mono;

/**
 * Tool for checking database connectivity
 */
public class CheckConnectionTool {

    /**
     * Handles the connection check tool call
     *
     * @param exchange MCP server exchange
     * @param arguments Tool arguments used to build the connection configuration
     * @return Mono with CallToolResult containing connection status
     */
    @RateLimited
    public static Mono<McpSchema.CallToolResult> handleCheckConnection(
            McpAsyncServerExchange exchange,
            Map<String, Object> arguments) {

        // fromCallable defers this blocking work until subscription, and onErrorResume turns any
        // exception it throws into an error result prefixed "Tool execution failed" instead of an
        // error signal.
        return Mono.fromCallable(() -> {
            ConnectionConfig config = ConnectionConfigBuilder.build(arguments);
            McpResponse response = checkConnection(config);
            return McpResponseConverter.toCallToolResult(response);
        }).onErrorResume(error ->
            Mono.just(McpResponseConverter.createErrorResult(
                "Tool execution failed: " + error.getMessage())));
    }

    /**
     * Performs the actual database connection check
     *
     * @param config Connection configuration
     * @return McpResponse with success or error
     */
    private static McpResponse checkConnection(ConnectionConfig config) {
        // The start time is taken once before the loop, so reported durations include every
        // attempt and every sleep.
        long startTime = System.currentTimeMillis();
        int maxAttempts = ConfigResolver.getIntFromEnv(EnvironmentKey.MAX_RETRY_ATTEMPTS);
        int delayBetweenAttempts = ConfigResolver.getIntFromEnv(EnvironmentKey.DELAY_BETWEEN_RETRY_ATTEMPTS);

        Exception lastException = null;

        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                // The client is fetched inside the try, so failing to get it counts as a failed
                // attempt and is retried like a failed query.
                IgniteClient client = ConnectionUtils.getSharedClient();

                // Test connection with a simple query
                try (ResultSet<SqlRow> ignored = client.sql().execute(null, "SELECT 1")) {
                    long duration = System.currentTimeMillis() - startTime;
                    // The "Attempts" line is added only when attempt > 1; on a first-try success
                    // the extra attempt arguments are ignored by String.format. For example,
                    // success on attempt 2 of 3 appends "Attempts: 2/3".
                    String responseText = String.format(
                        "✓ Database connection successful%n" +
                        "Host: %s%n" +
                        "Query: SELECT 1 executed successfully%n" +
                        "Response time: %dms" +
                        (attempt > 1 ? "%nAttempts: %d/%d" : ""),
                        String.join(", ", client.configuration().addresses()),
                        duration,
                        attempt, maxAttempts
                    );
                    return McpResponse.success(responseText);
                }

            } catch (Exception e) {
                lastException = e;
                // The sleep happens only between attempts, so the last failure falls straight
                // through; with 3 attempts and a 500ms delay there are at most two sleeps, about
                // 1000ms.
                if (attempt < maxAttempts) {
                    System.err.printf("Connection attempt %d/%d failed: %s. Retrying in %dms...%n",
                        attempt, maxAttempts, e.getMessage(), delayBetweenAttempts);
                    try {
                        Thread.sleep(delayBetweenAttempts);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and stops retrying, falling through to the
                        // failure report.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        // All attempts failed, return error
        long duration = System.currentTimeMillis() - startTime;
        // The failure text re-reads the addresses from the shared client and shows only the last
        // exception's message.
        String errorText = String.format(
            "✗ Database connection failed after %d attempts%n" +
            "Host: %s%n" +
            "Error: %s%n" +
            "Total duration: %dms",
            maxAttempts,
            String.join(", ", ConnectionUtils.getSharedClient().configuration().addresses()),
            lastException.getMessage(),
            duration
        );

        return McpResponse.error(errorText);
    }
}
