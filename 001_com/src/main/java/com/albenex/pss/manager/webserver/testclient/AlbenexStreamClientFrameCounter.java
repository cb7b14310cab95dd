/*
 * Callback that receives stream statistics: duration, frame rate, frame and byte totals, and
 * average and maximum delay.
 */
package com.albenex.pss.manager.webserver.testclient;

public interface AlbenexStreamClientFrameCounter {
	void count(double duration, double fps, long frames, long bytes, long averageDelayUs, long maxDelayUs);
}
