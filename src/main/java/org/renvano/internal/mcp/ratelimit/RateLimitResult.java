package org.renvano.internal.mcp.ratelimit;

/**
 * Result of a rate limit check.
 * Contains information about whether the request is allowed and when to retry if blocked.
 * 
 * This class is immutable and thread-safe.
 */
public class RateLimitResult {
    private final boolean allowed;
    private final int limitPerMinute;
    private final int remaining;
    private final long retryAfterMs;
    
    /**
     * The values are not validated. When the limiter is disabled, limitPerMinute is 0 and
     * remaining is Integer.MAX_VALUE.
     */
    public RateLimitResult(boolean allowed, int limitPerMinute, int remaining, long retryAfterMs) {
        this.allowed = allowed;
        this.limitPerMinute = limitPerMinute;
        this.remaining = remaining;
        this.retryAfterMs = retryAfterMs;
    }
    
    /**
     * Whether the request is allowed to proceed.
     * 
     * @return true if allowed, false if rate limit exceeded
     */
    public boolean isAllowed() {
        return allowed;
    }
    
    /**
     * Gets the configured rate limit (requests per minute).
     * 
     * @return rate limit per minute
     */
    public int getLimitPerMinute() {
        return limitPerMinute;
    }
    
    /**
     * Gets the number of requests remaining in the current window.
     * 
     * @return remaining requests (0 if rate limited)
     */
    public int getRemaining() {
        return remaining;
    }
    
    /**
     * Gets the time to wait before retrying (in milliseconds).
     * Only applicable when allowed=false, 0 otherwise.
     * 
     * @return retry delay in milliseconds
     */
    public long getRetryAfterMs() {
        return retryAfterMs;
    }
    
    /**
     * Gets the time to wait before retrying (in seconds).
     * Rounded up to the nearest second.
     * 
     * @return retry delay in seconds
     */
    public long getRetryAfterSeconds() {
        // Ceiling division. For example, 1 ms gives 1 s, 1000 ms gives 1 s, 1001 ms gives 2 s and
        // 0 ms gives 0 s.
        return (retryAfterMs + 999) / 1000; // Round up to nearest second
    }
    
    /**
     * Checks if the remaining count is below 20% of the limit.
     * Used to warn users before they hit the rate limit.
     * 
     * @return true if remaining/limit < 0.2
     */
    public boolean shouldWarn() {
        // Uses double division, so a limit of 0 does not throw. A positive remaining gives
        // Infinity and 0/0 gives NaN, and both compare as false. For example, with a limit of 100,
        // remaining 19 warns and remaining 20 does not.
        return ((double) remaining / limitPerMinute) < 0.2;
    }
    
    @Override
    public String toString() {
        return String.format("RateLimitResult{allowed=%s, limit=%d/min, remaining=%d, retryAfter=%dms}",
            allowed, limitPerMinute, remaining, retryAfterMs);
    }
}
