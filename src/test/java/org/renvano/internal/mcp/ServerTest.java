/*
 * Runs the server's main class as a child JVM on the test classpath and talks to it over stdio
 * through the MCP sync client. The local node starts first, in this JVM, so the child has a node
 * to reach on the client port. Each test checks the tool list, resources and tool results, then,
 * with the client closed, the audit file it asked for. The audit switch and log path reach the
 * child only through environment variables, so each test gets its own file under
 * target/audit-test.
 */
package org.renvano.internal.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.ServerParameters;
import io.modelcontextprotocol.client.transport.StdioClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts the server's main class as an MCP client does, over stdio, against the local node.
 */
class ServerTest {
    private static final Path AUDIT_DIR = Path.of("target", "audit-test");

    @BeforeAll
    static void startCluster() throws Exception {
        LocalCluster.start();
    }

    /**
     * Uses the java executable and classpath of the test JVM, and passes AUDIT_ENABLED and
     * AUDIT_LOG_PATH in the child's environment.
     */
    private static McpSyncClient connect(boolean audit, Path auditLog) {
        ServerParameters server = ServerParameters.builder(Path.of(System.getProperty("java.home"), "bin", "java").toString())
                .args("-cp", System.getProperty("java.class.path"), RenvaNoMcpServer.class.getName())
                .env(Map.of("AUDIT_ENABLED", String.valueOf(audit), "AUDIT_LOG_PATH", auditLog.toString()))
                .build();
        McpSyncClient client = McpClient.sync(new StdioClientTransport(server)).requestTimeout(Duration.ofSeconds(60)).build();
        // The MCP handshake must finish before any listing or call.
        client.initialize();
        return client;
    }

    private static String text(McpSchema.CallToolResult result) {
        // Reads only the first content block and expects it to be text.
        return ((McpSchema.TextContent) result.content().get(0)).text();
    }

    @Test
    void servesToolsAndResourcesAndAuditsEachToolCall() throws Exception {
        Path auditLog = AUDIT_DIR.resolve("on.log");
        // A log from an earlier run is deleted so the line count covers only this run.
        Files.deleteIfExists(auditLog);

        try (McpSyncClient client = connect(true, auditLog)) {
            // Compares a list, so the order in which tools are registered is checked as well as
            // the names.
            assertEquals(List.of("list_all_database_tables", "get_table_schema", "list_all_system_views",
                            "get_system_view_schema", "execute_sql_query", "get_query_execution_plan",
                            "invalidate_schema_cache", "check_connection"),
                    client.listTools().tools().stream().map(McpSchema.Tool::name).toList());

            // Each resource URI maps to a classpath file whose UTF-8 text must match what the
            // server returns exactly.
            Map<String, String> documents = Map.of("renvano://sql-dialect", "/SqlDialect.md",
                    "renvano://query-optimization-guide", "/RenvaNo 9 Query Optimization & EXPLAIN Guide.md");
            assertEquals(documents.keySet(),
                    client.listResources().resources().stream().map(McpSchema.Resource::uri).collect(Collectors.toSet()));
            for (Map.Entry<String, String> document : documents.entrySet()) {
                try (InputStream expected = getClass().getResourceAsStream(document.getValue())) {
                    McpSchema.ReadResourceResult read = client.readResource(new McpSchema.ReadResourceRequest(document.getKey()));
                    assertEquals(new String(expected.readAllBytes(), StandardCharsets.UTF_8),
                            ((McpSchema.TextResourceContents) read.contents().get(0)).text());
                }
            }

            // These two tool calls are the only calls expected in the audit log; the listings and
            // resource reads add no lines.
            String tables = text(client.callTool(new McpSchema.CallToolRequest("list_all_database_tables", Map.of())));
            assertTrue(tables.contains("PUBLIC | PERSON"), tables);
            assertTrue(text(client.callTool(new McpSchema.CallToolRequest("execute_sql_query",
                    Map.of("query", "SELECT * FROM PERSON")))).contains("\"rowCount\" : 3"));
        }

        // Read after the try block has closed the client.
        List<String> lines = Files.readAllLines(auditLog);
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("toolCalled=list_all_database_tables"), lines.get(0));
        // The query is logged as the client sent it, followed by the row count and the time taken
        // in milliseconds.
        assertTrue(lines.get(1).matches(".*ggUserID=anonymous .*sourceIP=localhost toolCalled=execute_sql_query "
                + "query=SELECT \\* FROM PERSON rowCount=3 timeTaken=\\d+ms"), lines.get(1));
    }

    @Test
    void writesNoAuditFileWhenAuditIsOffAndTakesACallWithoutArguments() {
        Path auditLog = AUDIT_DIR.resolve("off.log");

        try (McpSyncClient client = connect(false, auditLog)) {
            // Null arguments, the case ConfigResolver treats as no arguments, so every setting
            // falls back to the environment or its default.
            McpSchema.CallToolResult result = client.callTool(new McpSchema.CallToolRequest("check_connection", (Map<String, Object>) null));
            assertFalse(result.isError(), text(result));
            assertTrue(text(result).contains("Database connection successful"));
        }

        // With audit off, no file is created at the given path.
        assertFalse(Files.exists(auditLog));
    }
}
