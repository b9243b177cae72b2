/*
 * Carries one record of a tool call: who made it, when and from where, which tool ran, the query
 * text if there was one, the row count and the elapsed time. The interceptor builds these objects,
 * and the audit loggers read them field by field through the getters.
 */
package org.renvano.internal.mcp.audit;

import java.time.Instant;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a single audit log event for MCP tool execution.
 */
public class AuditEvent {
    private final String ggUserId;
    private final Instant timestamp;
    private final String sourceIp;
    private final String toolCalled;
    private final String query;
    /**
     * Zero when the tool failed or when no rowCount could be read from its result.
     */
    private final int rowCount;
    /**
     * Elapsed milliseconds, computed by the interceptor as a difference of
     * System.currentTimeMillis readings.
     */
    private final long timeTaken;

    public AuditEvent(String ggUserId, Instant timestamp, String sourceIp,
                      String toolCalled, @Nullable String query, int rowCount, long timeTaken) {
        this.ggUserId = ggUserId;
        this.timestamp = timestamp;
        this.sourceIp = sourceIp;
        this.toolCalled = toolCalled;
        // Null is allowed here. Log4j2AuditLogger writes an empty string in that case, while
        // toString prints query='null'.
        this.query = query;
        this.rowCount = rowCount;
        this.timeTaken = timeTaken;
    }

    public String getGgUserId() {
        return ggUserId;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public String getToolCalled() {
        return toolCalled;
    }

    public String getQuery() {
        return query;
    }

    public int getRowCount() {
        return rowCount;
    }

    public long getTimeTaken() {
        return timeTaken;
    }

    @Override
    public String toString() {
        return "AuditEvent{" +
                "ggUserID='" + ggUserId + '\'' +
                ", timestamp=" + timestamp +
                ", sourceIP='" + sourceIp + '\'' +
                ", toolCalled='" + toolCalled + '\'' +
                ", query='" + query + '\'' +
                ", rowCount=" + rowCount +
                ", timeTaken=" + timeTaken +
                '}';
    }
}
