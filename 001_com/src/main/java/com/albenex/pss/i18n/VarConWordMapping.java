/*
 * Rewrites spelling between two English variants word by word. The constructor reads a word-list
 * file and keeps, for each source-variant spelling, the first target-variant spelling that differs
 * from it; addReplacement adds pairs directly. translate scans the text, skips anything inside
 * braces such as MessageFormat placeholders, and replaces whole alphabetic words found in the map,
 * following the capitalisation of the original. translate reuses one StringBuilder field and
 * clears it at the start of each call.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

public class VarConWordMapping {
	public enum VarConLanguage {
		UK,
		US,
		CANADA,
		AUS
	}

	private VarConLanguage sourceLang;
	private VarConLanguage targetLang;
	private HashMap<String, String> wordMap = new HashMap<>();
	private StringBuilder sb = new StringBuilder();

	public VarConWordMapping(VarConLanguage source, VarConLanguage target) throws IOException {
		this.sourceLang = source;
		this.targetLang = target;
		loadLists();
	}

	public void addReplacement(String oldWord, String newWord) {
		// Both words are lower-cased, because lookups use the lower-cased word and matchCase
		// restores the original capitalisation.
		wordMap.put(oldWord.toLowerCase(), newWord.toLowerCase());
	}

	/**
	 * Copies unchanged text lazily: copiedUpTo marks how far the output has caught up. If nothing
	 * was replaced, the original string itself is returned. For example, with colour mapped to
	 * color, "COLOUR {colour}" gives "COLOR {colour}".
	 */
	public String translate(String val) {
		int len = val.length();
		sb.setLength(0);

		int wordStart = -1;
		int braceCount = 0;
		int copiedUpTo = 0;

		// The loop runs one step past the end and uses a space as a sentinel, so a word that ends
		// the string is still closed and looked up.
		for (int i = 0; i <= len; i++) {
			char c = i < len ? val.charAt(i) : ' ';

			// Brace depth is counted, so text inside nested placeholders is skipped as well.
			if (c == '{') {
				braceCount++;
			} else if (c == '}') {
				braceCount--;
			} else if (braceCount == 0) {
				if (Character.isAlphabetic(c)) {
					if (wordStart == -1) {
						wordStart = i;
					}
				} else if (wordStart != -1) {
					String word = val.substring(wordStart, i);
					String wordLower = word.toLowerCase();
					String replacement = wordMap.get(wordLower);

					if (replacement != null) {
						replacement = matchCase(replacement, word);

						if (copiedUpTo < wordStart) {
							sb.append(val.substring(copiedUpTo, wordStart));
						}

						sb.append(replacement);

						copiedUpTo = i;
					}

					wordStart = -1;
				}
			}
		}

		if (copiedUpTo == 0) {
			return val;
		}

		if (copiedUpTo < len) {
			sb.append(val.substring(copiedUpTo, len));
		}

		return sb.toString();
	}

	/**
	 * Counts the leading capital letters. With none, the word stays lower case; when every letter
	 * is a capital, the word is upper-cased; otherwise it goes through StringUtil.capitalise.
	 */
	private String matchCase(String lowerWord, String original) {
		int upperCount = 0;

		while (upperCount < original.length() && Character.isUpperCase(original.charAt(upperCount))) {
			upperCount++;
		}

		if (upperCount == 0) {
			return lowerWord;
		}

		if (upperCount == original.length()) {
			return lowerWord.toUpperCase();
		}

		return StringUtil.capitalise(lowerWord);
	}

	/**
	 * Blank lines and lines starting with "#" are skipped; every other line goes to parseEntry.
	 */
	private void loadLists() throws IOException {
		HashSet<String> processed = new HashSet<>();

		try (BufferedReader r = IoUtil.utf8BufferedReader(findVarConFile())) {
			while (true) {
				String line = r.readLine();
				if (line == null) {
					break;
				}

				if (!StringUtil.isEmpty(line) && !line.startsWith("#")) {
					parseEntry(line, processed);
				}
			}
		}
	}

	/**
	 * Text after '|' is ignored. The rest splits on '/' into parts of the form "codes: text".
	 * Codes are space-separated, where A is US, B is UK, C is CANADA and D is AUS, and any other
	 * code is ignored. For example, with source UK and target US, the line "A: color / B: colour"
	 * maps colour to color. Lines with fewer than two parts are skipped.
	 */
	private void parseEntry(String line, HashSet<String> processed) throws IOException {
		String sourceText = null;
		String targetText = null;

		int barIndex = line.indexOf('|');

		if (barIndex != -1) {
			line = line.substring(0, barIndex);
		}

		String[] bits = line.split("/");

		if (bits.length < 2) {
			return;
		}

		for (String bit : bits) {
			int colon = bit.indexOf(':');
			String text = bit.substring(colon + 1).trim();

			for (String langStr : bit.substring(0, colon).split(" ")) {
				VarConLanguage lang = null;

				switch (langStr) {
					case "A": { lang = VarConLanguage.US; break; }
					case "B": { lang = VarConLanguage.UK; break; }
					case "C": { lang = VarConLanguage.CANADA; break; }
					case "D": { lang = VarConLanguage.AUS; break; }
				}

				if (lang == sourceLang && sourceText == null) {
					sourceText = text;
				}

				if (lang == targetLang && targetText == null) {
					targetText = text;
				}
			}
		}

		// Only the first line that names a given source spelling counts, even when that line maps
		// the spelling to itself and so adds nothing.
		if (sourceText != null && processed.add(sourceText)) {
			if (sourceText != null && targetText != null && !sourceText.equals(targetText)) {
				wordMap.put(sourceText, targetText);
			}
		}
	}

	/**
	 * The file is resolved as varcon/varcon.txt under the JVM's working directory.
	 */
	public static File findVarConFile() {
		File cwd = new File(System.getProperty("user.dir"));

		return new File(new File(cwd, "varcon"), "varcon.txt");
	}
}
