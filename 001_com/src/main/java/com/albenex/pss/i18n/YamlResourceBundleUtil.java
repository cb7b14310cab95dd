package com.albenex.pss.i18n;

import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Supplier;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads and writes locale resource bundles as YAML files holding a single map from a locale name
 * to a map of string keys and values.
 */
public class YamlResourceBundleUtil {

	/**
	 * Saves the given ResourceAccessor into a YAML file.
	 * 
	 * @param <K> the key type
	 * @param locale the locale of the resource
	 * @param resources the resource accessor
	 * @param rootResources the resource accessor for the root locale. If the 
	 * locale is the root locale, this can be identical to resources.
	 * @param keys the array of keys to be saved from resources
	 * @param fallbackLocaleName the locale to be used when saving the ROOT locale
	 * @param file the output file
	 * @throws IOException error writing to file
	 */
	public static <K> void save(
			Locale locale, 
			ResourceAccessor<K> resources, 
			ResourceAccessor<K> rootResources, 
			K[] keys, 
			String fallbackLocaleName,
			File file) throws IOException {
		// The root locale writes every key; any other locale writes only keys whose value differs
		// from the root, so unchanged strings fall back to the root.
		final boolean isRoot = locale.equals(Locale.ROOT);
		final Map<String, String> strings = new LinkedHashMap<>(keys.length);
		for (K k : keys) {
			if (isRoot || !rootResources.getString(k).equals(resources.getString(k))) {
				strings.put(k.toString(), resources.getString(k).toString());
			}
		}
		
		// The file holds one top-level entry keyed by the locale name; root is saved under
		// fallbackLocaleName, which is what load later compares against.
		final Map<String, Map<String, String>> data = Collections.singletonMap(isRoot ? fallbackLocaleName : locale.toString(), strings);

		// The writer is closed in the finally block even when dumping fails, and a YAMLException
		// is rethrown as an IOException.
		final Writer writer = IoUtil.utf8Writer(file);
		try {
			final Yaml yaml = new Yaml();
			yaml.dump(data, writer);
		} catch (YAMLException e) {
			throw new IOException("Error saving " + (isRoot ? "ROOT" : locale) + " YAML to " + file, e);
		} finally {
			IoUtil.close(writer);
		}
	}
	
	/**
	 * Pairs a loaded bundle with the locale key read from the file, which may differ in case from
	 * the expected name.
	 */
	public static class ResourceBundleInfo {
		public final ResourceBundle resourceBundle;
		public final String localeName;
		
		public ResourceBundleInfo(final ResourceBundle resourceBundle, final String localeName) {
			this.resourceBundle = resourceBundle;
			this.localeName = localeName;
		}
	}
		
