/*
 * Each getter reads its environment variable through ConfigResolver at call time, with nothing
 * cached, so a changed variable shows on the next call. An unset or blank variable falls back to
 * the EnvironmentKey default, and set values are trimmed. Numbers are parsed when read, so a bad
 * value fails in the getter that reads it.
 */
package org.renvano.internal.mcp;

import org.jetbrains.annotations.Nullable;
import org.renvano.internal.mcp.config.ConfigResolver;
import org.renvano.internal.mcp.config.EnvironmentKey;

/**
 * Server start-up settings for the cluster connection, read from environment variables.
 */
public class McpServerConfiguration {

    public String getRenvaNoHost() {
        return ConfigResolver.getStringFromEnv(EnvironmentKey.RENVANO_HOST, true);
    }

    /**
     * Parsed with Integer.parseInt, so a value such as "10800a" throws NumberFormatException,
     * while an unset or blank variable gives 10800.
     */
    public int getRenvaNoPort() {
        return ConfigResolver.getIntFromEnv(EnvironmentKey.RENVANO_PORT);
    }

    /**
     * Null when the variable is unset or blank, because this key's default is null; the same holds
     * for the password, trust store and key store getters.
     */
    public @Nullable String getRenvaNoUsername() {
        return ConfigResolver.getStringFromEnv(EnvironmentKey.RENVANO_USERNAME, true);
    }

    public @Nullable String getRenvaNoPassword() {
        return ConfigResolver.getStringFromEnv(EnvironmentKey.RENVANO_PASSWORD, true);
    }

    /**
     * Uses Boolean.parseBoolean, so only "true" in any letter case enables SSL, and "yes" or "1"
     * give false.
     */
    public boolean isSslEnabled() {
        return ConfigResolver.getBooleanFromEnv(EnvironmentKey.RENVANO_SSL_ENABLED);
    }

    public @Nullable String getSslTrustStorePath() {
        return ConfigResolver.getStringFromEnv(EnvironmentKey.RENVANO_TRUSTSTORE_PATH, true);
    }

    public @Nullable String getSslTrustStorePassword() {
        return ConfigResolver.getStringFromEnv(EnvironmentKey.RENVANO_TRUSTSTORE_PASSWORD, true);
    }

    public @Nullable String getSslKeyStorePath() {
        return ConfigResolver.getStringFromEnv(EnvironmentKey.RENVANO_KEYSTORE_PATH, true);
    }

    public @Nullable String getSslKeyStorePassword() {
        return ConfigResolver.getStringFromEnv(EnvironmentKey.RENVANO_KEYSTORE_PASSWORD, true);
    }

    /**
     * Read as an int and widened to long, so a value beyond the int range throws instead of
     * yielding a long; the unit is milliseconds, default 5000.
     */
    public long getHeartbeatTimeout() {
        return ConfigResolver.getIntFromEnv(EnvironmentKey.MCP_HEARTBEAT_TIMEOUT);
    }

    public long getHeartbeatInterval() {
        return ConfigResolver.getIntFromEnv(EnvironmentKey.MCP_HEARTBEAT_INTERVAL);
    }

    public long getConnectionTimeout() {
        return ConfigResolver.getIntFromEnv(EnvironmentKey.MCP_CONNECTION_TIMEOUT);
    }

    public long getBackgroundReconnectInterval() {
        return ConfigResolver.getIntFromEnv(EnvironmentKey.MCP_RECONNECT_INTERVAL);
    }

    public long getOperationTimeout() {
        return ConfigResolver.getIntFromEnv(EnvironmentKey.MCP_OPERATION_TIMEOUT);
    }

    public String getValidationQuery() {
        return ConfigResolver.getStringFromEnv(EnvironmentKey.MCP_VALIDATION_QUERY, true);
    }
}
