/*
 * Rewrites XML as plain text without parsing it. A transform is built by one of the static
 * factories with either a literal search string or a regex, and apply runs it over the whole text
 * or only over the text between the first opening tag of a named parent and its closing tag.
 * doApply performs the replacement for both paths.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Plain text or regex replacement on XML text, optionally limited to the content of a parent tag.
// apply() returns null when nothing matched.
public class DumbXmlTransform {

	private final String parentTagOpen;
	private final String parentTagClose;
	private final String searchText;
	private final Pattern searchPattern;
	private final String replaceText;
	
	private DumbXmlTransform(String parentTag, String searchText, String searchPattern, String replaceText) {
		// Exactly one of searchText and searchPattern is set by the factories; these checks run
		// only when the JVM has assertions enabled.
		assert searchText == null || searchPattern == null;
		assert StringUtil.isNotEmpty(searchText) || StringUtil.isNotEmpty(searchPattern);
		assert replaceText != null;
		// Only the tag prefix is stored, so an opening tag with attributes after its name still
		// matches.
		parentTagOpen = parentTag == null ? null : "<" + parentTag;
		parentTagClose = parentTag == null ? null : "</" + parentTag;
		this.searchText = searchText;
		this.searchPattern = searchPattern == null ? null : Pattern.compile(searchPattern);
		this.replaceText = replaceText;
	}
	
	public static DumbXmlTransform replace(String searchText, String replaceText) {
		return replace(null, searchText, replaceText);
	}
	
	public static DumbXmlTransform replace(String parentTag, String searchText, String replaceText) {
		return new DumbXmlTransform(parentTag, searchText, null, replaceText);
	}
	
	public static DumbXmlTransform replacePattern(String searchPattern, String replaceText) {
		return replacePattern(null, searchPattern, replaceText);
	}
	
	public static DumbXmlTransform replacePattern(String parentTag, String searchPattern, String replaceText) {
		return new DumbXmlTransform(parentTag, null, searchPattern, replaceText);
	}

	public String apply(String text) {
		String result = null;
		if (parentTagOpen == null) {
			result = doApply(text, searchText, searchPattern, replaceText);
		} else {
			// Only the first occurrence of the parent tag is handled. For replace("Name", "a",
			// "b") on <Name x>cat</Name>, i ends at 8 just after the first >, the close tag is
			// found at 11, "cat" becomes "cbt" and the text is reassembled around it.
			int i = text.indexOf(parentTagOpen);
			if (i != -1) {
				int j = text.indexOf("/>", i);
				i = text.indexOf(">", i) + 1;
				// Skip a self-closing parent tag, it has no content to search.
				if (j < 0 || j > i) {
					j = text.indexOf(parentTagClose, i);
					String searchSpace = text.substring(i, j);
					searchSpace = doApply(searchSpace, searchText, searchPattern, replaceText);
					if (searchSpace != null) {
						result = text.substring(0, i) + searchSpace + text.substring(j);
					}
				}
			}
		}
		
		return result;
	}
	
	private String doApply(String text, String searchText, Pattern searchPattern, String replaceText) {
		String result = null;
		if (searchText != null) {
			if (text.indexOf(searchText) != -1) {
				result = text.replace(searchText, replaceText);
			}
		} else {
			Matcher matcher = searchPattern.matcher(text);
			if (matcher.find()) {
				// Unlike the literal path, replaceAll treats $ and backslash in replaceText as
				// group references and escapes.
				result = matcher.replaceAll(replaceText);
			}
		}
		return result;
	}
}
