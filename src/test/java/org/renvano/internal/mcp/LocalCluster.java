package org.renvano.internal.mcp;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.ignite.IgniteServer;
import org.apache.ignite.InitParameters;
import org.apache.ignite.client.IgniteClient;
import org.renvano.internal.mcp.connection.ConnectionConfig;
import org.renvano.internal.mcp.utils.ConnectionUtils;

/**
 * Stand-in for a RenvaNo 9 cluster: one Apache Ignite 3 node started in-process, listening on loopback only,
 * holding a small PERSON table. Tests share it; {@link #main} starts it alone for a manual run.
 */
public class LocalCluster {
    /**
     * Null until the first start; nothing here clears it, so the node lives as long as the JVM.
     */
    private static IgniteServer node;

    public static synchronized IgniteClient start() throws IOException {
        if (node == null) {
            Path workDir = Path.of("target", "ignite-node");
            // Leftovers from an earlier run are removed in reverse walk order, which puts children
            // before their directory, so each directory is already empty when File.delete reaches
            // it.
            if (Files.exists(workDir)) {
                try (Stream<Path> files = Files.walk(workDir)) {
                    files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
            Files.createDirectories(workDir);
            Path config = Files.writeString(workDir.resolve("ignite-config.conf"), """
                    ignite {
                      network { port: 3344, listenAddresses: ["127.0.0.1"], nodeFinder.netClusterNodes: ["127.0.0.1:3344"] }
                      clientConnector { port: 10800, listenAddresses: ["127.0.0.1"] }
                      rest.port: 10300
                    }""");
            // Set before the node starts so the embedded Micronaut server binds to loopback too.
            System.setProperty("micronaut.server.host", "127.0.0.1");
            node = IgniteServer.start("renvano-local", config, workDir);
            // The node is its own metastorage group, and join blocks until initialization finishes
            // so the SQL script has a running cluster.
            node.initCluster(InitParameters.builder().metaStorageNodes(node).clusterName("renvano-local").build());
            node.waitForInitAsync().join();
            node.api().sql().executeScript("""
                    CREATE TABLE PERSON (ID INT PRIMARY KEY, NAME VARCHAR, AGE INT);
                    INSERT INTO PERSON VALUES (1, 'Ann', 34), (2, 'Bob', 17), (3, 'Cid', 52);""");
            // The shared client connects only after the table exists.
            ConnectionUtils.initialize(new ConnectionConfig(new McpServerConfiguration()));
        }
        return ConnectionUtils.getSharedClient();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Local node is up: client port 10800 on 127.0.0.1, table PERSON. Stop with Ctrl+C.");
    }
}
