/*
 * Creates bundles of type B, fills them one key at a time, then is told once that all keys are
 * set.
 */
package com.albenex.pss.i18n;

import java.io.InputStream;
import java.util.ResourceBundle;
import java.util.function.Supplier;

public interface ResourceBundleFactory<B extends ResourceBundle> {
	B create();
	void set(B bundle, String key, String value);
	/** @param source may be null */
	void allKeysSet(B bundle, String localeName, Supplier<InputStream> source);
}
