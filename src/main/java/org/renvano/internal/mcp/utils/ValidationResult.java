/*
 * An immutable outcome: a null error means valid, and any error message, even an empty one, means
 * invalid.
 */
package org.renvano.internal.mcp.utils;

import org.jetbrains.annotations.Nullable;

/**
 * Outcome of a validation: valid, or invalid with an error message.
 */
public class ValidationResult {
    /**
     * Shared by every valid() call, since a valid result carries no state.
     */
    private static final ValidationResult VALID = new ValidationResult(null);

    private final @Nullable String error;

    private ValidationResult(@Nullable String error) {
        this.error = error;
    }

    public static ValidationResult valid() {
        return VALID;
    }

    public static ValidationResult error(String error) {
        return new ValidationResult(error);
    }

    public boolean isValid() {
        return error == null;
    }

    public @Nullable String getError() {
        return error;
    }
}
