/*
 * Records, as cumulative points timed from construction, how many bytes a response produced before
 * compression, how many it produced after compression and how many it sent. Rates and a
 * compression ratio are derived from these totals. Each generated, transmitted or
 * generatedAndTransmitted call either updates the newest point or, once enough time has passed,
 * starts a new one, which keeps the list coarse. Stream time covered is tracked separately through
 * setFirstFrameTime and setLastFrameTime.
 */
package com.albenex.pss.mediaserver.response;

import java.util.ArrayList;
import java.util.Date;

public class OutputProgressGraph {
    private static final long MIN_DATAPOINT_INTERVAL_MS = 500;
    /**
     * Transient fields are left out of Java serialization, so only requestTime, data, complete and
     * msCovered are kept.
     */
    public transient double firstFrameTime = Double.NaN;
    
    private transient long startTime;
    private transient long totalPreZipGenerated;
    private transient long totalGenerated;
    private transient long totalSent;
    private transient long lastTime;
    private transient long lastData[];
    private transient long completeTime;
    private long msCovered;
    
    private Date requestTime;
    // each entry: { time ms, pre-zip generated, generated, sent }
    private ArrayList<long[]> data = new ArrayList<>(64);
    private boolean complete;
    
    public OutputProgressGraph() {
        this.requestTime = new Date();
        this.startTime = requestTime.getTime();
        this.data.add(new long[] { 0, 0, 0, 0 });
    }
    
    public void generatedPreZip(long generatedPreZip) {
        this.totalPreZipGenerated += generatedPreZip;
    }
    
    public void generated(long generatedBytes) {
        this.totalGenerated += generatedBytes;
        long now = System.currentTimeMillis() - startTime;
        
        // lastTime is when the point before the current one was last updated, and a new point
        // starts only when now is more than 500 ms past it. For calls at 100, 400 and 600 ms, the
        // first creates a point and the second updates it to 400. The third sets lastTime to 400
        // and starts a new point, and the next new point comes only after 900.
        if ((lastData == null) || (now > lastTime + MIN_DATAPOINT_INTERVAL_MS)) {
            if (lastData != null)
                lastTime = lastData[0];
            this.lastData = new long[]{ now, totalPreZipGenerated, totalGenerated, totalSent };
            this.data.add(lastData);
        } else {
            lastData[0] = now;
            lastData[1] = totalPreZipGenerated;
            lastData[2] = totalGenerated;
        }
    }
    
    public void finishedGeneration() {
        this.complete = true;
        this.completeTime = System.currentTimeMillis() - startTime;
    }
    
    public void transmitted(long sentBytes) {
        this.totalSent += sentBytes;
        long now = System.currentTimeMillis() - startTime;

        if ((lastData == null) || (now > lastTime + MIN_DATAPOINT_INTERVAL_MS)) {
            if (lastData != null)
                lastTime = lastData[0];
            this.lastData = new long[]{ now, totalPreZipGenerated, totalGenerated, totalSent };
            this.data.add(lastData);
        } else {
            lastData[0] = now;
            // When merging, only the sent column is refreshed; the pre-zip and generated columns
            // keep the values from the point's last update.
            lastData[3] = totalSent;
        }
    }
    
    public void generatedAndTransmitted(long bytes) {
        this.totalGenerated += bytes;
        this.totalSent += bytes;
        long now = System.currentTimeMillis() - startTime;

        if ((lastData == null) || (now > lastTime + MIN_DATAPOINT_INTERVAL_MS)) {
            if (lastData != null)
                lastTime = lastData[0];
            this.lastData = new long[]{ now, totalPreZipGenerated, totalGenerated, totalSent };
            this.data.add(lastData);
        } else {
            lastData[0] = now;
            lastData[1] = totalPreZipGenerated;
            lastData[2] = totalGenerated;
            lastData[3] = totalSent;
        }
    }
    
    public long getTotalGeneratedUncompressedBytes() {
        return this.totalPreZipGenerated;
    }
    
    public long getTotalGenerationTimeMs() {
        return complete ? completeTime : lastTime;
    }

	/**
	 * Returns the pre-compression byte count of the latest point where sent equalled generated.
	 * The baseline point at time zero makes this 0 if no later point qualifies.
	 */
	public long getClientSlowerThanServerDataOffset() {
		long result = 0;
		for (long[] e : data) {
			if (e[3] == e[2])
				result = e[1];
		}
		return result;
	}

    public double getCompressionRatio() {
        // A real ratio is returned only when compression shrank the output: 250 generated from
        // 1000 pre-zip gives 0.25.
        if (totalGenerated < totalPreZipGenerated && totalGenerated > 0)
            return ((double)totalGenerated)/totalPreZipGenerated;
        else
            return 1.0;
    }
    
    public long getServerBytesPerSecond() {
        // Divides by the completion time, or before completion by lastTime, clamped to at least 1
        // ms so it never divides by zero.
        return (long)(totalGenerated*1000.0/Math.max(1, (complete ? completeTime : lastTime)));
    }
    
    public long getServerBytesPerSecondToNow() {
        long timeTaken = System.currentTimeMillis() - startTime;
        return (long)(totalGenerated*1000.0/Math.max(1, timeTaken));
    }
    
    public long getStreamBytesPerSecond() {
        // Reports 0 until at least 100 ms of stream time is covered.
        if (msCovered < 100)
            return 0;
        return (long)(totalGenerated*1000.0/msCovered);
    }

    // returns milliseconds of stream time covered by the generated frames
    public long getMsCovered() {
        return msCovered;
    }
    
    // to be called with something other than Double.NaN first, then the stream PTS of the final frame
    public void setFirstFrameTime(double firstFrameTime) {
        this.firstFrameTime = firstFrameTime;
     }
     public void setLastFrameTime(double lastFrameTime) {
         if (!Double.isNaN(firstFrameTime))
             this.msCovered = (long)((lastFrameTime - firstFrameTime)*1000.0);
     }
}
