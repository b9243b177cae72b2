package org.renvano.internal.mcp;

/**
 * A text content block of an {@link McpResponse}.
 */
public class McpContent {
    private final String text;

    public McpContent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
