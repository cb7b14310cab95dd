/*
 * Command-line tool that carries an existing translation over to a new set of English strings. It
 * loads the old English, old translated and new English key-to-text maps; without a third argument
 * the new English comes from CreateEnVariantLocale.constructOriginalStringMap. For each new key it
 * picks either a translation reused from the same key or from an old key with matching English, or
 * the new English text as a placeholder, and records a comment explaining the choice. It writes
 * three YAML files: the full result with comments, only the new keys, and only the changed
 * messages with comments. It exits with 0 on success and 1 on any Throwable.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;
import com.google.common.io.LineReader;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableObject;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class TranslationUpdater {
	public static void main(String[] args) {
		try {
			if (args.length < 2 || args.length > 3) {
				throw new Error("Usage: TranslationUpdate <old-english-yaml> <old-translated-yaml> [<new-yaml>]");
			}

			// The English files must have "en" (any case) as their top-level key. The translated
			// file may use any key, and that key is captured as the output locale.
			LinkedHashMap<String, String> oldEnglishMap = loadYamlStringMap(new File(args[0]), "en", null);
			MutableObject<String> locale = new MutableObject<>();
			LinkedHashMap<String, String> oldTranslatedMap = loadYamlStringMap(new File(args[1]), null, locale);
			LinkedHashMap<String, String> newEnglishMap;

			if (args.length == 2) {
				newEnglishMap = CreateEnVariantLocale.constructOriginalStringMap();
			} else {
				newEnglishMap = loadYamlStringMap(new File(args[2]), "en", null);
			}

			// These reverse indexes map English text to its key. putIfAbsent keeps the first key
			// in file order when several keys share the same text.
			HashMap<String, String> oldEnMessageToKey = new HashMap<>();
			HashMap<String, String> oldLowerEnMessageToKey = new HashMap<>();

			for (Map.Entry<String, String> oldEntry : oldEnglishMap.entrySet()) {
				oldLowerEnMessageToKey.putIfAbsent(oldEntry.getValue().toLowerCase(), oldEntry.getKey());
				oldEnMessageToKey.putIfAbsent(oldEntry.getValue(), oldEntry.getKey());
			}

			LinkedHashMap<String, String> newTranslatedMap = new LinkedHashMap<>();
			HashSet<String> newKeys = new HashSet<>();
			HashSet<String> changedKeys = new HashSet<>();
			HashMap<String, String> comments = new HashMap<>();

			for (Map.Entry<String, String> newEntry : newEnglishMap.entrySet()) {
				String newKey = newEntry.getKey();
				String newEnValue = newEntry.getValue();
				String oldTranslatedValue = oldTranslatedMap.get(newKey);
				String oldEnValue = oldEnglishMap.get(newKey);
				String newValue;
				String comment = null;

				// Handles a renamed key: the new key is absent from both old files, but its
				// English text matches some old English text when case is ignored.
				if (oldEnValue == null && oldTranslatedValue == null && oldLowerEnMessageToKey.containsKey(newEnValue.toLowerCase())) {
					String oldKey = oldEnMessageToKey.get(newEnValue);               // Prefer exact matches first...
					if (oldKey == null) oldKey = oldLowerEnMessageToKey.get(newEnValue.toLowerCase());

					oldTranslatedValue = oldTranslatedMap.get(oldKey);
					oldEnValue = oldEnglishMap.get(oldKey);

					assert oldEnValue != null;

					if (oldTranslatedValue == null) {
						newValue = newEnValue;
						comment = "Key missing in old translation\n(key changed " + oldKey + "->" + newKey + ")";
						newKeys.add(newKey);
					} else if (StringUtil.areEqual(newEnValue, oldEnValue)) {
						// When the old key still exists in the new English, the translation is
						// copied to the extra key rather than treated as a rename.
						if (newEnglishMap.containsKey(oldKey)) {
							comment = "New key " + newKey + "\n(copied translation from " + oldKey + ")";
						} else {
							comment = "(key changed " + oldKey + "->" + newKey + ")";
						}

						newValue = oldTranslatedValue;
					} else {
						if (newEnglishMap.containsKey(oldKey)) {
							comment = "Case changes:\n" + oldEnValue + "\n->\n" + newEnValue + "\nNew key " + newKey + "\n(copied translation from " + oldKey + ")";
						} else {
							comment = "Case changes:\n" + oldEnValue + "\n->\n" + newEnValue + "\n(key changed " + oldKey + "->" + newKey + ")";
						}

						newValue = oldTranslatedValue;
					}
				} else if (oldEnValue != null) {
					if (oldTranslatedValue == null) {
						newValue = newEnValue;
						comment = "Key missing in old translation " + newKey;
						newKeys.add(newKey);
					} else if (StringUtil.areEqual(newEnValue, oldEnValue)) {
						newValue = oldTranslatedValue;
					} else if (StringUtil.areEqualIgnoringCase(newEnValue, oldEnValue)) {
						newValue = oldTranslatedValue;
						comment = "Case changes:\n" + oldEnValue + "\n->\n" + newEnValue;
					} else {
						comment = "Message changed:\n" + oldEnValue + "\n->\n" + newEnValue;
						newValue = oldTranslatedValue;
						changedKeys.add(newKey);
					}
				} else {
					newValue = newEnValue;
					comment = "New key " + newKey + "\nEnglish: " + newEnValue;
					newKeys.add(newKey);
				}

				newTranslatedMap.put(newKey, newValue);

				if (comment != null) {
					comments.put(newKey, comment);
				}
			}

			// The full result is also printed to standard output.
			String yaml = createYaml(newTranslatedMap, comments, locale.getValue());
			// Each file name includes the locale and the current time in milliseconds, so repeated
			// runs write separate files.
			File outputFile = new File("c:\\temp\\UiBundle_" + locale.getValue() + "_full_" + System.currentTimeMillis() + ".yaml");

			System.out.println(yaml);
			IoUtil.writeUtf8File(outputFile, yaml);
			System.err.println("Wrote full YAML to " + outputFile);

			// retainAll on the copy's key view removes the entries of unlisted keys and keeps the
			// original order.
			LinkedHashMap<String, String> newEntryMap = new LinkedHashMap<String, String>(newTranslatedMap);
			newEntryMap.keySet().retainAll(newKeys);

			// The new-keys file gets no comments, because their English values are already shown
			// as the placeholder values.
			String newYaml = createYaml(newEntryMap, null, locale.getValue());
			outputFile = new File("c:\\temp\\UiBundle_" + locale.getValue() + "_new_" + System.currentTimeMillis() + ".yaml");
			IoUtil.writeUtf8File(outputFile, newYaml);
			System.err.println("Wrote new keys to " + outputFile);

			LinkedHashMap<String, String> changedEntryMap = new LinkedHashMap<String, String>(newTranslatedMap);
			changedEntryMap.keySet().retainAll(changedKeys);

			String changedYaml = createYaml(changedEntryMap, comments, locale.getValue());
			outputFile = new File("c:\\temp\\UiBundle_" + locale.getValue() + "_changed_" + System.currentTimeMillis() + ".yaml");
			IoUtil.writeUtf8File(outputFile, changedYaml);
			System.err.println("Wrote changed keys to " + outputFile);

			System.exit(0);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	@SuppressWarnings("resource")
	private static String createYaml(LinkedHashMap<String, String> entries, HashMap<String, String> comments, String locale) throws IOException {
		String noCommentYaml = UiBundle.mapToYaml(entries, locale);

		StringBuilder sb = new StringBuilder();
		try (StringReader sr = new StringReader(noCommentYaml)) {
			String s;
			LineReader lr = new LineReader(sr);

			while ((s = lr.readLine()) != null) {
				if (comments != null) {
					int colon = s.indexOf(':');

					if (colon != -1) {
						String key = s.substring(0, colon).trim();
						String comment = comments.get(key);

						if (comment != null) {
							for (String line : comment.split("\n")) {
								sb.append("    # ");
								sb.append(line);
								sb.append('\n');
							}
						}
					}
				}

				sb.append(s);
				sb.append('\n');
			}
		}

		return sb.toString();
	}

	/**
	 * Reads a file holding exactly one YAML document, which must be a map with one entry whose key
	 * is the locale name and whose value maps string keys to values. SafeConstructor limits
	 * parsing to standard YAML types. The locale check ignores case, so "EN" is accepted for "en".
	 * The locale name is returned before the value type is checked. Non-string values are turned
	 * to text with toString, keeping the document's key order.
	 */
	public static LinkedHashMap<String, String> loadYamlStringMap(File f, String expectedLocaleName, MutableObject<String> retLocaleName) throws IOException {
		LinkedHashMap<String, String> entries = new LinkedHashMap<>();

		try (FileInputStream is = new FileInputStream(f)) {
			Yaml yaml = new Yaml(new SafeConstructor(new LoaderOptions()));
			Iterator<?> documents = yaml.loadAll(is).iterator();

			if (!documents.hasNext()) {
				throw new IOException("Empty document");
			}

			Object data = documents.next();
			if (documents.hasNext()) {
				throw new IOException("Multiple documents");
			}

			if (!(data instanceof Map)) {
				throw new IOException("The file was expected to be a map, but a " + data.getClass().getSimpleName() + " was received.\nEnsure a valid YAML file has been submitted and try again.");
			}

			Map<?, ?> document = (Map<?, ?>) data;

			if (document.size() != 1) {
				throw new IOException("Expected document Map to have a single entry, got: " + document.size());
			}

			Map.Entry<?, ?> langEntry = (Map.Entry<?, ?>) document.entrySet().iterator().next();

			if (!(langEntry.getKey() instanceof String)) {
				throw new IOException("Expected language key to be a String, got: " + langEntry.getKey().getClass().getSimpleName());
			}

			String localeName = (String) langEntry.getKey();

			if (expectedLocaleName != null && !expectedLocaleName.toLowerCase().equals(localeName.toLowerCase())) {
				throw new IOException("Expected language key to be " + expectedLocaleName + ", got: " + localeName);
			}

			if (retLocaleName != null) {
				retLocaleName.setValue(localeName);
			}

			if (!(langEntry.getValue() instanceof Map)) {
				throw new IOException("Expected language value to be a Map, got: " + langEntry.getValue().getClass().getSimpleName());
			}

			Map<?, ?> strings = (Map<?, ?>) langEntry.getValue();

			for (Map.Entry<?, ?> stringEntry : strings.entrySet()) {
				entries.put(stringEntry.getKey().toString(), stringEntry.getValue().toString());
			}
		}

		return entries;
	}
}