	/**
	 * Loads a ResourceBundle from the YAML file provided.
	 * 
	 * @param <B> the ResourceBundle type
	 * @param factory the factory used to provide, populate and complete the ResourceBundle
	 * @param expectedLocaleName the expected locale name, if null no validation is performed
	 * @param fileName the file to be loaded, only used for error messages
	 * @param yamlSource the stream supplier of the YAML file contents
	 * @return the created ResourceBundle with its locale name, or null if the source supplies no stream
	 * @throws IOException error parsing or missing locale resource bundle
	 */
	public static <B extends ResourceBundle> ResourceBundleInfo load(
			ResourceBundleFactory<B> factory,
			String expectedLocaleName,
			String fileName,
			Supplier<InputStream> yamlSource) throws IOException {
		final InputStream is = yamlSource.get();
		if (is == null) {
			return null;
		}
		
		try {		
			// SafeConstructor builds only plain maps, lists and scalars, so tags in the file
			// cannot create arbitrary Java objects.
			final Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
			// The loader is lazy; parse errors surface while iterating and are turned into
			// ParseException below.
			final Iterator<?> documents = yaml.loadAll(is).iterator();
			if (!documents.hasNext()){
				throw new IOException("Empty document"); 
			}
	
			final Object data = documents.next();
			// Exactly one YAML document is accepted; a second document is rejected instead of
			// being ignored.
			if (documents.hasNext()) {
				throw new IOException("Multiple documents");
			}
			
			if (!(data instanceof Map<?,?>)) {
				throw new IOException("The file was expected to be a map, but a " + (data != null ? data.getClass().getSimpleName() : "null") + " was received." + "\n" + "Ensure a valid YAML file has been submitted and try again.");
			}
			final Map<?, ?> document = (Map<?, ?>)data;
			// The single entry's key is the locale name, mirroring what save writes.
			if (document.size() != 1) {
				throw new IOException("Expected document Map to have a single entry, got: " + document.size());
			}
			final Map.Entry<?,?> langEntry = document.entrySet().iterator().next();
			if (!(langEntry.getKey() instanceof String)) {
				// A null key is not a String, so this message would itself fail with a
				// NullPointerException on a null key.
				throw new IOException("Expected language key to be a String, got: " + langEntry.getKey().getClass().getSimpleName());
			}
			final String localeName = (String)langEntry.getKey();
			// The comparison ignores case, so "en_gb" matches "en_GB".
			if (expectedLocaleName != null && !expectedLocaleName.toLowerCase().equals(localeName.toLowerCase())) {
				throw new IOException("Expected language key to be " + expectedLocaleName + ", got: " + localeName);
			}
			
			if (!(langEntry.getValue() instanceof Map)) {
				throw new IOException("Expected language value to be a Map, got: " + (langEntry.getValue() != null ? langEntry.getValue().getClass().getSimpleName() : "null"));
			}
			
			final Map<?, ?> strings = (Map<?, ?>)langEntry.getValue();
			
			final B resourceBundle = factory.create();
			for (Map.Entry<?,?> stringEntry : strings.entrySet()) {
				if (!(stringEntry.getKey() instanceof String)) {
					throw new IOException("Expected string key " + stringEntry.getKey() + " to be a String, got: " + stringEntry.getKey().getClass().getSimpleName());
				}
				final String key = (String)stringEntry.getKey();
				// Unquoted YAML scalars such as yes, 12 or 1.0 load as Boolean or numbers, so they
				// are rejected with a hint to quote them.
				if (!(stringEntry.getValue() instanceof String)) {
					throw new IOException("The value for key " + key + " is being interpreted as " + (stringEntry.getValue() != null ? stringEntry.getValue().getClass().getSimpleName() : "null") + " and not text. " + "\n" + "Try surrounding this value in quotation marks or apostrophes.");
				}
				final String value = stringEntry.getValue().toString();
				
				factory.set(resourceBundle, key, value);
			}
			
			// Called only after every key is set, letting the factory complete or validate the
			// bundle; it also receives the source in case it needs to reread it.
			factory.allKeysSet(resourceBundle, localeName, yamlSource);
	
			return new ResourceBundleInfo(resourceBundle, localeName);
		} catch (YAMLException e) {
			throw new ParseException(expectedLocaleName, fileName, e);
		} catch (IllegalArgumentException e) {
			throw new ParseException(expectedLocaleName, fileName, e);
		} finally {
			// The stream is closed on every path, including validation failures.
			IoUtil.close(is);
		}
	}
	
	/**
	 * Marks parse failures apart from other IOExceptions; the message names the expected locale
	 * when one was given.
	 */
	public static class ParseException extends IOException {
		private static final long serialVersionUID = 1L;

		public ParseException(String expectedLocaleName, String fileName, Throwable e) {
			super(msg(expectedLocaleName, fileName), e);
		}

		private static String msg(String expectedLocaleName, String fileName) {
			if (expectedLocaleName == null) {
				return "Error loading YAML from " + fileName;
			}
			return "Error loading " + expectedLocaleName + " YAML from " + fileName; 
		}
	}
	
}
