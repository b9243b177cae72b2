package org.renvano.internal.mcp.config;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves settings from tool call arguments and environment variables,
 * falling back to the default of each {@link EnvironmentKey}.
 */
public class ConfigResolver {

    private ConfigResolver() {
        // Utility class - prevent instantiation
    }

    /**
     * Reads the environment variable of the key.
     *
     * @param key the setting
     * @param useDefault whether to fall back to the key's default when the variable is not set
     * @return the value, or null when it is not set and no default is used
     */
    public static @Nullable String getStringFromEnv(EnvironmentKey key, boolean useDefault) {
        String value = System.getenv(key.name());
        if (value == null || value.isBlank()) {
            return useDefault ? key.getDefaultValue() : null;
        }
        return value.trim();
    }

    public static int getIntFromEnv(EnvironmentKey key) {
        return Integer.parseInt(getStringFromEnv(key, true));
    }

    public static boolean getBooleanFromEnv(EnvironmentKey key) {
        return Boolean.parseBoolean(getStringFromEnv(key, true));
    }

    /**
     * Takes the named tool call argument when present, else the environment variable of the key.
     * The arguments are null when the client sends none.
     */
    public static @Nullable String getString(@Nullable Map<String, Object> arguments, String name, EnvironmentKey key) {
        Object value = argument(arguments, name);
        return value != null ? value.toString() : getStringFromEnv(key, true);
    }

    public static int getInt(@Nullable Map<String, Object> arguments, String name, EnvironmentKey key) {
        Object value = argument(arguments, name);
        return value instanceof Number number ? number.intValue() : Integer.parseInt(getString(arguments, name, key));
    }

    public static long getLong(@Nullable Map<String, Object> arguments, String name, EnvironmentKey key) {
        Object value = argument(arguments, name);
        return value instanceof Number number ? number.longValue() : Long.parseLong(getString(arguments, name, key));
    }

    public static boolean getBoolean(@Nullable Map<String, Object> arguments, String name, EnvironmentKey key) {
        Object value = argument(arguments, name);
        return value instanceof Boolean bool ? bool : Boolean.parseBoolean(getString(arguments, name, key));
    }

    private static @Nullable Object argument(@Nullable Map<String, Object> arguments, String name) {
        return arguments != null ? arguments.get(name) : null;
    }
}
