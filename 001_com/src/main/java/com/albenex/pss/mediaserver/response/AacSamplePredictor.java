/*
 * Estimates AAC frame timestamps for a clip by stepping one frame of samples at a time up to the
 * clip's total sample count, and reports a fixed size of three times the average frame size.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;

public class AacSamplePredictor implements SamplePredictor {
	long totalSamples = 0;
	long position = 0;	
	int samplesPerFrame;
	int sampleRate;
	int frameSize;
	
	public AacSamplePredictor(AudioOutputCodecValues acv, double duration) {
		totalSamples = Math.round(duration * acv.sampleRate);
		samplesPerFrame = acv.samplesPerFrame;
		sampleRate = acv.sampleRate;
		position = -samplesPerFrame; // Start one frame before zero.
		// Example: 48000 Hz, 1024 samples per frame and 128000 bit/s give 375, then 341 bytes, so
		// frameSize is 1023.
		int eightTimesFramesPerSecond = 8 * sampleRate / samplesPerFrame;
		int avgBytesPerFrame = acv.bitRate / eightTimesFramesPerSecond;
		frameSize = avgBytesPerFrame * 3;
	}
	
	@Override
	public boolean next() {
		position += samplesPerFrame;
		if(position >= totalSamples) { 
			return false;
		}
		return true;
	}

	@Override
	public double getTimestamp() {
		return (double)position / (double)sampleRate;
	}

	@Override
	public int getSampleSize() {
		return frameSize;
	}

}
