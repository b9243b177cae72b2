package org.renvano.internal.mcp.audit;

/**
 * No-operation implementation of {@link AuditLogger}.
 * Used when audit logging is disabled.
 */
public class NoOpAuditLogger implements AuditLogger {

    /**
     * The event is discarded; nothing is written or kept.
     */
    @Override
    public void log(AuditEvent event) {
        // No-operation
    }

    @Override
    public void flush() {
        // No-operation
    }

    @Override
    public void close() {
        // No-operation
    }
}
