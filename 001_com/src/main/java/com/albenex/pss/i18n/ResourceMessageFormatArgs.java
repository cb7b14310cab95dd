/*
 * Pairs a resource key with optional MessageFormat arguments for formatting later.
 */
package com.albenex.pss.i18n;

public interface ResourceMessageFormatArgs<K> {
	K getKey();
	boolean hasArgs();
	Object[] getArgs();
}
