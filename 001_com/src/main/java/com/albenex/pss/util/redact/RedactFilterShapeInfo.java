/*
 * Builds the descriptor string for one redaction shape and pairs it with a rendering order and an
 * ignore-zoom flag. The string is colon-separated: "effect:brightness" for filter effects,
 * "effect:colour:brightness" for solid fills, or eight fields with hex-encoded id and text for
 * text shapes. The burn-in and watermark factories turn their inputs into a RedactFilterTextFlags
 * bitmask and a font size, then hand off to forText. toString returns the descriptor.
 */
package com.albenex.pss.util.redact;

import com.coremedia.iso.Hex;

import java.awt.Dimension;
import java.nio.charset.StandardCharsets;

public class RedactFilterShapeInfo {
	private final String value;
	/**
	 * Package-visible and mutable; pushToBack can lower it after construction.
	 */
	RedactFilterRenderingOrder renderingOrder;
	/**
	 * Stays false unless the three-argument constructor is used, which only forText does.
	 */
	boolean ignoreZoom;

	private RedactFilterShapeInfo(String value, RedactFilterRenderingOrder renderingOrder) {
		this.value = value;
		this.renderingOrder = renderingOrder;
	}

	private RedactFilterShapeInfo(String value, RedactFilterRenderingOrder renderingOrder, boolean ignoreZoom) {
		this.value = value;
		this.renderingOrder = renderingOrder;
		this.ignoreZoom = ignoreZoom;
	}

	@Override
	public String toString() {
		return value;
	}

	/**
	 * A SOLID effect ignores brightness and becomes a solid fill with colour 0. Any other effect
	 * gives "effectOrdinal:brightnessOrdinal", with a null effect or brightness first replaced by
	 * NOOP. So the order of the enum constants is part of the string format.
	 */
	public static RedactFilterShapeInfo forShape(RedactFilterEffect redactionEffect, RedactFilterBrightness brightness) {
		if (redactionEffect == RedactFilterEffect.SOLID) {
			return forSolid(0);
		} else {
			if (redactionEffect == null) {
				redactionEffect = RedactFilterEffect.NOOP;
			}
			if (brightness == null) {
				brightness = RedactFilterBrightness.NOOP;
			}
			return new RedactFilterShapeInfo(String.format("%s:%s", redactionEffect.ordinal(), brightness.ordinal()),
					redactionEffect.getRenderingOrder());
		}
	}

	public static RedactFilterShapeInfo forSolid(int colour) {
		return forSolid(colour, RedactFilterRenderingOrder.SOLID);
	}

	public static RedactFilterShapeInfo forOverlayIcon(int colour) {
		return forSolid(colour, RedactFilterRenderingOrder.OVERLAY_ICON);
	}

	/**
	 * Colour is written as a decimal int between two fixed ordinals, so 0xffff00 appears as
	 * 16776960 in the middle field.
	 */
	private static RedactFilterShapeInfo forSolid(int colour, RedactFilterRenderingOrder renderOrder) {
		return new RedactFilterShapeInfo(String.format("%s:%s:%s",
				RedactFilterEffect.SOLID.ordinal(), colour, RedactFilterBrightness.NOOP.ordinal()), renderOrder);
	}

	public static RedactFilterShapeInfo forText(String text, double fontsize, int color, int textFlags, boolean ignoreZoom) {
		return forText(null, text, fontsize, 0.0, 0.0, color, textFlags, ignoreZoom);
	}

	public static RedactFilterShapeInfo forText(String id, String text, double fontsize, double lineSpace, double rotationAngle, int color, int textFlags, boolean ignoreZoom) {
		// Hex-encoding id and text leaves only hex digits in those fields, so a colon in the input
		// cannot add fields; null becomes empty. Font size is scaled by 10000 and rounded, so
		// 0.033 gives 330. Line spacing is scaled by 500 and truncated, so 1.5 gives 750. The
		// angle is truncated, and the seventh field is always 0.
		return new RedactFilterShapeInfo(String.format("%s:%s:%s:%s:%s:%s:%s:%s",
				Hex.encodeHex((id == null ? "" : id).getBytes(StandardCharsets.UTF_8)),
				Hex.encodeHex((text == null ? "" : text).getBytes(StandardCharsets.UTF_8)),
				(int)(fontsize * 10000 + 0.5),
				(int)(lineSpace * 500),
				(int)rotationAngle,
				color,
				0,
				textFlags), RedactFilterRenderingOrder.OTHER, ignoreZoom);
	}

