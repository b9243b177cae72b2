package org.renvano.internal.mcp.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.ignite.sql.ColumnMetadata;
import org.apache.ignite.sql.ResultSet;
import org.apache.ignite.sql.ResultSetMetadata;
import org.apache.ignite.sql.SqlRow;
import org.renvano.internal.mcp.McpResponse;

/**
 * Utility class for formatting query results and preprocessing SQL text.
 */
public class HelperUtils {

    /**
     * (?s) lets the dot span lines and the lazy .*? stops at the first closing marker. Without
     * (?m), ^ matches only at the start of input, so only one block comment at the very start is
     * removed.
     */
    private static final Pattern LEADING_BLOCK_COMMENT = Pattern.compile("(?s)^\\s*/\\*.*?\\*/\\s*");
    /**
     * (?m) makes ^ and $ match per line, so only lines whose first non-blank text is -- are
     * removed. A -- after SQL on the same line is kept.
     */
    private static final Pattern LINE_COMMENT = Pattern.compile("(?m)^\\s*--.*?$");

    /**
     * Formats query results as a table string for inclusion in responses.
     * Handles the common pattern of converting ResultSet to formatted text output.
     *
     * @param rs The ResultSet from query execution
     * @param query The original query string (for error messages)
     * @return McpResponse with formatted table or error message
     */
    public static McpResponse formatQueryResults(ResultSet<SqlRow> rs, String query) {
        try {
            ResultSetMetadata metadata = rs.metadata();
            // assert runs only with -ea. Otherwise a null metadata throws on the next line, and
            // the catch turns that into an error response.
            assert metadata != null;
            List<ColumnMetadata> columns = metadata.columns();

            // Extract column names
            List<String> columnNames = new ArrayList<>(columns.size());
            columns.forEach(cm -> columnNames.add(cm.name()));

            // Extract row data
            List<List<?>> rows = new ArrayList<>();
            // All remaining rows are read, with no row cap.
            rs.forEachRemaining(sqlRow -> {
                ArrayList<Object> row = new ArrayList<>(columnNames.size());
                sqlRow.forEach(row::add);
                rows.add(row);
            });

            // Format as table
            String formattedTable = formatResultsAsTable(columnNames, rows);

            return McpResponse.success(formattedTable);

        } catch (Exception e) {
            return McpResponse.error(String.format(
                "Error formatting query results%nQuery: %s%nError: %s",
                query, e.getMessage()
            ));
        }
    }

    private static String formatResultsAsTable(List<String> columns, List<List<?>> rows) {

        // Build result string
        if (rows.isEmpty()) {
            // ValidationUtils.hasNoResults searches for this text, so it must stay in step with
            // that method.
            return "Query returned no results.";
        }

        StringBuilder table = new StringBuilder();
        table.append(String.join(" | ", columns)).append('\n');
        // For columns ID and NAME this gives 2 + 4 + 2 * 3 - 1 = 11 dashes.
        int separatorLength = columns.stream().mapToInt(String::length).sum() + columns.size() * 3 - 1;
        table.append("-".repeat(separatorLength)).append('\n');

        for (List<?> row : rows) {
            String rowString = row.stream()
                    .map(val -> val != null ? val.toString() : "NULL")
                    .collect(Collectors.joining(" | "));
            table.append(rowString).append('\n');
        }

        return table.toString();
    }

    /**
     * Strips SQL comments from query string.
     * Removes a block comment (slash-star...star-slash) at the start and all full-line comments (--...).
     * Leading and trailing whitespace is trimmed from the result.
     *
     * @param sql The SQL query string
     * @return SQL without those comments
     */
    static String stripLeadingComments(String sql) {
        // Remove block comments /* ... */ that appear at the start
        String result = LEADING_BLOCK_COMMENT.matcher(sql).replaceAll("");

        // Remove lines consisting of a -- comment
        result = LINE_COMMENT.matcher(result).replaceAll("");

        // Trim leading/trailing whitespace
        return result.trim();
    }
}
