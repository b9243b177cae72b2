package org.renvano.internal.mcp.config;

import org.jetbrains.annotations.Nullable;

/**
 * Settings read from environment variables.
 * Each constant's name is the name of its environment variable; the value is used when the variable is not set.
 */
public enum EnvironmentKey {
    AUDIT_ENABLED("false"),
    AUDIT_LOG_PATH("logs/mcp-audit.log"),
    AUDIT_MAX_FILE_SIZE_MB("10"),
    AUDIT_RETENTION_DAYS("30"),

    /** Maximum number of table schemas kept in the cache. */
    MAX_CACHE_SIZE("1000"),
    /** Minutes a cached table schema lives after it is loaded. */
    CACHE_TTL("60"),

    RENVANO_HOST("localhost"),
    RENVANO_PORT("10800"),
    RENVANO_USERNAME(null),
    RENVANO_PASSWORD(null),
    RENVANO_SSL_ENABLED("false"),
    RENVANO_TRUSTSTORE_PATH(null),
    RENVANO_TRUSTSTORE_PASSWORD(null),
    RENVANO_KEYSTORE_PATH(null),
    RENVANO_KEYSTORE_PASSWORD(null),

    /** Client timeouts and intervals in milliseconds. */
    MCP_HEARTBEAT_TIMEOUT("5000"),
    MCP_HEARTBEAT_INTERVAL("30000"),
    MCP_CONNECTION_TIMEOUT("5000"),
    MCP_RECONNECT_INTERVAL("30000"),
    MCP_OPERATION_TIMEOUT("30000"),
    MCP_VALIDATION_QUERY("SELECT 1"),

    MCP_RATE_LIMIT_ENABLED("true"),
    MCP_RATE_LIMIT_DEFAULT_PER_MINUTE("100"),

    /** Attempts of check_connection, and the milliseconds between them. */
    MAX_RETRY_ATTEMPTS("3"),
    DELAY_BETWEEN_RETRY_ATTEMPTS("1000");

    private final @Nullable String defaultValue;

    EnvironmentKey(@Nullable String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public @Nullable String getDefaultValue() {
        return defaultValue;
    }
}
