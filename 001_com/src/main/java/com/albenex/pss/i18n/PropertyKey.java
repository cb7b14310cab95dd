package com.albenex.pss.i18n;

/**
 * A key for a property value attached to a resource.
 * Property keys define their resource key suffix, which is used to name
 * the properties in the resource file.
 */
public interface PropertyKey {
    /**
     * Appended to a resource key to name the property in the resource file.
     */
    String getResourceKeySuffix();
}
