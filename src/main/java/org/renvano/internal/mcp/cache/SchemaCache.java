package org.renvano.internal.mcp.cache;

import com.github.benmanes.caffeine.cache.AsyncLoadingCache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.stats.CacheStats;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.renvano.internal.mcp.McpResponse;
import org.renvano.internal.mcp.exception.SchemaLoadException;
import org.renvano.internal.mcp.tools.SchemaDiscovery;

/**
 * Cache for table schema definitions using Caffeine cache with advanced features.
 */
public class SchemaCache {
    /** Cache of table schemas with size-bounded eviction and TTL. */
    private final AsyncLoadingCache<String, McpResponse> cache;

    /**
     * Creates the cache from the given configuration.
     */
    public SchemaCache(SchemaCacheConfig config) {
        // A negative size or TTL makes Caffeine throw here. A size of zero evicts entries right
        // after loading. Expiry counts from when a value was loaded, not from its last read.
        this.cache = Caffeine.newBuilder()
            // Maximum number of entries in cache
            .maximumSize(config.getMaxCacheSize())
            // Record statistics for monitoring
            .recordStats()
            // Expire entries after configured minutes
            .expireAfterWrite(config.getTtlMinutes(), TimeUnit.MINUTES)
            // Build with loader function
            .buildAsync(this::loadSchema);
    }

    /**
     * Gets schema for a specific table, loading from metadata if not cached.
     *
     * @param tableName The name of the table to get schema for
     * @return Future containing the table schema, or exceptionally if error
     */
    public CompletableFuture<McpResponse> getSchema(String tableName) {
        // Concurrent callers for the same table share one in-flight load.
        CompletableFuture<McpResponse> future = cache.get(tableName);
        // A failed load is removed so the next call retries instead of getting the cached failure.
        // The caller still receives the exceptional future.
        future.whenComplete((result, throwable) -> {
            if (throwable != null) {
                cache.synchronous().invalidate(tableName);
            }
        });
        return future;
    }

    /**
     * Invalidates a specific table schema from the cache.
     */
    public void invalidate(String tableName) {
        cache.synchronous().invalidate(tableName);
    }

    /**
     * Invalidates all entries in the cache.
     */
    public void invalidateAll() {
        cache.synchronous().invalidateAll();
    }

    /**
     * Gets cache statistics for monitoring.
     */
    public String getCacheStats() {
        // Counts cover the whole life of this instance. For example, 3 hits and 1 miss give "Hit
        // Rate: 75.00%".
        CacheStats stats = cache.synchronous().stats();
        return String.format(
                "Cache Stats - Size: %d, Hits: %d, Misses: %d, Hit Rate: %.2f%%",
                cache.synchronous().estimatedSize(),
                stats.hitCount(),
                stats.missCount(),
                stats.hitRate() * 100
        );
    }

    /**
     * Loads schema for a specific table using common metadata method.
     */
    private CompletableFuture<McpResponse> loadSchema(String tableName, Executor executor) {
        // Caffeine's executor is not used; loading runs wherever loadSchemaInternal schedules it.
        return loadSchemaInternal(tableName);
    }

    /**
     * Internal method to load schema asynchronously; may be overridden.
     */
    protected CompletableFuture<McpResponse> loadSchemaInternal(String tableName) {
        System.err.println("Cache miss happened. Loading from table.");
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            try {
                McpResponse response = SchemaDiscovery.getTableSchemaDefinition(tableName);
                // An error response is turned into an exception so it is never stored as a valid
                // entry.
                if (response.isError()) {
                    throw new SchemaLoadException(response);
                }
                return response;
            } catch (SchemaLoadException e) {
                // Rethrown as is, so the response built above is not wrapped again by the generic
                // handler below.
                throw e;
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - startTime;
                // Example text: "Error getting table schema for 'T'", then the message, then
                // "Duration: 12ms" on separate lines.
                String errorText = String.format("Error getting table schema for '%s'%nError: %s%nDuration: %dms",
                        tableName, e.getMessage(), duration);
                throw new SchemaLoadException(McpResponse.error(errorText));
            }
        });
    }

    /**
     * Gets the underlying cache for advanced operations if needed.
     */
    public AsyncLoadingCache<String, McpResponse> getInternalCache() {
        // Changes made through this reference bypass the failure eviction in getSchema.
        return cache;
    }

    /**
     * Gets the current cache size.
     */
    public long estimatedSize() {
        return cache.synchronous().estimatedSize();
    }
}
