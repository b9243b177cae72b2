package org.renvano.internal.mcp.connection;

import java.util.Map;

import org.renvano.internal.mcp.config.ConfigResolver;
import org.renvano.internal.mcp.config.EnvironmentKey;

/**
 * Builds ConnectionConfig instances by resolving each parameter from the tool call
 * arguments or the matching environment key via {@link ConfigResolver}.
 */
public class ConnectionConfigBuilder {

    /**
     * Builds a ConnectionConfig by resolving parameters from multiple sources.
     * 
     * @param arguments args from MCP tool call
     * @return ConnectionConfig with resolved parameters
     */
    public static ConnectionConfig build(
        Map<String, Object> arguments
    ) {
        // Resolve connection parameters
        String host = ConfigResolver.getString(arguments, "host", EnvironmentKey.RENVANO_HOST);
        // The argument names here are the keys MCP clients send in tool calls. Renaming one breaks
        // callers that pass it.
        int port = ConfigResolver.getInt(arguments, "port", EnvironmentKey.RENVANO_PORT);
        String username = ConfigResolver.getString(arguments, "username", EnvironmentKey.RENVANO_USERNAME);
        // Credentials are resolved the same way as other strings and passed to the config
        // unchanged.
        String password = ConfigResolver.getString(arguments, "password", EnvironmentKey.RENVANO_PASSWORD);
        
        // Resolve SSL parameters
        boolean sslEnabled = ConfigResolver.getBoolean(arguments, "sslEnabled", EnvironmentKey.RENVANO_SSL_ENABLED);
        String truststorePath = ConfigResolver.getString(arguments, "truststorePath", EnvironmentKey.RENVANO_TRUSTSTORE_PATH);
        String truststorePassword = ConfigResolver.getString(arguments, "truststorePassword", EnvironmentKey.RENVANO_TRUSTSTORE_PASSWORD);
        String keystorePath = ConfigResolver.getString(arguments, "keystorePath", EnvironmentKey.RENVANO_KEYSTORE_PATH);
        String keystorePassword = ConfigResolver.getString(arguments, "keystorePassword", EnvironmentKey.RENVANO_KEYSTORE_PASSWORD);

        // Resolve timeout parameters
        long heartbeatTimeout = ConfigResolver.getLong(arguments, "heartbeatTimeout", EnvironmentKey.MCP_HEARTBEAT_TIMEOUT);
        long heartbeatInterval = ConfigResolver.getLong(arguments, "heartbeatInterval", EnvironmentKey.MCP_HEARTBEAT_INTERVAL);
        long connectionTimeout = ConfigResolver.getLong(arguments, "connectionTimeout", EnvironmentKey.MCP_CONNECTION_TIMEOUT);
        // The argument key "reconnectInterval" becomes ConnectionConfig's
        // backgroundReconnectInterval.
        long reconnectInterval = ConfigResolver.getLong(arguments, "reconnectInterval", EnvironmentKey.MCP_RECONNECT_INTERVAL);
        long operationTimeout = ConfigResolver.getLong(arguments, "operationTimeout", EnvironmentKey.MCP_OPERATION_TIMEOUT);
        // The five long values are passed to the constructor by position. Swapping two of them
        // still compiles, so their order must match the constructor's parameter order.
        String validationQuery = ConfigResolver.getString(arguments, "validationQuery", EnvironmentKey.MCP_VALIDATION_QUERY);

        // Create and return the connection config
        return new ConnectionConfig(
            host, port, username, password,
            sslEnabled, truststorePath, truststorePassword, keystorePath, keystorePassword,
            heartbeatTimeout, heartbeatInterval, connectionTimeout, reconnectInterval, operationTimeout, validationQuery
        );
    }
    
}
