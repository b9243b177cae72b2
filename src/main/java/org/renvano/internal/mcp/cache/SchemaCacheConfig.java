/*
 * Holds the entry limit and expiry minutes for the schema cache, either read from the environment
 * or given explicitly.
 */
package org.renvano.internal.mcp.cache;

import org.renvano.internal.mcp.config.ConfigResolver;
import org.renvano.internal.mcp.config.EnvironmentKey;

/**
 * Configuration for schema cache settings.
 */
public class SchemaCacheConfig {
    private final int maxCacheSize;
    private final int ttlMinutes;

    /**
     * Constructor that reads configuration from environment variables using ConfigResolver.
     */
    public SchemaCacheConfig() {
        // This path does no positivity check, unlike the explicit constructor.
        this.maxCacheSize = ConfigResolver.getIntFromEnv(EnvironmentKey.MAX_CACHE_SIZE);
        this.ttlMinutes = ConfigResolver.getIntFromEnv(EnvironmentKey.CACHE_TTL);
    }
    /**
     * Constructor with explicit values.
     */
    public SchemaCacheConfig(int maxCacheSize, int ttlMinutes) {
        // Both values must be at least 1. Zero or a negative value throws before any field is set.
        if (maxCacheSize <= 0) throw new IllegalArgumentException("maxCacheSize must be positive");
        if (ttlMinutes <= 0) throw new IllegalArgumentException("ttlMinutes must be positive");
        this.maxCacheSize = maxCacheSize;
        this.ttlMinutes = ttlMinutes;
    }
    public int getMaxCacheSize() { return maxCacheSize; }
    public int getTtlMinutes() { return ttlMinutes; }
}
