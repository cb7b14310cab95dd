package com.albenex.pss.manager.webclient;

import com.albenex.pss.manager.logic.RateLimitEvaluator;
import com.albenex.pss.manager.model.vds.VdsRateLimitProfile;
import com.albenex.pss.util.http.HttpConnectionRateLimiter;

/**
 * <p>VdsWebClientRateLimiter estimates rate limit on the VDS side and tells the
 * client how long to wait when necessary to avoid exceeding limits. Use
 * {@link #setProfile(VdsRateLimitProfile)} to set schedule.</p>
 */
public class VdsWebClientRateLimiter implements HttpConnectionRateLimiter {
	
	/**
	 * Bits still allowed before callers must wait. It refills with elapsed time, is capped at 2000
	 * ms worth of traffic, and goes negative when a packet overdraws it.
	 */
	private long bitBudget;
	private long lastTimeStamp;
	private RateLimitEvaluator evaluator = new RateLimitEvaluator("VDS");

	public VdsWebClientRateLimiter() {
	}
	
	public void setProfile(VdsRateLimitProfile profile) {
		evaluator.setProfile(profile);
	}
	
	@Override
	public int getNextChunkSize(int priority, int minSize, int maxSize) {
		if (!evaluator.limiting())
			return maxSize;
		long now = System.currentTimeMillis();
		int bitsPerMillisecond;
		// The evaluator is queried under the same lock that getTimeToWait holds.
		synchronized (this) {
			bitsPerMillisecond = evaluator.getBitsPerMillisecond(priority, now);
		}
		// Aim for chunks of about 25ms worth of data.
		long suggestedSize = bitsPerMillisecond * 25;
		int chunkSize;
		if (suggestedSize < minSize)
			chunkSize = minSize;
		else if (suggestedSize > maxSize)
			chunkSize = maxSize;
		else
			chunkSize = (int) suggestedSize;
		return chunkSize;
	}
	
	@Override
	public int getTimeToWait(int priority, int bytesUsed) {
		if (!evaluator.limiting())
			return 0;	
		synchronized (this) {
			long now = System.currentTimeMillis();
			int bitsPerMillisecond = evaluator.getBitsPerMillisecond(priority, now);
			// MAX_VALUE means no limit for this priority, so the budget is left untouched.
			if (bitsPerMillisecond == Integer.MAX_VALUE)
				return 0;
			// If this is the first call, or more than 2s have passed since the
			// last call, reset "budget".
			long timePassed = now - lastTimeStamp;
			// A gap over 2 s, or a clock that went backwards, restarts at 200 ms worth. At 100
			// bits/ms that is 20,000 bits, and the cap is 200,000.
			if (timePassed > 2000 || timePassed < 0)
				bitBudget = bitsPerMillisecond * 200L;
			// If (still) positive, add to the "bit budget" according to time passed.
			else if (timePassed > 0)
				bitBudget = Math.min(bitBudget + (bitsPerMillisecond*timePassed), bitsPerMillisecond*2000L);
			lastTimeStamp = now;
			// Charge the budget for the current "packet".
			bitBudget -= (bytesUsed*8);
			// Compute wait time and return it.
			if (bitBudget < 0) {
				// Wait time is the deficit divided by the rate. At 100 bits/ms, a deficit of
				// 50,000 bits gives 500 ms.
				long msToWait = (-bitBudget) / bitsPerMillisecond;
				if (msToWait > 1000) // Never wait more than 1s at a time
					msToWait = 1000;
				return (int) msToWait;
			}
			return 0;
		}
	}
}
