package org.renvano.internal.mcp.ratelimit;

/**
 * Token Bucket algorithm for rate limiting.
 * 
 * <p>The bucket has a capacity of tokens and refills at a fixed rate.
 * Each request consumes one token. When the bucket is empty, requests are denied until tokens refill.
 * 
 * <p>Tokens are refilled lazily based on the time elapsed since the last refill.
 * 
 * <p>Thread-safe through synchronized methods.
 */
public class TokenBucket {
    /** Maximum number of tokens in the bucket */
    private final long capacity;

    /** Tokens added per millisecond (calculated from capacity and period) */
    private final double refillRate;

    /** Current number of tokens available */
    private double tokens;

    /** Timestamp of last refill (milliseconds) */
    private long lastRefillTimestamp;

    /**
     * Creates a new TokenBucket.
     * 
     * @param capacity maximum number of tokens
     * @param refillPeriodMs milliseconds to refill the bucket completely
     */
    public TokenBucket(long capacity, long refillPeriodMs) {
        this.capacity = capacity;
        // Tokens per millisecond. For example, a capacity of 100 over 60000 ms gives about
        // 0.00167, which is one token every 600 ms.
        this.refillRate = (double) capacity / refillPeriodMs;
        this.tokens = capacity;  // Start with a full bucket
        this.lastRefillTimestamp = System.currentTimeMillis();
    }

    /**
     * Tries to consume one token.
     *
     * @return true if token was consumed, false if the bucket is empty
     */
    public synchronized boolean tryConsume() {
        refill();

        // A fractional balance below one token denies the request.
        if (tokens >= 1.0) {
            tokens -= 1.0;
            return true;
        }

        return false;
    }
    
    /**
     * Refills the bucket based on elapsed time since last refill.
     */
    private void refill() {
        long now = System.currentTimeMillis();
        long timePassed = now - lastRefillTimestamp;

        // If the wall clock goes backwards, no tokens are added and the old timestamp is kept
        // until time passes it again.
        if (timePassed > 0) {
            double tokensToAdd = timePassed * refillRate;
            // The cap means idle time never stores more than a full bucket. Fractional tokens are
            // kept between calls.
            tokens = Math.min(capacity, tokens + tokensToAdd);

            lastRefillTimestamp = now;
        }
    }
    
    /**
     * Gets the current number of available tokens.
     * Automatically refills the bucket based on elapsed time.
     * 
     * @return available tokens (rounded down to integer)
     */
    public synchronized int getAvailableTokens() {
        refill();
        // Truncates the balance. For example, 0.9 tokens reports 0.
        return (int) tokens;
    }

    /**
     * Calculates the time until the next token will be available.
     *
     * @return time in milliseconds until next token, or 0 if tokens are available
     */
    public synchronized long getTimeUntilNextToken() {
        refill();

        if (tokens >= 1.0) {
            return 0;
        }

        // Time needed to accumulate 1 token
        double tokensNeeded = 1.0 - tokens;
        // Rounds up so that a retry is not too early. For example, with 0.4 tokens and one token
        // per 600 ms, the result is 0.6 × 600 = 360 ms.
        return (long) Math.ceil(tokensNeeded / refillRate);
    }
    
    /**
     * Gets the capacity of this bucket.
     * 
     * @return maximum tokens
     */
    public long getCapacity() {
        return capacity;
    }
}
