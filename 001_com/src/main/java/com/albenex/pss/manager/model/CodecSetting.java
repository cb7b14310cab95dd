/*
 * Serializable base for codec options whose value is always rendered as a string, with toString
 * returning that string. The string and integer variants hold the raw value in a public final
 * field.
 */
package com.albenex.pss.manager.model;

import java.io.Serializable;

public abstract class CodecSetting implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract String value();

	@Override
	public String toString() {
		return value();
	}

	public static abstract class StringCodecSetting extends CodecSetting {
		private static final long serialVersionUID = 1L;

		public final String value;

		public StringCodecSetting(String value) {
			this.value = value;
		}

		@Override
		public String value() {
			return value;
		}
	}

	public static abstract class IntegerCodecSetting extends CodecSetting {
		private static final long serialVersionUID = 1L;

		public final int value;

		public IntegerCodecSetting(int value, String description) {
			this.value = value;
		}

		public IntegerCodecSetting(int value) {
			this.value = value;
		}

		@Override
		public String value() {
			return String.valueOf(value);
		}

		/**
		 * Returns the first entry whose integer value matches, or null when none does; callers
		 * pass their own array of known settings.
		 */
		protected static <S extends IntegerCodecSetting> S find(S[] settings, int value) {
			for (S setting : settings)
				if (setting.value == value)
					return setting;
			return null;
		}
	}
}
