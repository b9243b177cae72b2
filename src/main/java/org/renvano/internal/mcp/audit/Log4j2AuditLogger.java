/*
 * Writes each audit event as a single info message on the MCP_AUDIT logger. The event's fields
 * travel as ThreadContext entries, so the log layout can place each one as a separate property.
 */
package org.renvano.internal.mcp.audit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Implementation of {@link AuditLogger} based on Log4j2.
 * Uses ThreadContext to pass audit fields as individual properties.
 */
public class Log4j2AuditLogger implements AuditLogger {
    private static final Logger auditLog = LogManager.getLogger("MCP_AUDIT");

    public Log4j2AuditLogger(AuditConfiguration config) {
        // Prints the whole configuration to standard error; the configuration is not kept anywhere
        // else.
        System.err.println("[LOG4J2-AUDIT] Logger initialized: " + config);
    }

    @Override
    public void log(AuditEvent event) {
        ThreadContext.put("ggUserID", event.getGgUserId());
        ThreadContext.put("timestamp", event.getTimestamp().toString());
        ThreadContext.put("sourceIP", event.getSourceIp());
        ThreadContext.put("toolCalled", event.getToolCalled());
        // A null query is stored as an empty string.
        ThreadContext.put("query", event.getQuery() != null ? event.getQuery() : "");
        ThreadContext.put("rowCount", String.valueOf(event.getRowCount()));
        ThreadContext.put("timeTaken", String.valueOf(event.getTimeTaken()));

        try {
            auditLog.info("Tool execution");
        } finally {
            // Runs even if logging throws, and clears the entire ThreadContext of the current
            // thread, not only the keys set above.
            ThreadContext.clearAll();
        }
    }

    @Override
    public void flush() {
        // Log4j2 handles flushing automatically
    }

    @Override
    public void close() {
        auditLog.info("Audit logger closing");
    }
}
