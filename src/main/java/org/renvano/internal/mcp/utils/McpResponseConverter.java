package org.renvano.internal.mcp.utils;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.renvano.internal.mcp.McpContent;
import org.renvano.internal.mcp.McpResponse;
import org.renvano.internal.mcp.ratelimit.RateLimitResult;

/**
 * Converter for McpResponse to MCP SDK types.
 *
 * <p>Provides conversion and error response creation utilities for MCP tool handlers,
 * eliminating boilerplate code across handlers.
 */
public class McpResponseConverter {

    private static final IgniteLogger LOG = Loggers.forClass(McpResponseConverter.class);

    /**
     * Every error result built here, including rate limit and reflection errors, starts with this
     * prefix.
     */
    private static final String ERROR_PREFIX = "✗ ";

    /**
     * Convert McpResponse to MCP SDK CallToolResult.
     *
     * @param response The response to convert
     * @return SDK-compatible CallToolResult
     */
    public static McpSchema.CallToolResult toCallToolResult(McpResponse response) {
        List<McpSchema.Content> contents = new ArrayList<>();

        // Every block becomes text content, and the error flag is carried over unchanged.
        for (McpContent contentBlock : response.getContent()) {
            contents.add(new McpSchema.TextContent(contentBlock.getText()));
        }

        return new McpSchema.CallToolResult(contents, response.isError());
    }

    /**
     * Create a rate limit error result.
     *
     * @param result The rate limit result
     * @return CallToolResult with error message
     */
    public static McpSchema.CallToolResult createRateLimitErrorResult(RateLimitResult result) {
        String errorMessage = String.format(
            "Rate limit exceeded: %d queries per minute allowed. Please retry in %d seconds.",
            result.getLimitPerMinute(),
            result.getRetryAfterSeconds()
        );
        return createErrorResult(errorMessage);
    }

    /**
     * Add rate limit warning to result.
     * Appends warning message to the first text content.
     *
     * @param result Original result
     * @param limitResult Rate limit result containing warning info
     * @return CallToolResult with warning appended
     */
    public static McpSchema.CallToolResult addRateLimitWarning(
            McpSchema.CallToolResult result,
            RateLimitResult limitResult) {

        // Checked here as well as by the rate limit wrapper, so direct callers get the unchanged
        // result when no warning is due.
        if (!limitResult.shouldWarn()) {
            return result;
        }

        try {
            // Add warning to first text content
            List<McpSchema.Content> contents = new ArrayList<>(result.content());

            // %n%n puts a blank line, using the platform line separator, between the existing text
            // and the warning.
            String warning = String.format(
                "%n%n Rate limit warning: %d of %d queries remaining this minute.",
                limitResult.getRemaining(),
                limitResult.getLimitPerMinute()
            );

            // Only a leading TextContent is extended. If the list is empty or starts with another
            // type, the warning is appended as a separate block.
            if (!contents.isEmpty() && contents.get(0) instanceof McpSchema.TextContent textContent) {
                String existingText = textContent.text();
                contents.set(0, new McpSchema.TextContent(existingText + warning));
            } else {
                // If no text content exists, add warning as new content
                contents.add(new McpSchema.TextContent(warning));
            }

            // The error flag of the original result is kept.
            return new McpSchema.CallToolResult(contents, result.isError());
        } catch (Exception e) {
            // If adding the warning fails, just return original result
            LOG.warn("Failed to add rate limit warning", e);
            return result;
        }
    }

    /**
     * Create an error result with the given message.
     * Adds the standard error prefix (✗) to the message.
     *
     * @param message Error message to display
     * @return CallToolResult marked as error
     */
    public static McpSchema.CallToolResult createErrorResult(String message) {
        List<McpSchema.Content> contents = new ArrayList<>();
        contents.add(new McpSchema.TextContent(ERROR_PREFIX + message));
        return new McpSchema.CallToolResult(contents, true);
    }

    /**
     * Create an error result from an exception.
     *
     * @param throwable The exception
     * @return CallToolResult with error message from exception
     */
    public static McpSchema.CallToolResult createErrorResult(Throwable throwable) {
        // A throwable without a message produces the text "✗ null", because string concatenation
        // renders null that way.
        return createErrorResult(throwable.getMessage());
    }
}
