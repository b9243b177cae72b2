/*
 * Starts the MCP server in a fixed order: it sets the audit file system properties before Log4j2
 * configures, initializes the cluster connection from environment settings, and installs the audit
 * interceptor. It then builds the tool specifications and serves MCP over stdio until standard
 * input reaches end of stream. A CountDownLatch links the stdin wrapper to the main thread, which
 * then calls System.exit. The shutdown hook closes the server, the connections and the audit
 * logger.
 */
package org.renvano.internal.mcp;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.server.McpAsyncServer;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.renvano.internal.mcp.audit.AuditConfiguration;
import org.renvano.internal.mcp.audit.AuditInterceptor;
import org.renvano.internal.mcp.audit.AuditLogger;
import org.renvano.internal.mcp.audit.Log4j2AuditLogger;
import org.renvano.internal.mcp.audit.NoOpAuditLogger;
import org.renvano.internal.mcp.config.ResourceRegistry;
import org.renvano.internal.mcp.connection.ConnectionConfig;
import org.renvano.internal.mcp.tools.CheckConnectionTool;
import org.renvano.internal.mcp.tools.QueryAnalysisTool;
import org.renvano.internal.mcp.tools.SchemaCacheTool;
import org.renvano.internal.mcp.tools.SchemaDiscovery;
import org.renvano.internal.mcp.tools.SqlQueryExecutor;
import org.renvano.internal.mcp.utils.ConnectionUtils;
import org.renvano.internal.mcp.utils.ToolRegistryUtils;

/**
 * Entry point of the RenvaNo MCP server: connects to the cluster, sets up audit logging,
 * registers the tools and resources and serves MCP over stdio.
 */
public class RenvaNoMcpServer {

    /**
     * JSON Schema for tools that take no arguments.
     */
    private static final String NO_ARGUMENTS = "{\"type\": \"object\", \"properties\": {}}";

    /**
     * The %s placeholder adds more properties after "query": formatted("") leaves only query, and
     * the execution plan tool inserts an explainType property that starts with its own comma.
     */
    private static final String QUERY_ARGUMENT = """
            {"type": "object", "properties": {
              "query": {"type": "string", "description": "Read-only SQL query starting with SELECT or WITH"}%s
            }, "required": ["query"]}""";

