package org.renvano.internal.mcp.ratelimit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to apply rate limiting to MCP tool methods.
 * Specifies the maximum number of calls allowed per minute for the annotated tool.
 * 
 * Example:
 * <pre>
 * {@literal @}RateLimited(perMinute = 100)  // Balanced settings
 * public McpResponse handleQuery(Map<String, Object> args) {
 *     // implementation
 * }
 * 
 * {@literal @}RateLimited(perMinute = 20)  // Conservative settings
 * public McpResponse handleDestructiveOperation(Map<String, Object> args) {
 *     // implementation
 * }
 * 
 * {@literal @}RateLimited(perMinute = 500)  // Liberal settings
 * public McpResponse handleLightweightQuery(Map<String, Object> args) {
 *     // implementation
 * }
 * 
 * {@literal @}RateLimited(perMinute = -1)  // Use default from MCP_RATE_LIMIT_DEFAULT_PER_MINUTE
 * public McpResponse handleBasicQuery(Map<String, Object> args) {
 *     // implementation
 * }
 * </pre>
 * 
 * @see RateLimiter
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RateLimited {
    /**
     * Maximum number of calls allowed per minute for this tool.
     * 
     * If set to -1 (default), the system-wide default from MCP_RATE_LIMIT_DEFAULT_PER_MINUTE
     * environment variable will be used.
     * 
     * @return calls per minute limit, or -1 to use default
     */
    int perMinute() default -1;
}
