/*
 * Holds the audit settings, read once from the environment when the object is built and fixed from
 * then on. The getters and toString only return or print those four values.
 */
package org.renvano.internal.mcp.audit;

import org.renvano.internal.mcp.config.ConfigResolver;
import org.renvano.internal.mcp.config.EnvironmentKey;

/**
 * Configuration for audit logging.
 * All values are read from environment variables.
 */
public class AuditConfiguration {
    private final boolean enabled;
    private final String logPath;
    private final int maxFileSizeMb;
    private final int retentionDays;

    public AuditConfiguration() {
        // Each setting is looked up through ConfigResolver by its EnvironmentKey. What happens
        // when a variable is missing or malformed is decided there, not here.
        this.enabled = ConfigResolver.getBooleanFromEnv(EnvironmentKey.AUDIT_ENABLED);
        this.logPath = ConfigResolver.getStringFromEnv(EnvironmentKey.AUDIT_LOG_PATH, true);
        this.maxFileSizeMb = ConfigResolver.getIntFromEnv(EnvironmentKey.AUDIT_MAX_FILE_SIZE_MB);
        this.retentionDays = ConfigResolver.getIntFromEnv(EnvironmentKey.AUDIT_RETENTION_DAYS);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getLogPath() {
        return logPath;
    }

    public int getMaxFileSizeMb() {
        return maxFileSizeMb;
    }

    public int getRetentionDays() {
        return retentionDays;
    }

    @Override
    public String toString() {
        // The size field is printed as maxFileSizeMB, which differs from the getter's spelling.
        return "AuditConfiguration{" +
                "enabled=" + enabled +
                ", logPath='" + logPath + '\'' +
                ", maxFileSizeMB=" + maxFileSizeMb +
                ", retentionDays=" + retentionDays +
                '}';
    }
}