	/**
	 * Reads frame.points[0], so the frame needs at least one point. Bit 0x1000 is set directly
	 * because RedactFilterTextFlags has no name for it.
	 */
	public static RedactFilterShapeInfo forBurnin(boolean useBurninCommandForMetadataText, String burninText, RedactFilterKeyFrame frame, Dimension aspectRatio) {
		int textFlags = RedactFilterTextFlags.PAD_A_BIT | RedactFilterTextFlags.ALIGN_CENTRE | RedactFilterTextFlags.BK_DIM;
		if (useBurninCommandForMetadataText) {
			textFlags |= 0x1000;
		}
		// The first point picks the corner: at (0.5, 0.1), x > 0.2 and y ≤ 0.2 give ALIGN_RIGHT |
		// ALIGN_TOP.
		textFlags |= frame.points[0].x > 0.2 ? RedactFilterTextFlags.ALIGN_RIGHT : RedactFilterTextFlags.ALIGN_LEFT;
		textFlags |= frame.points[0].y > 0.2 ? RedactFilterTextFlags.ALIGN_BOTTOM : RedactFilterTextFlags.ALIGN_TOP;
		textFlags |= RedactFilterTextFlags.WORD_WRAP;
		double textHeight = 0.033;
		if (aspectRatio != null && aspectRatio.height > aspectRatio.width) {
			// By default, if the video has "portrait" dimensions, a smaller font size should be used.
			textHeight = 0.020;
		}
		return forText(burninText, textHeight, 0xffff00 /* Yellow */,
				textFlags, true);
	}

	/**
	 * Font size scales from 0.033, so a scale of 2 yields 0.066, written as 660. ALIGN_CENTRE is
	 * 0, so only the left/right bit sets the alignment, and no vertical bit is set.
	 */
	public static RedactFilterShapeInfo forExportWatermark(String watermark, boolean leftAlign, double fontSizeScale) {
		int textFlags = RedactFilterTextFlags.PAD_A_BIT | RedactFilterTextFlags.ALIGN_CENTRE | RedactFilterTextFlags.BK_DIM;
		textFlags |= leftAlign ? RedactFilterTextFlags.ALIGN_LEFT : RedactFilterTextFlags.ALIGN_RIGHT;
		return forText(watermark, 0.033 * fontSizeScale, 0xffffff /* White */,
				textFlags, true);
	}

	public static RedactFilterShapeInfo forPlaybackWatermark(String id, String text,
			int textAlignmentFlags, int textColour, double fontSize, double fontOpacity, double backgroundOpacity,
			double lineSpace, double rotationAngle, boolean autoTilingEnabled) {
		int textFlags = RedactFilterTextFlags.WORD_WRAP | RedactFilterTextFlags.PAD_A_BIT | textAlignmentFlags;
		if (autoTilingEnabled) {
			textFlags |= 0x2000;
		}
		// Opacity bands: [0.5, 1.0) sets FK_DIM and [0.25, 0.5) sets FK_LIGHT. A value of 1.0 or
		// more, or below 0.25, sets neither, so 0.3 gives FK_LIGHT and 0.1 gives nothing.
		if (fontOpacity >= 0.5 && fontOpacity < 1.0) {
			textFlags |= RedactFilterTextFlags.FK_DIM;
		} else if (fontOpacity >= 0.25 && fontOpacity < 0.5) {
			textFlags |= RedactFilterTextFlags.FK_LIGHT;
		}
		// Only exactly 1.0 gives BK_BLACK. Any other positive value, including one above 1.0,
		// gives BK_DIM, and zero or negative adds no background bit.
		if (backgroundOpacity == 1.0) {
			textFlags |= RedactFilterTextFlags.BK_BLACK;
		} else {
			if (backgroundOpacity > 0.0) {
				textFlags |= RedactFilterTextFlags.BK_DIM;
			}
		}
		return forText(id, text, fontSize, lineSpace, rotationAngle, textColour, textFlags, true);
	}

	/**
	 * Returns white (0xffffff) for null, for input under 6 characters, or for input that does not
	 * parse. Length is checked before '#' is stripped, so "#fff" is rejected while "#ff8000" gives
	 * 0xff8000.
	 */
	public static int parseColour(String htmlColour) {
		try {
			if (htmlColour == null || htmlColour.length() < 6) {
				return 0xffffff;
			}
			if (htmlColour.startsWith("#")) {
				htmlColour = htmlColour.substring(1);
			}
			return Integer.parseInt(htmlColour, 16);
		} catch (Exception ex) {
			return 0xffffff;
		}
	}

	/**
	 * Gives the shape the same order that forText assigns to text shapes.
	 */
	public void pushToBack() {
		renderingOrder = RedactFilterRenderingOrder.OTHER;
	}
}
