package org.renvano.internal.mcp.ratelimit;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.renvano.internal.mcp.config.ConfigResolver;
import org.renvano.internal.mcp.config.EnvironmentKey;

/**
 * Rate limiter for MCP tool calls.
 * Limits the number of requests per minute for each tool.
 * Uses the token bucket algorithm for fair, bursty-traffic-friendly rate limiting.
 * Thread-safe for concurrent tool calls.
 * 
 * Can be enabled/disabled via MCP_RATE_LIMIT_ENABLED environment variable.
 * <ul>
 * <li>Default limit: Configurable via MCP_RATE_LIMIT_DEFAULT_PER_MINUTE</li>
 * <li>Uses 1-minute refill period with token refill</li>
 * <li>Per-tool customizable limits</li>
 * <li>Returns retry-after time when rate limited</li>
 * </ul>
 */
public class RateLimiter {
    private static final IgniteLogger LOG = Loggers.forClass(RateLimiter.class);

    /**
     * LOG must stay declared above INSTANCE. The constructor logs during static initialization and
     * would otherwise see a null logger. Environment settings are read only once, when the class
     * loads.
     */
    private static final RateLimiter INSTANCE = new RateLimiter();

    private static final long REFILL_PERIOD_MS = 60_000L;

    private final boolean enabled;
    private final int defaultLimitPerMinute;
    private final ConcurrentMap<String, TokenBucket> buckets;
    
    /**
     * Gets the singleton RateLimiter instance.
     * 
     * @return the RateLimiter instance
     */
    public static RateLimiter getInstance() {
        return INSTANCE;
    }
    
    private RateLimiter() {
        this.enabled = ConfigResolver.getBooleanFromEnv(EnvironmentKey.MCP_RATE_LIMIT_ENABLED);
        this.defaultLimitPerMinute = ConfigResolver.getIntFromEnv(EnvironmentKey.MCP_RATE_LIMIT_DEFAULT_PER_MINUTE);
        this.buckets = new ConcurrentHashMap<>();

        LOG.info("Rate limiter initialized: enabled={}, defaultLimit={}/minute", enabled, defaultLimitPerMinute);
    }
    
    /**
     * Checks if a tool call is allowed under the current rate limit.
     * Automatically consumes a token if the call is allowed.
     * 
     * @param toolName the name of the tool being called
     * @param perMinute maximum calls allowed per minute (use -1 for default)
     * @return RateLimitResult with allowed status and retry-after time
     */
    public RateLimitResult checkLimit(String toolName, int perMinute) {
        if (!enabled) {
            // When disabled, no bucket is created or consumed.
            return new RateLimitResult(true, 0, Integer.MAX_VALUE, 0);
        }

        // Any non-positive perMinute, not only -1, falls back to the default.
        int limit = perMinute > 0 ? perMinute : defaultLimitPerMinute;

        // Get or create bucket for this tool
        TokenBucket bucket = buckets.computeIfAbsent(toolName, key ->
            new TokenBucket(limit, REFILL_PERIOD_MS)
        );

        // These three bucket calls lock separately, not as one step. Other threads may consume
        // tokens between them, so remaining and retryAfter can reflect their calls as well.
        boolean allowed = bucket.tryConsume();
        int remaining = bucket.getAvailableTokens();
        long retryAfter = allowed ? 0 : bucket.getTimeUntilNextToken();

        if (!allowed) {
            LOG.warn("Rate limit exceeded for tool '{}': limit={}/min, retryAfter={}ms",
                toolName, limit, retryAfter);
        }

        return new RateLimitResult(allowed, limit, remaining, retryAfter);
    }

    /**
     * Checks if rate limiting is enabled.
     * 
     * @return true if rate limiting is enabled, false otherwise
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets the default rate limit per minute.
     * 
     * @return default calls per minute
     */
    public int getDefaultLimitPerMinute() {
        return defaultLimitPerMinute;
    }
    
    /**
     * Resets all rate limit buckets.
     */
    public void reset() {
        // After this, the next call for each tool creates a full bucket with the limit passed at
        // that point.
        this.buckets.clear();
        LOG.info("All rate limit buckets cleared");
    }
}
