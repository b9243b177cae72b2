package org.renvano.internal.mcp;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Rows read by a query, with their column names, count and an optional truncation warning.
 */
public record QueryResult(List<String> columns, List<List<Object>> rows, int rowCount, @Nullable String warning) {
}
