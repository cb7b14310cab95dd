/*
 * Chooses the point at which a given duration in seconds should be split.
 */
package com.albenex.pss.manager.export;

public interface SplitPointDecider {

	double getSplitPoint(double durationToBeSplit);
}
