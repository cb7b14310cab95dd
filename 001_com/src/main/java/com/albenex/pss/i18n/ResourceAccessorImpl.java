/*
 * Loads one locale's UI strings into a ResourceBundle when the accessor is built, then serves
 * plain lookups and MessageFormat formatting from that bundle. The custom ResourceBundle.Control
 * asks only for the "yaml" format. Special locale names get a generated bundle. Other locales read
 * YAML from the shared static language-pack map when their pack carries YAML bytes, and from a
 * classpath resource otherwise. ResourceBundle caches loaded bundles, so the map set by
 * setLanguagePacks matters only for locales loaded after it is set, or after a cache clear such as
 * the one in validateImportedYaml.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.util.CollectionUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public abstract class ResourceAccessorImpl<K> implements ResourceAccessor<K> {
	/**
	 * Maps locale code to language pack in insertion order. setLanguagePacks replaces the whole
	 * map and never changes it in place.
	 */
	private static Map<String, LanguagePack> ALL_LOCALES = new LinkedHashMap<>();

	private Locale locale;
	protected ResourceBundle resources;

	public ResourceAccessorImpl(final String bundleName, Locale locale, final ResourceBundleFactory<UiBundle> factory, final String fallbackLocaleName, final K[] keys) {
		this.locale = locale;

		// getBundle works through the candidate locale chain (for example en_US, then en, then
		// root) and calls newBundle for each candidate.
		resources = ResourceBundle.getBundle(bundleName, locale, new ResourceBundle.Control() {
			@Override
			public List<String> getFormats(String baseName) {
				return CollectionUtil.list("yaml");
			}

			@Override
			public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload) throws IllegalAccessException, InstantiationException, IOException {
				// Checked before the format, so the special names never read any YAML.
				if (SpecialResourceBundleUtil.isSpecialLocaleName(locale.toString())) {
					return SpecialResourceBundleUtil.createSpecialBundle(factory, locale.toString());
				}

				if ("yaml".equals(format)) {
					String bundleName = toBundleName(baseName, locale);
					String resourceName = toResourceName(bundleName, format);

					LanguagePack lp = ALL_LOCALES.get(locale.toString());
					Supplier<InputStream> yamlSource;

					// The supplier opens the stream only when the loader asks for it, and it can
					// be opened again on each call.
					if (lp != null && lp.getYaml() != null) {
						yamlSource = () -> new ByteArrayInputStream(lp.getYaml());
					} else {
						yamlSource = () -> loader.getResourceAsStream(resourceName);
					}

					try {
						// The root locale has no name of its own, so the configured fallback name
						// is passed as the expected locale name.
						String expectedLocaleName = Locale.ROOT.equals(locale) ? fallbackLocaleName : locale.toString();

						YamlResourceBundleUtil.ResourceBundleInfo rbi = YamlResourceBundleUtil.load(factory, expectedLocaleName, resourceName, yamlSource);

						// A null result falls through to the default Control loading below.
						if (rbi != null) {
							return rbi.resourceBundle;
						}
					} catch (IOException e) {
						// Failures for the root locale are rethrown without a printed stack trace.
						if (!Locale.ROOT.equals(locale)) {
							e.printStackTrace();
						}

						throw e;
					}
				}

				return super.newBundle(baseName, locale, format, loader, reload);
			}
		});
	}

	//============================================================================================
	// Locale stuff
	//============================================================================================

	public static Locale validateImportedYaml(byte[] devBundleData, ResourceBundleFactory<?> factory) throws IOException {
		// Clears the JVM-wide bundle cache, so later getBundle calls load their bundles again.
		ResourceBundle.clearCache();

		// No expected locale name is given here, so the locale is taken from the uploaded file
		// itself.
		YamlResourceBundleUtil.ResourceBundleInfo devBundle = YamlResourceBundleUtil.load(factory, null, "uploaded file", () -> new ByteArrayInputStream(devBundleData));
		Locale locale = LocaleUtil.valueOf(devBundle.localeName);

		if (locale == null) {
			throw new IOException("Unparseable locale name: \"" + devBundle.localeName + "\"");
		}

		// Rejects locales that may not be overridden, and steers the user toward a variant such as
		// en_US.
		if (!UiBundle.isOverridable(locale.toString())) {
			throw new IOException("Cannot override supported locale - Try creating a variant instead eg. en_US");
		}

		return locale;
	}

	public static Collection<LanguagePack> getLanguagePacks() {
		return ALL_LOCALES.values();
	}

	public static List<String> getAvailableHelpLocales() {
		// Returns the codes of enabled packs that have a help file, in map order.
		return ALL_LOCALES.values().stream().filter(languagePack -> languagePack.isEnabled() && languagePack.getHelpFile() != null).map(LanguagePack::getLocaleCode).collect(Collectors.toList());
	}

	/**
	 * True only when a pack exists for the exact name and is enabled.
	 */
	public static boolean isSelectableNonSpecialLocaleName(String localeName) {
		LanguagePack lp = ALL_LOCALES.get(localeName);
		return lp != null && lp.isEnabled();
	}

	//============================================================================================
	// String accessors
	//============================================================================================

	@Override
	public String getString(K key) {
		// A null key gives an empty string. A key missing from the bundle makes
		// ResourceBundle.getString throw MissingResourceException.
		return key != null ? resources.getString(key.toString()) : "";
	}

	@Override
	public String formatString(K key, Object ... args) {
		// Nested key-and-args values are formatted first and written back into the caller's args
		// array in place.
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof ResourceMessageFormatArgs) {
				@SuppressWarnings("unchecked")
				ResourceMessageFormatArgs<K> rmfArgs = (ResourceMessageFormatArgs<K>) args[i];
				args[i] = formatString(rmfArgs);
			}
		}
		// The pattern is formatted with this accessor's locale; for example, the pattern "{0}
		// items" with argument 3 gives "3 items".
		MessageFormat f = new MessageFormat(getString(key), locale);
		return f.format(args);
	}

	@Override
	public String formatString(ResourceMessageFormatArgs<K> keyAndArgs) {
		if (keyAndArgs == null) {
			return null;
		}

		if (!keyAndArgs.hasArgs()) {
			// Without args the string is returned as stored, so MessageFormat quoting and braces
			// are not processed.
			return getString(keyAndArgs.getKey());
		}

		return formatString(keyAndArgs.getKey(), keyAndArgs.getArgs());
	}

	public Locale getLocale() {
		return locale;
	}

	@Override
	public String getProperty(K key, PropertyKey property) {
		// Properties are available only when the bundle is a PropertyResourceBundle. Any other
		// bundle type yields null.
		if (resources instanceof PropertyResourceBundle) {
			@SuppressWarnings("unchecked")
			PropertyResourceBundle<K> prb = (PropertyResourceBundle<K>) resources;
			Object value = prb.getProperty(key, property);
			return value == null ? null : value.toString();
		}

		return null;
	}

	/**
	 * A later pack with a duplicate locale code replaces the earlier pack's value but keeps the
	 * earlier position.
	 */
	public static void setLanguagePacks(List<LanguagePack> languagePacks) {
		Map<String, LanguagePack> allLocales = new LinkedHashMap<>();

		for (LanguagePack lp : languagePacks) {
			allLocales.put(lp.getLocaleCode(), lp);
		}

		ALL_LOCALES = allLocales;
	}
}
