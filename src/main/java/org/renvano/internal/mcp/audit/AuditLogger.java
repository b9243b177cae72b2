package org.renvano.internal.mcp.audit;

/**
 * Interface for writing audit events to log files.
 */
public interface AuditLogger {

    /**
     * Logs an audit event.
     *
     * @param event the audit event to log
     */
    void log(AuditEvent event);

    /**
     * Flushes any buffered data to disk.
     */
    void flush();

    /**
     * Closes the logger and releases resources.
     */
    void close();
}
