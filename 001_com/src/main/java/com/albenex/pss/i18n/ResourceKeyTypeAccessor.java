/*
 * Exposes the Class object of the resource key type K.
 */
package com.albenex.pss.i18n;

public interface ResourceKeyTypeAccessor<K> {
	Class<K> getResourceKeyClass();
}
