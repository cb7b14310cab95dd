/*
 * Defines two display aspect ratios, 4:3 and 16:9, each with the fractions of the frame that make
 * up its title-safe and action-safe areas. Instances compute centred safe rectangles for a
 * resolution and letterbox or pillarbox an image of another ratio inside a rectangle. Static
 * helpers pick the closest ratio for a frame size or video file and one common ratio for a list.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.Log;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.List;

public enum AspectRatio
{
	/**
	 * Arguments are the ratio's horizontal and vertical terms, then the title-safe and action-safe
	 * fractions, each given horizontally and then vertically.
	 */
	NARROW(4, 3, 0.866f, 0.9f, 0.934f, 0.93f),
	WIDE(16, 9, 0.8f, 0.9f, 0.93f, 0.93f);

	private static final Log LOG = Log.makeLog();

	private final int ratioH;
	private final int ratioV;
	private final float titleSafeH;
	private final float titleSafeV;
	private final float actionSafeH;
	private final float actionSafeV;

	private AspectRatio(int ratioH, int ratioV, float titleSafeH, float titleSafeV, float actionSafeH,
		float actionSafeV)
	{
		this.ratioH = ratioH;
		this.ratioV = ratioV;
		this.titleSafeH = titleSafeH;
		this.titleSafeV = titleSafeV;
		this.actionSafeH = actionSafeH;
		this.actionSafeV = actionSafeV;
	}

	@Override
	public String toString()
	{
		return ratioH + ":" + ratioV;
	}

	public Dimension toDimension()
	{
		return new Dimension(ratioH, ratioV);
	}

	public Rectangle getTitleSafeArea(Dimension resolution)
	{
		return getSafeArea(resolution, titleSafeH, titleSafeV);
	}

	public Rectangle getActionSafeArea(Dimension resolution)
	{
		return getSafeArea(resolution, actionSafeH, actionSafeV);
	}

	/**
	 * Scales each side by its fraction and centres the result; for example, WIDE title-safe at
	 * 1920x1080 gives 1536x972 at (192, 54).
	 */
	private Rectangle getSafeArea(Dimension resolution, float h, float v)
	{
		int width = Math.round(resolution.width * h);
		int height = Math.round(resolution.height * v);
		return new Rectangle((resolution.width - width) / 2, (resolution.height - height) / 2, width, height);
	}

	/**
	 * This ratio is the display's and ar is the image's. For example, a WIDE image on a NARROW
	 * display in 640x480: 1.333 < 1.778, so the height becomes round(480 * 0.75) = 360 with 60
	 * pixels of bar above and below.
	 */
	public Rectangle fit(Rectangle r, AspectRatio ar)
	{
		// Inscribe the aspect ratios

		float displayRatio = (float) ratioH / ratioV;
		float imageRatio = (float) ar.ratioH / ar.ratioV;
		if (displayRatio > imageRatio)
		{
			// Pillar boxes
			int newWidth = Math.round(r.width * imageRatio / displayRatio);
			return new Rectangle(r.x + (r.width - newWidth) / 2, r.y, newWidth, r.height);
		}
		else if (displayRatio < imageRatio)
		{
			// Letter boxes
			int newHeight = Math.round(r.height * displayRatio / imageRatio);
			return new Rectangle(r.x, r.y + (r.height - newHeight) / 2, r.width, newHeight);
		}
		else
			return r;
	}

	/**
	 * A zero width or height gives NARROW; otherwise the ratio with the smallest absolute
	 * difference wins, and the strict comparison keeps the earlier constant on a tie. For example,
	 * 1280x720 is 1.778, matching WIDE exactly.
	 */
	public static AspectRatio getNearest(int frameWidth, int frameHeight)
	{
		if (frameWidth == 0 || frameHeight == 0)
		{
			LOG.info("No frame width or height information - returning default aspect ratio %s", NARROW);
			return NARROW;
		}
		else
		{
			double myRatio = (double) frameWidth / frameHeight;
			double bestOffset = Double.MAX_VALUE;
			AspectRatio match = null;
			for (AspectRatio aspect : AspectRatio.values())
			{
				double newRatio = (double) aspect.ratioH / aspect.ratioV;
				double offset = Math.abs(newRatio - myRatio);
				if (offset < bestOffset)
				{
					match = aspect;
					bestOffset = offset;
				}
			}
			return match;
		}
	}

	public static AspectRatio getNearest(VideoFile videoFile)
	{
		Dimension size = videoFile.getDisplaySize();
		return getNearest(size.width, size.height);
	}

	/**
	 * An empty list gives NARROW.
	 */
	public static AspectRatio getCommon(List<AspectRatio> aspectRatios)
	{
		// Wide if any of the aspect ratios is wide, otherwise narrow

		for (AspectRatio aspectRatio : aspectRatios)
		{
			if (aspectRatio == WIDE)
				return WIDE;
		}

		return NARROW;
	}
}
