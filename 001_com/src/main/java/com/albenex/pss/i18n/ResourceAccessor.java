package com.albenex.pss.i18n;

/**
 * Used to access strings and string formatters
 * based on resource key.
 */
public interface ResourceAccessor<K> extends ResourceKeyTypeAccessor<K> {
    String getString(K resourceKey);
    String formatString(K resourceKey, Object... args);
    String formatString(ResourceMessageFormatArgs<K> formatArgs);
    /**
     * Looks up a named property attached to the resource rather than its main string.
     */
    String getProperty(K resourceKey, PropertyKey propertyKey);
}
