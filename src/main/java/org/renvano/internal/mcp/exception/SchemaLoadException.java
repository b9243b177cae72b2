package org.renvano.internal.mcp.exception;

import org.renvano.internal.mcp.McpResponse;

/**
 * Exception thrown when schema loading fails.
 * Carries an error response to be returned to the MCP client.
 */
public class SchemaLoadException extends RuntimeException {
    private static final long serialVersionUID = 94105241367858388L;

    private final McpResponse errorResponse;

    public SchemaLoadException(McpResponse errorResponse) {
        // The response needs at least one content entry. The text of its first entry becomes the
        // exception message.
        super(errorResponse.getContent().get(0).getText());
        this.errorResponse = errorResponse;
    }

    public McpResponse getErrorResponse() {
        return errorResponse;
    }
}
