package org.renvano.internal.mcp.config;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import reactor.core.publisher.Mono;

/**
 * Registry for MCP resources that expose SQL dialect reference documentation and other static content.
 * 
 * <p>This registry loads and manages the fixed, immutable resources that provide
 * helpful reference information and guidance to LLMs, such as SQL dialect documentation
 * and the query optimization and EXPLAIN guide. Unlike MCP prompts which
 * support arguments, resources are static content read directly from files.
 * 
 * <p>Supported resources:
 * <ul>
 *   <li>renvano://sql-dialect - Complete SQL dialect reference for RenvaNo 9</li>
 *   <li>renvano://query-optimization-guide - Complete guide to query execution plans and optimizations</li>
 * </ul>
 */
public class ResourceRegistry {
    
    /**
     * URIs of the RenvaNo resources.
     */
    private static final String SQL_DIALECT_URI = "renvano://sql-dialect";
    /**
     * The URI is used in the resource metadata and in the returned contents, so a change applies
     * to both.
     */
    private static final String QUERY_OPTIMIZATION_GUIDE_URI = "renvano://query-optimization-guide";

    /**
     * MIME type for markdown resources.
     */
    private static final String SQL_DIALECT_MIME_TYPE = "text/markdown";
    private static final String QUERY_OPTIMIZATION_GUIDE_MIME_TYPE = "text/markdown";

    /**
     * Resource contents loaded from the classpath at class loading time.
     */
    private static final String sqlDialectContent;
    private static final String optimizationContent;

    /**
     * Load SqlDialect.md and 'RenvaNo 9 Query Optimization & EXPLAIN Guide.md' from classpath at class loading time.
     */
    static {
        // Both streams are opened in one try-with-resources, so each is closed even when a later
        // null check or read throws. getResourceAsStream reports a missing file by returning null,
        // not by throwing.
        try (
                InputStream dialectResourceAsStream = ResourceRegistry.class.getResourceAsStream("/SqlDialect.md");
                InputStream guideResourceAsStream = ResourceRegistry.class.getResourceAsStream("/RenvaNo 9 Query Optimization & EXPLAIN Guide.md")
        ) {
            // An exception thrown here fails class initialization, so the first use of
            // ResourceRegistry fails and the class stays unusable for the rest of the process.
            if (dialectResourceAsStream == null) {
                throw new IllegalStateException("SqlDialect.md not found in classpath");
            }

            if (guideResourceAsStream == null) {
                throw new IllegalStateException("RenvaNo 9 Query Optimization & EXPLAIN Guide.md not found in classpath");
            }

            // Each file is read once and kept in memory, and every read request returns the same
            // string. Decoding as UTF-8 keeps the text independent of the platform default
            // charset.
            sqlDialectContent = new String(dialectResourceAsStream.readAllBytes(), StandardCharsets.UTF_8);
            optimizationContent = new String(guideResourceAsStream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load SqlDialect.md or RenvaNo 9 Query Optimization & EXPLAIN Guide.md", e);
        }
    }
    
    /**
     * Gets the SQL dialect resource specification for MCP.
     * 
     * <p>This resource provides a complete reference of RenvaNo 9's SQL dialect including
     * supported syntax, data types, functions, keywords, and limitations.
     * 
     * @return the resource specification with handler
     */
    public static McpServerFeatures.AsyncResourceSpecification getSqlDialectResource() {
        return new McpServerFeatures.AsyncResourceSpecification(
            // Resource metadata
            new McpSchema.Resource(
                SQL_DIALECT_URI,
                "sql_dialect",
                "RenvaNo 9 SQL dialect reference: supported syntax, data types, functions, " +
                    "keywords, and limitations for query generation",
                SQL_DIALECT_MIME_TYPE,
                null  // annotations
            ),
            // Resource handler
            (exchange, request) -> {
               // The handler ignores the exchange and the request, so every read returns the same
               // single text entry.
               return Mono.just(new McpSchema.ReadResourceResult(
                        List.of(new McpSchema.TextResourceContents(
                                SQL_DIALECT_URI,
                                SQL_DIALECT_MIME_TYPE,
                                sqlDialectContent
                        ))
                ));
            }
        );
    }

    /**
     * Gets the query optimization guide resource specification for MCP.
     *
     * <p>This resource provides a complete guide to understanding and optimizing
     * RenvaNo 9 query execution plans, including interpreting EXPLAIN output,
     * identifying bottlenecks, and applying optimization techniques.
     *
     * @return the resource specification with handler
     */
    public static McpServerFeatures.AsyncResourceSpecification getSqlOptimizationResource() {
        return new McpServerFeatures.AsyncResourceSpecification(
                // Resource metadata
                new McpSchema.Resource(
                        QUERY_OPTIMIZATION_GUIDE_URI,
                        "optimization_guide",
                        "RenvaNo 9 SQL Query Optimization Plan",
                        QUERY_OPTIMIZATION_GUIDE_MIME_TYPE,
                        null  // annotations
                ),
                // Resource handler
                (exchange, request) -> {
                    // Like the dialect handler, this ignores the request and returns the preloaded
                    // guide text unchanged.
                    return Mono.just(new McpSchema.ReadResourceResult(
                        List.of(new McpSchema.TextResourceContents(
                            QUERY_OPTIMIZATION_GUIDE_URI,
                            QUERY_OPTIMIZATION_GUIDE_MIME_TYPE,
                            optimizationContent
                        ))
                    ));
                }
        );
    }
}
