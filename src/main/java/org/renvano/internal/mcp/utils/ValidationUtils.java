package org.renvano.internal.mcp.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvano.internal.mcp.McpContent;
import org.renvano.internal.mcp.McpResponse;

/**
 * Utility class for input and query validation.
 */
public class ValidationUtils {

    /**
     * Separate from SqlQueryExecutor.MAX_ROWS, and both are 1000.
     */
    private static final int MAX_ROWS = 1000;

    /** Pattern to detect existing LIMIT clause at the end of query. */
    private static final Pattern LIMIT_PATTERN = Pattern.compile(
        "\\bLIMIT\\s+(\\d+)(?:\\s+OFFSET\\s+\\d+)?\\s*;?\\s*$",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Validates that the query starts with SELECT, WITH or EXPLAIN.
     *
     * @param query The SQL query to validate
     * @return ValidationResult indicating success or failure with error message
     */
    public static ValidationResult validateQuery(String query) {
        // Blank input is rejected before comment stripping.
        if (query == null || query.isBlank()) {
            return ValidationResult.error("Query cannot be empty");
        }

        // Only a leading block comment and whole-line -- comments are removed before the keyword
        // check.
        String normalized = HelperUtils.stripLeadingComments(query).toUpperCase();
        // A prefix check on the first keyword only. SqlQueryExecutor also runs accepted queries in
        // a read-only transaction.
        if (!normalized.startsWith("SELECT")
                && !normalized.startsWith("WITH")
                && !normalized.startsWith("EXPLAIN")) {
            return ValidationResult.error(
                "Only SELECT and WITH queries are allowed. Query must start with SELECT or WITH."
            );
        }

        return ValidationResult.valid();
    }

    /**
     * Parses a qualified table name into [schema, tableName] array.
     * If no schema is provided, schema will be null.
     * Input is normalized to uppercase for case-insensitive matching.
     *
     * @param qualifiedName Table name, optionally with schema prefix (e.g., "PUBLIC.CITY" or "CITY")
     * @return String array with [schema, tableName], where schema is null if not specified, normalized to uppercase
     */
    public static String[] parseQualifiedName(String qualifiedName) {
        // Trimmed and upper-cased before splitting, so " public.city " gives ["PUBLIC", "CITY"]. A
        // null argument throws NullPointerException.
        String sanitized = qualifiedName.trim().toUpperCase();
        // Splits at the first dot, so "A.B.C" gives ["A", "B.C"].
        int dotIndex = sanitized.indexOf('.');

        // A leading or trailing dot, as in ".CITY" or "PUBLIC.", is not treated as a separator.
        // The whole string then becomes the table name with a null schema.
        if (dotIndex > 0 && dotIndex < sanitized.length() - 1) {
            String schema = sanitized.substring(0, dotIndex);
            String table = sanitized.substring(dotIndex + 1);
            return new String[]{schema, table};
        }

        return new String[]{null, sanitized};
    }

    /**
     * Checks if an McpResponse indicates that a query returned no results.
     * Detects the standard "Query returned no results." message.
     *
     * @param response The response to check
     * @return True if the response indicates no results
     */
    public static boolean hasNoResults(McpResponse response) {
        if (response == null || response.getContent() == null) {
            return false;
        }

        for (McpContent content : response.getContent()) {
            if (content.getText() != null
                    && content.getText().contains("Query returned no results")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Process query to ensure proper LIMIT clause.
     * Enforces the 1000 row safety limit by modifying queries when necessary.
     *
     * @param query The SQL query to process
     * @return Modified query with LIMIT enforced, or original if already within limits
     * @throws IllegalArgumentException if LIMIT exceeds 1000 rows
     */
    public static String processLimit(String query) {
        // Only a LIMIT at the end of the text is recognized, optionally followed by OFFSET n and a
        // semicolon. For example "SELECT * FROM T LIMIT 50;" matches with group 1 = 50.
        Matcher matcher = LIMIT_PATTERN.matcher(query);

        // Integer.parseInt throws NumberFormatException for digit runs beyond int range. It is a
        // subclass of IllegalArgumentException, so callers catching that type catch both.
        if (matcher.find()) {
            // LIMIT clause exists
            int limit = Integer.parseInt(matcher.group(1));

            // Validate against threshold
            if (limit > MAX_ROWS) {
                // LIMIT 1000 is accepted, and LIMIT 1001 throws.
                throw new IllegalArgumentException(
                        "LIMIT " + limit + " exceeds maximum allowed: " + MAX_ROWS
                );
            }

            // LIMIT is within threshold, return as-is
            return query;
        }

        // No LIMIT clause - add one
        return injectLimit(query);
    }

    /**
     * Inject LIMIT clause, placing it before a trailing OFFSET clause if present.
     * Preserves OFFSET clause if it exists.
     *
     * @param query The SQL query
     * @return Query with LIMIT 1000 injected
     */
    private static String injectLimit(String query) {
        // One trailing semicolon and any whitespace are removed first, so the appended LIMIT does
        // not land after the semicolon.
        String trimmed = query.replaceFirst(";\\s*$", "").trim();

        // Check if OFFSET clause exists
        Pattern offsetPattern = Pattern.compile(
            "\\s+OFFSET\\s+\\d+\\s*$",
            Pattern.CASE_INSENSITIVE
        );
        Matcher offsetMatcher = offsetPattern.matcher(trimmed);

        // "SELECT * FROM T OFFSET 20" becomes "SELECT * FROM T\nLIMIT 1000 OFFSET 20", since the
        // match starts at the space before OFFSET.
        if (offsetMatcher.find()) {
            // OFFSET exists - inject LIMIT before OFFSET
            int offsetStart = offsetMatcher.start();
            String beforeOffset = trimmed.substring(0, offsetStart);
            String offsetClause = trimmed.substring(offsetStart);

            return beforeOffset + "\nLIMIT " + MAX_ROWS + offsetClause;
        }
        // No OFFSET - append LIMIT at end
        return trimmed + "\nLIMIT " + MAX_ROWS;
    }
}
