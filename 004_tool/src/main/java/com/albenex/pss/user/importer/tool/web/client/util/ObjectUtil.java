package com.albenex.pss.user.importer.tool.web.client.util;

import java.util.Arrays;
import java.util.Objects;

/**
 * Null-safe equality and hashing helpers for the API model classes.
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static int hashCode(Object... values) {
        return Arrays.hashCode(values);
    }

    /**
     * False for null as well as for FALSE.
     */
    public static boolean isTrue(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
