/*
 * Lets a keyed value render itself as text through an accessor.
 */
package com.albenex.pss.i18n;

public interface I18nStringable<K,A extends ResourceAccessor<K>> extends ResourceKeyTypeAccessor<K> {
    String toString(A accessor);
}
