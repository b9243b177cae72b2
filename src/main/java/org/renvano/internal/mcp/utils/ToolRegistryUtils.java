package org.renvano.internal.mcp.utils;

import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.renvano.internal.mcp.audit.AuditInterceptor;
import org.renvano.internal.mcp.ratelimit.RateLimitResult;
import org.renvano.internal.mcp.ratelimit.RateLimited;
import org.renvano.internal.mcp.ratelimit.RateLimiter;

import reactor.core.publisher.Mono;

/**
 * Utility class for tool registry operations.
 *
 * <p>Provides helper methods for tool registration.
 */
public class ToolRegistryUtils {

    private static final IgniteLogger LOG = Loggers.forClass(ToolRegistryUtils.class);

    /**
     * Read when each handler is built, not per call. Handlers built before setAuditInterceptor
     * stay without audit logging.
     */
    private static AuditInterceptor auditInterceptor;

    /**
     * Sets the audit interceptor for wrapping tool handlers.
     * Must be called before handlers are created to enable audit logging for them.
     *
     * @param interceptor The audit interceptor
     */
    public static void setAuditInterceptor(AuditInterceptor interceptor) {
        // Affects only handlers built after this call.
        ToolRegistryUtils.auditInterceptor = interceptor;
        LOG.info("Audit interceptor configured for tool handlers");
    }

    /**
     * Builds the handler registered for one tool. The layers are the reflective call, then rate
     * limiting around it, then audit outermost. Throws NoSuchMethodException unless handlerClass
     * has a public method with this name taking (McpAsyncServerExchange, Map).
     */
    public static BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>>
    getMcpAsyncServerExchangeMapMonoBiFunction(
        String toolName,
        String methodName,
        Class<?> handlerClass
    ) throws NoSuchMethodException {
        // Find the handler method using reflection
        Method method = handlerClass.getMethod(
            methodName,
            McpAsyncServerExchange.class,
            Map.class
        );

        // Create the handler as a BiFunction
        BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>> handler =
            (exchange, args) -> {
                // invoke with a null target needs the method to be static. For an instance method
                // it throws NullPointerException, which is caught below.
                try {
                    // noinspection unchecked
                    return (Mono<McpSchema.CallToolResult>) method.invoke(null, exchange, args);
                } catch (Exception e) {
                    LOG.error(
                        "Error invoking method {} on class {}",
                        methodName, handlerClass.getName(),
                        e
                    );
                    // Only failures of the call itself are converted here. Errors signalled later
                    // through the returned Mono pass through unchanged.
                    return Mono.just(McpResponseConverter.createErrorResult(
                        "Internal error: " + e.getMessage()
                    ));
                }
            };

        // Wrap with rate limiting if annotated (must be before audit to intercept rate limited calls)
        handler = wrapWithRateLimit(toolName, method, handler);

        // Wrap with audit logging if configured (outermost layer to log all calls including rate limited)
        handler = wrapWithAudit(toolName, handler);

        return handler;
    }

    /**
     * Wraps handler with rate limiting if @RateLimited annotation is present.
     *
     * @param toolName Tool name for rate limit tracking
     * @param method Handler method with annotations
     * @param handler Original handler
     * @return Wrapped handler if rate limited, otherwise original handler
     */
    private static BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>>
    wrapWithRateLimit(
            String toolName,
            Method method,
            BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>> handler) {

        RateLimited annotation = method.getAnnotation(RateLimited.class);

        if (annotation == null) {
            LOG.debug("Tool '{}' is not rate limited", toolName);
            return handler;
        }

        // Zero or less is logged as "default" but passed to checkLimit unchanged, and checkLimit
        // decides what it means.
        final int perMinute = annotation.perMinute();
        LOG.info("Tool '{}' is rate limited: {} queries/minute",
            toolName, perMinute > 0 ? perMinute : "default");

        // Return wrapped handler
        return (exchange, arguments) -> {
            // Looked up on every call rather than once when wrapping.
            RateLimiter rateLimiter = RateLimiter.getInstance();

            // Check rate limit
            RateLimitResult limitResult = rateLimiter.checkLimit(toolName, perMinute);

            // If rate limit exceeded, return error immediately
            if (!limitResult.isAllowed()) {
                // Rejected calls never reach the handler. The audit wrapper built around this one
                // still sees them.
                return Mono.just(McpResponseConverter.createRateLimitErrorResult(limitResult));
            }

            // Execute handler and add warning if needed
            return handler.apply(exchange, arguments)
                .map(result -> {
                    // The warning is added only to successful results. Error results pass through
                    // as they are.
                    if (!result.isError() && limitResult.shouldWarn()) {
                        return McpResponseConverter.addRateLimitWarning(result, limitResult);
                    }
                    return result;
                });
        };
    }

    /**
     * Wraps handler with audit logging if configured.
     *
     * @param toolName Tool name for audit logging
     * @param handler Original handler
     * @return Wrapped handler if audit is configured, otherwise original handler
     */
    private static BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>>
    wrapWithAudit(
            String toolName,
            BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>> handler) {

        // The interceptor is sampled here, at build time. If it is null, the handler is returned
        // unwrapped for good.
        if (auditInterceptor == null) {
            LOG.debug("Tool '{}' - audit logging not configured", toolName);
            return handler;
        }

        LOG.debug("Tool '{}' wrapped with audit logging", toolName);
        return auditInterceptor.wrap(toolName, handler);
    }
}
