package com.albenex.pss.rug;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Helper class to route userUI HTTP requests to request handlers
 *
 * To build a full mapping - add handler entries in a specific order
 * findHandler returns the first handler that matches.
 *
 */
public class UrlHandlerMap {
	private List<UrlHandlerEntry> entries = new ArrayList<UrlHandlerEntry>();

	public UrlHandlerMap(UrlHandlerEntry... urlEntries) {
		add(urlEntries);
	}

	/**
	 * Add entries to be matched when finding a handler for a url
	 */
	public UrlHandlerMap add(UrlHandlerEntry... urlMatches) {
		for (UrlHandlerEntry match : urlMatches) {
			entries.add(match);
		}
		return this;
	}

	/**
	 * Adds one entry per pattern, all pointing to the same handler, in array order.
	 */
	public UrlHandlerMap add(RugRequestHandler handler, Pattern[] patterns) {
		for (Pattern pattern : patterns) {
			add(new UrlHandlerEntry(pattern, handler));
		}
		return this;
	}	

	/**
	 * Find the first handler that matches the url and return it. 
	 * Returns null if no entry whos pattern matches the passed url was found.
	 */
	public RugRequestHandler findHandler(String url) {
		// strip leading / - simplifies later pattern matching
		if(url.startsWith("/") && url.length() > 1) {
			url = url.substring(1);
		}
		// find first matching entry
		for (UrlHandlerEntry entry : entries) {
			if (entry.matches(url)) {
				return entry.handler;
			}
		}
		return null;
	}

	public static class UrlHandlerEntry {
		final Pattern pattern;
		final RugRequestHandler handler;

		public UrlHandlerEntry(Pattern pattern, RugRequestHandler handler) {
			// Asserts only run when enabled, so nulls can get through otherwise.
			assert pattern != null;
			assert handler != null;
			this.pattern = pattern;
			this.handler = handler;
		}

		public boolean matches(String url) {
			return pattern.matcher(url).matches();
		}
	}
}
