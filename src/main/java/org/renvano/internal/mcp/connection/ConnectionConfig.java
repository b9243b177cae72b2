package org.renvano.internal.mcp.connection;

import org.renvano.internal.mcp.McpServerConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Holds connection parameters for the RenvaNo cluster.
 * <p>
 * This class is immutable and thread-safe.
 */
public class ConnectionConfig {
    /**
     * All fields are final and hold strings or primitives, so every value is fixed at
     * construction.
     */
    private final String host;
    private final int port;
    private final @Nullable String username;
    private final @Nullable String password;
    private final boolean sslEnabled;
    private final @Nullable String sslTrustStorePath;
    private final @Nullable String sslTrustStorePassword;
    private final @Nullable String sslKeyStorePath;
    private final @Nullable String sslKeyStorePassword;

    /**
     * Timeouts and intervals are stored exactly as given. Nothing checks their range here, so zero
     * or negative values reach whatever code reads them.
     */
    private final long heartbeatTimeout;
    private final long heartbeatInterval;
    private final long connectionTimeout;
    private final long backgroundReconnectInterval;
    private final long operationTimeout;
    private final String validationQuery;

    /**
     * Creates a new connection configuration.
     * 
     * @param host the server hostname
     * @param port the server port
     * @param username the username for authentication
     * @param password the password for authentication
     * @param sslEnabled whether SSL is enabled
     * @param sslTrustStorePath path to the SSL truststore file
     * @param sslTrustStorePassword password for the SSL truststore
     * @param sslKeyStorePath path to the SSL keystore file
     * @param sslKeyStorePassword password for the SSL keystore
     * @param heartbeatTimeout heartbeat timeout in milliseconds
     * @param heartbeatInterval heartbeat interval in milliseconds
     * @param connectionTimeout connection timeout in milliseconds
     * @param backgroundReconnectInterval background reconnect interval
     * @param operationTimeout operation timeout in milliseconds
     * @param validationQuery validation query for testing connection
     */
    public ConnectionConfig(
            String host,
            int port,
            String username,
            @Nullable String password,
            boolean sslEnabled,
            @Nullable String sslTrustStorePath,
            @Nullable String sslTrustStorePassword,
            @Nullable String sslKeyStorePath,
            @Nullable String sslKeyStorePassword,
            long heartbeatTimeout,
            long heartbeatInterval,
            long connectionTimeout,
            long backgroundReconnectInterval,
            long operationTimeout,
            String validationQuery
    ) {
        // The constructor performs no validation or null checks. Whatever the caller resolved,
        // including null for host, username or validationQuery, is stored as is.
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.sslEnabled = sslEnabled;
        this.sslTrustStorePath = sslTrustStorePath;
        this.sslTrustStorePassword = sslTrustStorePassword;
        this.sslKeyStorePath = sslKeyStorePath;
        this.sslKeyStorePassword = sslKeyStorePassword;
        this.heartbeatTimeout = heartbeatTimeout;
        this.heartbeatInterval = heartbeatInterval;
        this.connectionTimeout = connectionTimeout;
        this.backgroundReconnectInterval = backgroundReconnectInterval;
        this.operationTimeout = operationTimeout;
        this.validationQuery = validationQuery;
    }

    /**
     * Takes a snapshot of the server-wide configuration. Changes made to that configuration later
     * are not seen by this instance.
     */
    public ConnectionConfig(McpServerConfiguration config) {
        this.host = config.getRenvaNoHost();
        this.port = config.getRenvaNoPort();
        this.username = config.getRenvaNoUsername();
        // The password may be null. It is copied unchanged, with no defaulting.
        this.password = config.getRenvaNoPassword();
        this.sslEnabled = config.isSslEnabled();
        this.sslTrustStorePath = config.getSslTrustStorePath();
        this.sslTrustStorePassword = config.getSslTrustStorePassword();
        this.sslKeyStorePath = config.getSslKeyStorePath();
        this.sslKeyStorePassword = config.getSslKeyStorePassword();
        this.heartbeatTimeout = config.getHeartbeatTimeout();
        this.heartbeatInterval = config.getHeartbeatInterval();
        this.connectionTimeout = config.getConnectionTimeout();
        this.backgroundReconnectInterval = config.getBackgroundReconnectInterval();
        this.operationTimeout = config.getOperationTimeout();
        this.validationQuery = config.getValidationQuery();
    }

    /**
     * Returns the server hostname.
     * 
     * @return hostname
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the server port.
     * @return port number
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the username for authentication.
     * 
     * @return username
     */
    public String getUsername() {
        return username;
    }

    /**
     * Returns the password for authentication.
     * 
     * @return password
     */
    public @Nullable String getPassword() {
        return password;
    }

    /**
     * Checks if SSL is enabled for the connection.
     * 
     * @return true if SSL is enabled
     */
    public boolean isSslEnabled() {
        return sslEnabled;
    }

    /**
     * Returns the path to the SSL truststore file.
     * 
     * @return truststore path or null
     */
    public @Nullable String getSslTrustStorePath() {
        return sslTrustStorePath;
    }

    /**
     * Returns the password for the SSL truststore.
     * 
     * @return truststore password or null
     */
    public @Nullable String getSslTrustStorePassword() {
        return sslTrustStorePassword;
    }

    /**
     * Returns the path to the SSL keystore file.
     * 
     * @return keystore path or null
     */
    public @Nullable String getSslKeyStorePath() {
        return sslKeyStorePath;
    }

    /**
     * Returns the password for the SSL keystore.
     * 
     * @return keystore password or null
     */
    public @Nullable String getSslKeyStorePassword() {
        return sslKeyStorePassword;
    }

    /**
     * Returns the heartbeat timeout in milliseconds.
     * @return timeout in ms
     */
    public long getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    /**
     * Returns the heartbeat interval in milliseconds.
     *
     * @return interval in ms
     */
    public long getHeartbeatInterval() {
        return heartbeatInterval;
    }

    /**
     * Returns the connection timeout in milliseconds.
     * 
     * @return timeout in ms
     */
    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Returns the background reconnect interval.
     * 
     * @return reconnect interval
     */
    public long getBackgroundReconnectInterval() {
        return backgroundReconnectInterval;
    }

    /**
     * Operation timeout in milliseconds, as documented on the constructor.
     */
    public long getOperationTimeout() {
        return operationTimeout;
    }

    /**
     * Query used to test the connection, as documented on the constructor. It is returned exactly
     * as configured.
     */
    public String getValidationQuery() {
        return validationQuery;
    }

    /**
     * Returns a safe string representation of this connection config.
     * Credentials are excluded to prevent accidental logging.
     * 
     * @return connection config string (without credentials)
     */
    @Override
    public String toString() {
        // Only host, port and the SSL flag are printed. Username, password and keystore or
        // truststore settings are left out so that logging an instance does not reveal them.
        return String.format("%s:%d (ssl=%s)",
            host, port, sslEnabled);
    }
}