    public static void main(String[] args) throws NoSuchMethodException, InterruptedException {
        // The audit file's folder and name for log4j2.xml, set before anything configures Log4j2
        AuditConfiguration auditConfig = new AuditConfiguration();
        // toAbsolutePath makes sure getParent is not null; for example, "logs/mcp-audit.log" gives
        // audit.dir as the working directory plus "/logs" and audit.file as "mcp-audit.log".
        Path auditPath = Path.of(auditConfig.getLogPath()).toAbsolutePath();
        System.setProperty("audit.dir", auditPath.getParent().toString());
        System.setProperty("audit.file", auditPath.getFileName().toString());

        // Runs before the tools are built and the server starts, so handlers have a connection set
        // up once requests arrive.
        ConnectionUtils.initialize(new ConnectionConfig(new McpServerConfiguration()));

        // When auditing is off, a no-op logger stands in, so the interceptor is always installed
        // and the shutdown hook always has a logger to close.
        AuditLogger auditLogger = auditConfig.isEnabled() ? new Log4j2AuditLogger(auditConfig) : new NoOpAuditLogger();
        ToolRegistryUtils.setAuditInterceptor(new AuditInterceptor(auditLogger));

        // The server runs until the client closes stdin
        CountDownLatch stdinClosed = new CountDownLatch(1);
        // A read that returns -1 signals end of stream and releases the latch; extra countDown
        // calls do nothing once it is zero. FilterInputStream's read(byte[]) delegates to this
        // method, so it is covered too.
        InputStream stdin = new FilterInputStream(System.in) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int count = super.read(buffer, offset, length);
                if (count < 0) {
                    stdinClosed.countDown();
                }
                return count;
            }
        };

        // The transport reads the wrapped stdin so that end of stream is seen. tools(false) and
        // resources(false, false) declare the features without list-changed or subscribe support.
        McpAsyncServer server = McpServer.async(new StdioServerTransportProvider(new ObjectMapper(), stdin, System.out))
                .serverInfo("renvano-mcp-server", "1.0.0")
                .capabilities(McpSchema.ServerCapabilities.builder().tools(false).resources(false, false).build())
                .tools(toolSpecifications())
                .resources(ResourceRegistry.getSqlDialectResource(), ResourceRegistry.getSqlOptimizationResource())
                .build();

        // Runs on the System.exit below and on JVM termination signals. It closes the server
        // first, then the connections, then the audit logger.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.close();
            ConnectionUtils.shutdown();
            auditLogger.close();
        }));

        // Blocks the main thread until the client closes stdin; the exit then starts the shutdown
        // hook.
        stdinClosed.await();
        System.exit(0);
    }

    /**
     * Creates the tool specifications, each handler wrapped with rate limiting and audit logging.
     */
    static List<McpServerFeatures.AsyncToolSpecification> toolSpecifications() throws NoSuchMethodException {
        // Each entry pairs an MCP tool name with a handler method named by string on its class.
        // This is called inside the builder chain, so a NoSuchMethodException from any entry
        // leaves main before build().
        return List.of(
                tool("list_all_database_tables", "Lists all tables in the database",
                        SchemaDiscovery.class, "handleListTables", NO_ARGUMENTS),
                tool("get_table_schema", "Gets the columns of a table, optionally qualified with its schema",
                        SchemaDiscovery.class, "handleGetTableSchema", """
                        {"type": "object", "properties": {
                          "tableName": {"type": "string", "description": "Table name, e.g. PERSON or PUBLIC.PERSON"}
                        }, "required": ["tableName"]}"""),
                tool("list_all_system_views", "Lists all system views",
                        SchemaDiscovery.class, "handleListSystemViews", NO_ARGUMENTS),
                tool("get_system_view_schema", "Gets the columns of a system view",
                        SchemaDiscovery.class, "handleGetSystemViewSchema", """
                        {"type": "object", "properties": {
                          "viewName": {"type": "string", "description": "System view name"}
                        }, "required": ["viewName"]}"""),
                tool("execute_sql_query", "Runs a read-only SQL query and returns at most 1000 rows as JSON",
                        SqlQueryExecutor.class, "handleSelectQuery", QUERY_ARGUMENT.formatted("")),
                tool("get_query_execution_plan", "Gets the execution plan of a SQL query with EXPLAIN",
                        QueryAnalysisTool.class, "handleGetQueryExecutionPlan", QUERY_ARGUMENT.formatted(
                        ", \"explainType\": {\"type\": \"string\", \"enum\": [\"PLAN\", \"MAPPING\"], \"default\": \"PLAN\"}")),
                tool("invalidate_schema_cache", "Drops one table's cached schema, or all of them without a table name",
                        SchemaCacheTool.class, "handleInvalidateSchemaCache", """
                        {"type": "object", "properties": {
                          "tableName": {"type": "string", "description": "Table name; all tables when omitted"}
                        }}"""),
                tool("check_connection", "Checks the connection to the database cluster",
                        CheckConnectionTool.class, "handleCheckConnection", """
                        {"type": "object", "properties": {
                          "host": {"type": "string"}, "port": {"type": "integer"},
                          "username": {"type": "string"}, "password": {"type": "string"},
                          "sslEnabled": {"type": "boolean"},
                          "truststorePath": {"type": "string"}, "truststorePassword": {"type": "string"},
                          "keystorePath": {"type": "string"}, "keystorePassword": {"type": "string"},
                          "heartbeatTimeout": {"type": "integer"}, "heartbeatInterval": {"type": "integer"},
                          "connectionTimeout": {"type": "integer"}, "reconnectInterval": {"type": "integer"},
                          "operationTimeout": {"type": "integer"}, "validationQuery": {"type": "string"}
                        }}""")
        );
    }

    /**
     * The description and the JSON Schema string go into McpSchema.Tool, and ToolRegistryUtils
     * supplies the function the server calls with the exchange and the argument map.
     */
    private static McpServerFeatures.AsyncToolSpecification tool(
            String name, String description, Class<?> handlerClass, String methodName, String inputSchema)
            throws NoSuchMethodException {
        return new McpServerFeatures.AsyncToolSpecification(
                new McpSchema.Tool(name, description, inputSchema),
                ToolRegistryUtils.getMcpAsyncServerExchangeMapMonoBiFunction(name, methodName, handlerClass));
    }
}
