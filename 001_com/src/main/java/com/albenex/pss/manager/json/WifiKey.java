/*
 * Holds a WiFi key type and its redacted text, and checks key text against the chosen security.
 * validate dispatches on security to a format check and throws a WifiKeyParseException whose
 * getRequiredFormat() states the expected format. Security types without a rule pass unchecked.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

public class WifiKey implements Serializable {
	private static final long serialVersionUID = -935333635010921945L;

	private WifiKeyType type;
	
	@JsonRedact
	private String text; // hex key, or ASCII passphrase

	protected WifiKey() {}
	
	public WifiKey(WifiKeyType type, String text) {
		this.type = type;
		this.text = text;
	}
	
	@Override
	public String toString() {
		// Prints only the key type; the key text is masked.
		return type + ":****";
	}
	
	public WifiKeyType getType() {
		return type;
	}
	
	public String getText() {
		return text;
	}
	
	/**
	 * WEP accepts 10 or 26 hex digits, for 40-bit or 104-bit keys. PSK accepts 8 to 63 printable
	 * ASCII characters. PEAP checks identity and password.
	 */
	public static void validate(WifiSecurity security, String text, String identity)
	throws WifiKeyParseException {
		
		switch (security) {
		case wep:
			validateWepKey(text);
			break;
		case wpa_psk:
		case wpa2_psk:
			validatePbkdf2Passphrase(text);
			break;
		case wpa2_peap_mschapv2:
			validateEapCredentials(identity, text);
			break;
		default:
			break;
		}
	}

	/** @throws WepKeyParseException if text is not a valid WEP key */
	private static void validateWepKey(String text) throws WepKeyParseException {
		// 40-bit or 104-bit key as hex digits
		if (text != null && (text.length() == 10 || text.length() == 26) && StringUtil.isHex(text))
			return;
		else throw new WepKeyParseException();
	}

	/** @throws Pbkdf2PassphraseParseException if text is not a valid PBKDF2SHA1 passphrase */
	private static void validatePbkdf2Passphrase(String text) throws Pbkdf2PassphraseParseException {
		// Example: "abc" fails on length, and an 8-character printable string passes.
		if (text != null && text.length() >= 8 && text.length() <= 63 && StringUtil.isPrintableAscii(text))
			return;
		else throw new Pbkdf2PassphraseParseException();
	}
	
	public static boolean validateIdentity(String identity) {
		// ASCII means one byte per character, so the limit is 255 characters.
		return identity != null && StringUtil.isAscii(identity) && identity.getBytes(StandardCharsets.UTF_8).length < 256;
	}
	
	public static boolean validatePassword(String password) {
		// The limit counts UTF-8 bytes, not characters, so "é" uses 2 of the 255.
		return password != null && password.getBytes(StandardCharsets.UTF_8).length < 256;
	}

	private static void validateEapCredentials(String identity, String password)
	throws WifiKeyParseException {

		// Identity is checked before password, so only the first failure is reported.
		if (!validateIdentity(identity)) {
			throw new WifiKeyParseException() {
				@Override public String getRequiredFormat() { return "0-255 ASCII characters"; }};
		}
		if (!validatePassword(password)) {
			throw new WifiKeyParseException() {
				@Override public String getRequiredFormat() { return "0-255 bytes"; }};
		}
	}

	/**
	 * Each subclass reports its expected format; the anonymous ones in validateEapCredentials do
	 * so inline.
	 */
	public static abstract class WifiKeyParseException extends Exception {
		private static final long serialVersionUID = 1L;
		public abstract String getRequiredFormat();
	}

	public static class WepKeyParseException extends WifiKeyParseException {
		private static final long serialVersionUID = 1L;
		@Override public String getRequiredFormat() { return "10 or 26 hexadecimal digits"; }
	}

	public static class Pbkdf2PassphraseParseException extends WifiKeyParseException {
		private static final long serialVersionUID = 1L;
		@Override public String getRequiredFormat() { return "8-63 ASCII characters"; }
	}
}
