package org.renvano.internal.mcp.utils;

import java.util.Objects;

import org.apache.ignite.client.BasicAuthenticator;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.client.RetryLimitPolicy;
import org.apache.ignite.client.SslConfiguration;
import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.renvano.internal.mcp.connection.ConnectionConfig;

/**
 * Utility class for managing RenvaNo database connections.
 * Maintains a singleton shared IgniteClient instance.
 *
 * <p>The shared client is initialized at application startup and reused across all tool invocations.
 * Individual tools should NOT create their own connections.
 */
public class ConnectionUtils {

    /**
     * volatile lets getSharedClient and getCurrentUserId read without locking, while initialize
     * and shutdown write under the class lock.
     */
    private static volatile IgniteClient sharedClient;

    private static final IgniteLogger LOG = Loggers.forClass(ConnectionUtils.class);

    /**
     * Initializes the shared IgniteClient with the given configuration.
     * This method is thread-safe; calls after the client is initialized only log a warning.
     *
     * @param config Connection configuration (host, port, credentials, etc.)
     * @throws IllegalArgumentException if SSL is enabled without a trust store path
     */
    public static synchronized void initialize(ConnectionConfig config) {
        // A second call keeps the first client and ignores the new config entirely.
        if (sharedClient != null) {
            LOG.warn("IgniteClient already initialized");
            return;
        }

        LOG.info("Initializing shared IgniteClient...");

        // Only one host:port address is configured.
        IgniteClient.Builder builder = IgniteClient.builder()
            .addresses(config.getHost() + ":" + config.getPort())
            .connectTimeout(config.getConnectionTimeout())
            .heartbeatTimeout(config.getHeartbeatTimeout())
            .heartbeatInterval(config.getHeartbeatInterval())
            .retryPolicy(new RetryLimitPolicy())
            .backgroundReconnectInterval(config.getBackgroundReconnectInterval())
            .operationTimeout(config.getOperationTimeout());

        // Configure authentication if credentials are provided
        if (config.getUsername() != null && !config.getUsername().isEmpty()
                && config.getPassword() != null) {
            // Set only when the username is non-empty and the password is non-null. An empty
            // password still enables authentication. Otherwise the client connects without an
            // authenticator.
            builder.authenticator(BasicAuthenticator.builder()
                .username(config.getUsername())
                .password(config.getPassword())
                .build());
        }

        // Configure SSL if enabled
        if (config.isSslEnabled()) {
            SslConfiguration.Builder sslBuilder = SslConfiguration.builder().enabled(true);

            // A missing trust store path throws before any client is built, so sharedClient stays
            // null and initialize can be called again.
            if (config.getSslTrustStorePath() != null && !config.getSslTrustStorePath().isEmpty()) {
                sslBuilder.trustStorePath(config.getSslTrustStorePath())
                        .trustStorePassword(config.getSslTrustStorePassword());
            } else {
                throw new IllegalArgumentException("SSL is enabled but trustStorePath is not configured");
            }

            // Optional keystore configuration
            if (config.getSslKeyStorePath() != null && !config.getSslKeyStorePath().isEmpty()) {
                // Without a keystore path no client key material is configured.
                sslBuilder.keyStorePath(config.getSslKeyStorePath())
                        .keyStorePassword(config.getSslKeyStorePassword());
            }

            builder.ssl(sslBuilder.build());
        }

        // Assigned only after the builder is fully configured, so readers never see a partly set
        // up client.
        sharedClient = builder.build();

        LOG.info("Shared IgniteClient initialized successfully");
    }

    /**
     * Shuts down and closes the shared IgniteClient.
     * This method is thread-safe and should be called once during application shutdown.
     */
    public static synchronized void shutdown() {
        if (sharedClient != null) {
            System.err.println("[SHUTDOWN] Closing shared IgniteClient");
            try {
                sharedClient.close();
                System.err.println("[SHUTDOWN] Shared IgniteClient closed successfully");
            } catch (Exception e) {
                System.err.println("[SHUTDOWN] Error closing shared IgniteClient: " + e.getMessage());
                e.printStackTrace(System.err);
            } finally {
                // Cleared even when close fails, so a later initialize builds a new client instead
                // of only warning.
                sharedClient = null;
                System.err.println("[SHUTDOWN] Shared IgniteClient reference cleared");
            }
        } else {
            System.err.println("[SHUTDOWN] Shared IgniteClient was not initialized, nothing to close");
        }
    }

    /**
     * Returns the shared IgniteClient instance.
     *
     * @return The shared IgniteClient
     * @throws IllegalStateException if not initialized
     */
    public static IgniteClient getSharedClient() {
        // Read once into a local so a concurrent shutdown cannot turn the returned value into null
        // after the check.
        IgniteClient client = sharedClient;
        if (client == null) {
            throw new IllegalStateException(
                "IgniteClient not initialized. Call ConnectionUtils.initialize() first."
            );
        }
        return client;
    }

    /**
     * Gets the current user ID from connection context.
     * For basic authentication, returns the username from the authenticator.
     * Returns "anonymous" if no auth is configured or the identity is unavailable.
     *
     * <p>The user ID is consistent across all queries in a single session
     * since the shared IgniteClient is reused.
     *
     * @return User identifier (username for basic auth, "anonymous" if not available)
     */
    public static String getCurrentUserId() {
        // Every path returns a string. A failure while reading the configuration is logged and
        // yields "anonymous".
        try {
            if (sharedClient == null || sharedClient.configuration() == null
                    || sharedClient.configuration().authenticator() == null) {
                return "anonymous";
            }

            // Get identity from the authenticator
            // For BasicAuthenticator, this returns the username
            Object identity = Objects.requireNonNull(sharedClient.configuration().authenticator()).identity();

            // A null identity also maps to "anonymous".
            return identity == null ? "anonymous" : identity.toString();

        } catch (Exception e) {
            LOG.warn("Failed to get current user ID", e);
            return "anonymous";
        }
    }
}
