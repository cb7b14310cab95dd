package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.util.StringUtil;

/**
 * Represents a requested locale and the locale of the server.
 * The requested locale falls back to the server locale when none is given;
 * its language and region parts are separated by an underscore, such as en_GB.
 */
public class CFLocale {

	private final String requestedLocale;
	private final String serverLocale;
	
	/**
	 * A null requested locale falls back to the server locale, so requestedLocale is never null
	 * unless serverLocale is null too.
	 */
	public CFLocale(String requestedLocale, String serverLocale) {
		this.requestedLocale = requestedLocale == null ? serverLocale : requestedLocale;
		this.serverLocale = serverLocale;
	}

	public String getRequestedLocale() { return requestedLocale; }

	/**
	 * This only checks for an underscore. For example "en_GB" gives true and "en" gives false.
	 */
	public boolean isRegionCodePresent() { return requestedLocale.contains("_"); }
	
	/**
	 * Splitting "en_GB" gives "en". A value with no underscore is returned whole, so "fr" stays
	 * "fr".
	 */
	public String getRequestedLanguageCode() { return requestedLocale.split("_")[0]; }
	
	public String getServerLocale() { return serverLocale; }
	
	/**
	 * This compares the full strings, so "en" and "en_GB" count as different.
	 */
	public boolean isRequestedAndServerLocaleTheSame() { return StringUtil.areEqual(requestedLocale, serverLocale); }

	/**
	 * Both locales are the same, so isRequestedAndServerLocaleTheSame is true unless serverLocale
	 * is null.
	 */
	public static CFLocale fromServerLocale(String serverLocale) {
		return new CFLocale(serverLocale, serverLocale);
	}
	
	@Override
	public String toString() { return "CFLocale[requestedLocale=" + requestedLocale + ", serverLocale=" + serverLocale + "]"; }
		
		
}
