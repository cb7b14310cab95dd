package com.albenex.pss.i18n;

/**
 * A resource bundle whose resources may carry property values,
 * looked up by resource key and {@link PropertyKey}.
 */
public interface PropertyResourceBundle<K> {
    /**
     * Returns null when no value exists.
     */
    public Object getProperty(K key, PropertyKey propertyKey);
}
