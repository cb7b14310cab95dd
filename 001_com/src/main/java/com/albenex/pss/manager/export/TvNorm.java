/*
 * Lists the two DVD TV norms with their frame size and frame rate, and delegates safe-area
 * computation to AspectRatio.
 */
package com.albenex.pss.manager.export;

import java.awt.Dimension;
import java.awt.Rectangle;

public enum TvNorm {

	PAL(720, 576, 25.0),
	/**
	 * TargetVideoFormat matches 29.97 exactly and emits 30000/1001 for it.
	 */
	NTSC(720, 480, 29.97);

	private final Dimension dvdResolution;
	private final double framesPerSecond;

	TvNorm(final int dvdWidth, final int dvdHeight, final double framesPerSecond) {
		this.dvdResolution = new Dimension(dvdWidth, dvdHeight);
		this.framesPerSecond = framesPerSecond;
	}

	public Dimension getDvdResolution() {
		return dvdResolution;
	}

	public Rectangle getDvdTitleSafeArea(final AspectRatio aspectRatio) {
		return aspectRatio.getTitleSafeArea(dvdResolution);
	}

	public Rectangle getDvdActionSafeArea(final AspectRatio aspectRatio) {
		return aspectRatio.getActionSafeArea(dvdResolution);
	}

	public double getFramesPerSecond() {
		return framesPerSecond;
	}

	public String getFfmpegDvdTarget() {
		// Yields ffmpeg's -target value, either pal-dvd or ntsc-dvd.
		return name().toLowerCase() + "-dvd";
	}
}
