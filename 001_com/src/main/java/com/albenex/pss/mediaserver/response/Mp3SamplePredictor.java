/*
 * Predicts the byte size and timestamp of each MP3 frame for a given duration, stopping once the
 * frame start reaches the total sample count.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;

public class Mp3SamplePredictor implements SamplePredictor {
	long totalSamples = 0;
	long position = 0;
	int samplesPerFrame;
	int sampleRate;
	int frameSize;
	int slot_lag;
	int frac_SpF;
	int padding;

	public Mp3SamplePredictor(AudioOutputCodecValues acv, double duration) {
		totalSamples = Math.round(duration * acv.sampleRate);
		samplesPerFrame = acv.samplesPerFrame;
		int frameBits = (acv.mpegVersion + 1) * 72 * acv.bitRate;
		frameSize = frameBits / acv.sampleRate;
		// The remainder is spread across frames: next subtracts it from slot_lag and adds one
		// padding byte whenever the result goes negative.
		slot_lag = frac_SpF = frameBits % acv.sampleRate;
		sampleRate = acv.sampleRate;
		// Starts one frame early so the first call to next yields position 0.
		position = -samplesPerFrame;
	}

	@Override
	public boolean next() {
		position += samplesPerFrame;
		if (position >= totalSamples)
			return false;
		padding = 0;
		if ((slot_lag -= frac_SpF) < 0) {
			slot_lag += sampleRate;
			padding = 1;
		}
		return true;
	}

	@Override
	public double getTimestamp() {
		return position / ((double) sampleRate);
	}

	@Override
	public int getSampleSize() {
		return frameSize + padding;
	}

}
