package org.renvano.internal.mcp.cache;

/**
 * Singleton holder for SchemaCache instance.
 * Ensures only one cache instance is used across the entire application.
 */
public class SchemaCacheHolder {
    /**
     * Built on first use of this class, which reads the environment at that moment. A failure here
     * surfaces as ExceptionInInitializerError.
     */
    private static final SchemaCache INSTANCE = new SchemaCache(new SchemaCacheConfig());

    private SchemaCacheHolder() {
        // Utility class - prevent instantiation
    }

    /**
     * Gets the singleton SchemaCache instance.
     */
    public static SchemaCache getInstance() {
        return INSTANCE;
    }
}
