/*
 * Supplies a TargetVideoFormat on demand through a single get method.
 */
package com.albenex.pss.manager.export;

public interface TargetVideoFormatEvaluator {

	TargetVideoFormat get();
}
