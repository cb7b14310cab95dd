/*
 * Iterator over predicted samples; next returns false once none remain.
 */
package com.albenex.pss.mediaserver.response;

public interface SamplePredictor {
	public boolean next();
	public int getSampleSize();
	public double getTimestamp();
}
