/*
 * Holds one flag for watermarking video thumbnails. A nested JsonUserType subclass is bound to
 * this class for storage, and equality is by the flag alone.
 */
package com.albenex.pss.manager.model.watermarks;

import com.albenex.pss.manager.hibernate.JsonUserType;

import java.io.Serializable;

/**
 * Whether thumbnails of videos are watermarked. Stored in the settings as JSON.
 */
public class ThumbnailWatermarkSettings implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean enabled;

	public static ThumbnailWatermarkSettings of(boolean enabled) {
		ThumbnailWatermarkSettings s = new ThumbnailWatermarkSettings();
		s.enabled = enabled;
		return s;
	}

	public static class ThumbnailWatermarkSettingsUserType extends JsonUserType<ThumbnailWatermarkSettings> {
		public ThumbnailWatermarkSettingsUserType() {
			// Passes this class so the JSON conversion knows which type to produce.
			super(ThumbnailWatermarkSettings.class);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Equal exactly when the flags match; hashCode agrees, so any two instances with the same
		// flag are interchangeable in sets and comparisons.
		return this == o || (o != null && getClass() == o.getClass() && enabled == ((ThumbnailWatermarkSettings) o).enabled);
	}

	@Override
	public int hashCode() {
		return Boolean.hashCode(enabled);
	}
}
