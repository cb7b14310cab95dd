/*
 * Builds pseudo-locale UI bundles from the English accessor for three names. "key" shows each
 * key's own name, "q" shows the letter q, and "xl" pads each English string with plus signs.
 * createSpecialBundle sends every UiBundle.Key, then every login key prefixed "login_", through
 * copyKey. It then calls allKeysSet with no source.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class SpecialResourceBundleUtil {
	public static final String KEYS_LOCALE = "key";
	public static final String Q_LOCALE = "q";
	public static final String XL_LOCALE = "xl";

	public static final ArrayList<String> SPECIAL_LOCALES = CollectionUtil.list(KEYS_LOCALE, Q_LOCALE, XL_LOCALE);

	public static UiBundle createSpecialBundle(ResourceBundleFactory<UiBundle> factory, String type) {
		UiBundle.Accessor tempEnglish = UiBundle.getAccessor("en");
		UiBundle specialBundle = factory.create();

		for (UiBundle.Key key : UiBundle.Key.values()) {
			copyKey(specialBundle, factory, key.toString(), tempEnglish.getString(key), type);
		}

		for (Map.Entry<String, String> e : tempEnglish.getLoginKeys().entrySet()) {
			copyKey(specialBundle, factory, "login_" + e.getKey(), e.getValue(), type);
		}

		factory.allKeysSet(specialBundle, type, null);

		return specialBundle;
	}

	/**
	 * Date and time format keys are wrapped in brackets for "key" and "q", and the "xl" bundle
	 * leaves them unset. An unrecognised type sets nothing.
	 */
	private static void copyKey(UiBundle specialBundle, ResourceBundleFactory<UiBundle> factory, String key, String enValue, String type) {
		switch (type) {
			case KEYS_LOCALE: {
				if (isTimeKey(key.toString())) {
					factory.set(specialBundle, key.toString(), "[" + key.toString() + "]");
				} else {
					factory.set(specialBundle, key.toString(), key.toString());
				}

				break;
			}

			case Q_LOCALE: {
				if (isTimeKey(key.toString())) {
					factory.set(specialBundle, key.toString(), "[q]");
				} else {
					factory.set(specialBundle, key.toString(), "q");
				}

				break;
			}

			case XL_LOCALE: {
				if (!isTimeKey(key.toString())) {
					factory.set(specialBundle, key.toString(), xlConversion(enValue));
				}

				break;
			}
		}
	}

	public static boolean isSpecialLocaleName(String name) {
		return SPECIAL_LOCALES.contains(name);
	}

	/**
	 * Puts floor(len/2) plus signs before the value and the rest after, doubling its length; for
	 * example, "Hello" (length 5) becomes "++Hello+++". An empty value stays empty.
	 */
	public static String xlConversion(String value) {
		int len = value.length();
		int midpoint = len / 2;

		StringBuilder xlValue = new StringBuilder(StringUtils.repeat("+", midpoint));
		xlValue.append(value);
		xlValue.append(StringUtils.repeat("+", len - midpoint));

		return xlValue.toString();
	}

	/**
	 * Matches exactly these five format key names, case-sensitively.
	 */
	public static boolean isTimeKey(String key) {
		if (key.equals("LongDateFormat") || key.equals("ShortDateFormat") || key.equals("ReportDateFormat") || key.equals("TimeFormat") || key.equals("TimeSecsFormat")) {
			return true;
		}

		return false;
	}
}
