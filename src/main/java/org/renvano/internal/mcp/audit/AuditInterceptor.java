/*
 * Decorates an MCP tool handler so that each call it serves hands one AuditEvent to the injected
 * AuditLogger. Before the handler runs, the wrapper captures the start time, timestamp, user id
 * and query argument. On success it adds the elapsed time and a row count parsed from the result.
 * On error it logs an event with zero rows plus a warning. Events are logged only when the
 * handler's Mono signals completion or an error.
 */
package org.renvano.internal.mcp.audit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.time.Instant;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.renvano.internal.mcp.utils.ConnectionUtils;
import org.jetbrains.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * Interceptor for wrapping MCP tool handlers with audit logging.
 */
public class AuditInterceptor {
    private static final IgniteLogger log = Loggers.forClass(AuditInterceptor.class);

    /**
     * Every event carries this fixed value as its source address. The exchange is not inspected
     * for the caller's address.
     */
    private static final String SOURCE_IP = "localhost";

    private final AuditLogger auditLogger;

    public AuditInterceptor(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    /**
     * Wraps a tool handler with audit logging.
     *
     * @param toolName the name of the tool
     * @param handler the original tool handler (BiFunction)
     * @return a wrapped function that logs audit events
     */
    public BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>> wrap(
            String toolName,
            BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>> handler) {

        return (exchange, arguments) -> {
            // These values are captured when the wrapper is applied, before the handler's Mono is
            // created. The callbacks reuse them, so timeTaken covers the handler's setup as well
            // as the wait until the Mono signals.
            long startTime = System.currentTimeMillis();
            Instant timestamp = Instant.now();
            String userId = ConnectionUtils.getCurrentUserId();

            String query = extractQuery(arguments);

            return handler.apply(exchange, arguments)
                    .doOnSuccess(result -> {
                        long timeTaken = System.currentTimeMillis() - startTime;
                        int rowCount = extractRowCount(result);

                        AuditEvent event = new AuditEvent(
                                userId,
                                timestamp,
                                SOURCE_IP,
                                toolName,
                                query,
                                rowCount,
                                timeTaken
                        );
                        auditLogger.log(event);
                    })
                    .doOnError(error -> {
                        long timeTaken = System.currentTimeMillis() - startTime;

                        AuditEvent event = new AuditEvent(
                                userId,
                                timestamp,
                                SOURCE_IP,
                                toolName,
                                query,
                                0,
                                timeTaken
                        );
                        auditLogger.log(event);
                        log.warn("Tool execution failed: {} - {}", toolName, error.getMessage());
                    });
        };
    }

    @Nullable
    private static String extractQuery(Map<String, Object> arguments) {
        // Returns the query argument's toString when present and null otherwise. For example,
        // {query: 42} yields "42".
        if (arguments == null) {
            return null;
        }
        Object queryObj = arguments.get("query");
        return queryObj != null ? queryObj.toString() : null;
    }

    /**
     * Scans the text content items in order and returns the rowCount of the first one that parses
     * as JSON with that field. For example, text {"rowCount":7} gives 7, and a non-numeric
     * rowCount gives 0 through asInt(0). Non-JSON text is skipped, and 0 is returned when nothing
     * matches.
     */
    private static int extractRowCount(McpSchema.CallToolResult result) {
        if (result == null || result.content() == null) {
            return 0;
        }
        try {
            // Try to extract rowCount from JSON text content
            ObjectMapper mapper = new ObjectMapper();
            for (var contentItem : result.content()) {
                if (contentItem instanceof McpSchema.TextContent textContent) {
                    String text = textContent.text();
                    try {
                        JsonNode node = mapper.readTree(text);
                        if (node.has("rowCount")) {
                            return node.get("rowCount").asInt(0);
                        }
                    } catch (JsonProcessingException ignored) {
                        // Not JSON, skip
                    }
                }
            }
        } catch (Exception e) {
            // Ignore errors in row count extraction
        }
        return 0;
    }
}
