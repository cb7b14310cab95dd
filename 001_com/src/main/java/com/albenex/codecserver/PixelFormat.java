package com.albenex.codecserver;

import java.util.Locale;

/**
 * Each constant carries chroma subsampling as log2 shifts, hsub horizontal and vsub vertical, so
 * chroma width is luma width shifted right by hsub; for YUV420P at 640x480 the chroma planes are
 * 320x240.
 */
public enum PixelFormat {
	YUV444P(0, 0),	///< planar YUV 4:4:4,   24bpp, (1 Cr & Cb sample per 1x1 Y samples)
	YUV422P(1, 0),	///< planar YUV 4:2:2,   16bpp, (1 Cr & Cb sample per 2x1 Y samples)
	YUV411P(2, 0),	///< planar YUV 4:1:1,   12bpp, (1 Cr & Cb sample per 4x1 Y samples)
	YUV420P(1, 1),	///< planar YUV 4:2:0,   12bpp, (1 Cr & Cb sample per 2x2 Y samples)
	YUV440P(0, 1),	///< planar YUV 4:4:0 (1 Cr & Cb sample per 1x2 Y samples)
	YUVA420P(1, 1),	///< planar YUV 4:2:0, 20bpp, (1 Cr & Cb sample per 2x2 Y & A samples)
	YUVA444P(0, 0),	///< planar YUV 4:4:4 32bpp, (1 Cr & Cb sample per 1x1 Y & A samples)
	YUVJ444P(0, 0),	///< planar YUV 4:4:4,   24bpp, full scale (JPEG), deprecated in favor of YUV444P and setting color_range
	YUVJ422P(1, 0),	///< planar YUV 4:2:2,   16bpp, full scale (JPEG), deprecated in favor of YUV422P and setting color_range
	YUVJ411P(2, 0),	///< planar YUV 4:1:1,   12bpp, full scale (JPEG), deprecated in favor of YUV411P and setting color_range
	YUVJ420P(1, 1),	///< planar YUV 4:2:0,   12bpp, full scale (JPEG), deprecated in favor of YUV420P and setting color_range
	YUVJ440P(0, 1),	///< planar YUV 4:4:0 full scale (JPEG), deprecated in favor of YUV440P and setting color_range
	BGR24(0, 0),	///< packed RGB 8:8:8,   24bpp, BGRBGR...
	GBRP(0, 0),		///< planar GBR 4:4:4   24bpp
	GBRAP(0, 0),	///< planar GBRA 4:4:4:4 32bpp
	ABGR(0, 0),		///< packed ABGR 8:8:8:8 32bpp, ABGRABGR...
	GRAY8(0, 0),	///< Y, 8bpp
	RGB24(0, 0),	///< packed RGB 8:8:8,   24bpp, RGBRGB...
	RGBA(0, 0),		///< packed RGBA 8:8:8:8 32bpp, RGBARGBA...
	GRAY16BE(0, 0),	///< Y, 16bpp, big-endian
	RGB48BE(0, 0),	///< packed RGB 16:16:16, 48bpp, 16R, 16G, 16B, big-endian
	RGBA64BE(0, 0),	///< packed RGBA 16:16:16:16, 64bpp, 16R, 16G, 16B, 16A, big-endian
	PAL8(0, 0),		///< 8 bits with AV_PIX_FMT_RGB32 palette
	MONOBLACK(0, 0),///< Y, 1bpp, 0 is black, 1 is white
	YA8(0, 0),		///< 8 bits gray, 8 bits alpha
	YA16BE(0, 0),	///< 16 bits gray, 16 bits alpha, big-endian
	/**
	 * Names starting with a digit take a leading underscore to be legal Java, so getFfmpegName
	 * returns "_0bgr" for this constant, keeping the underscore.
	 */
	_0BGR(0, 0),
	BGR0(0, 0),
	BGRA(0, 0),
	ARGB(0, 0),
	_0RGB(0, 0),
	RGB0(0, 0),
	RGB555(0, 0),
	RGB565(0, 0),
	RGB444(0, 0),
	RGB32(0, 0);

	private int hsub;
	private int vsub;
	private String ffmpegName;

	/**
	 * Subsampling values apply only to planar YUV layouts; packed, RGB, gray and palette formats
	 * use zero for both.
	 */
	PixelFormat(int hsub, int vsub) {
		this.hsub = hsub;
		this.vsub = vsub;
		// An English locale keeps the lowercase name stable when the default locale has unusual
		// case rules, such as Turkish dotted and dotless i.
		this.ffmpegName = this.name().toLowerCase(Locale.ENGLISH);
	}

	public int getHsub() {
		return hsub;
	}

	public int getVsub() {
		return vsub;
	}

	public String getFfmpegName() {
		return ffmpegName;
	}
}
