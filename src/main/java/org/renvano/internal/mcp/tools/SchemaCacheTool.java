package org.renvano.internal.mcp.tools;

import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;
import java.util.regex.Pattern;

import org.renvano.internal.mcp.McpResponse;
import org.renvano.internal.mcp.cache.SchemaCache;
import org.renvano.internal.mcp.cache.SchemaCacheHolder;
import org.renvano.internal.mcp.ratelimit.RateLimited;
import org.renvano.internal.mcp.utils.McpResponseConverter;

import reactor.core.publisher.Mono;

/**
 * Tool for managing database schema cache
 */
public class SchemaCacheTool {

    /**
     * Pattern for validating database object names (tables, views, etc.)
     * Allows uppercase alphanumeric characters, underscores, and dots for qualified names
     * Examples: PERSON, PUBLIC.PERSON, MY_TABLE_123
     */
    private static final Pattern VALID_NAME_PATTERN =
            Pattern.compile("^[A-Z0-9_.]+$");

    /**
     * Handles the schema cache invalidation tool call
     *
     * @param exchange MCP server exchange
     * @param arguments Tool arguments (optional tableName)
     * @return Mono with CallToolResult containing cache invalidation status
     */
    @RateLimited
    public static Mono<McpSchema.CallToolResult> handleInvalidateSchemaCache(McpAsyncServerExchange exchange,
                                                                    Map<String, Object> arguments) {
        return Mono.fromCallable(() -> {
            SchemaCache schemaCache = SchemaCacheHolder.getInstance();

            String tableName = (String) arguments.get("tableName");

            // An absent or blank tableName, such as "  ", clears the whole cache rather than being
            // rejected.
            if (tableName != null && !tableName.isBlank()) {
                // Normalize table name to uppercase
                String sanitizedName = tableName.trim().toUpperCase();

                // Validate table name format
                if (!VALID_NAME_PATTERN.matcher(sanitizedName).matches()) {
                    // The pattern allows only uppercase letters, but it is checked after
                    // toUpperCase, so lowercase input passes. The message echoes the raw input,
                    // not the normalized name.
                    return McpResponseConverter.createErrorResult(
                        new IllegalArgumentException(
                            String.format("Invalid table name format: '%s'%n" +
                                "Only alphanumeric characters, underscores, and dots are allowed.%n" +
                                "Examples: PERSON, PUBLIC.PERSON, MY_TABLE_123", tableName)));
                }

                // Invalidate cache for a specific table (use normalized name)
                schemaCache.invalidate(sanitizedName);
                // The trimmed, uppercased name is the same form
                // SchemaDiscovery.handleGetTableSchema uses as the cache key, so both sides refer
                // to the same entry.
                return McpResponseConverter.toCallToolResult(
                    McpResponse.success(String.format(
                        "Successfully invalidated schema cache for table: %s", sanitizedName)));
            } else {
                // Invalidate entire cache
                long cacheSize = schemaCache.estimatedSize();
                // The size is read before clearing so the message reports what was present; it is
                // whatever estimatedSize() returns, not a count of removed entries.
                schemaCache.invalidateAll();

                return McpResponseConverter.toCallToolResult(
                    McpResponse.success(String.format(
                        "Successfully invalidated all schema cache entries (%d entries cleared)",
                        cacheSize)));
            }
        }).onErrorResume(error ->
            Mono.just(McpResponseConverter.createErrorResult(
                "Cache invalidation failed: " + error.getMessage())));
    }
}
