package com.albenex.pss.manager.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;

/**
 * A digest value and the algorithm that made it. Written as text in the form "SHA-256:0aff..."
 * (see toString), which DigestController.parseDigestType reads back.
 */
public class Digest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored by ordinal (audit_log, video_file_digest, asset_file_digest): append new types at
	 * the end.
	 */
	public enum DigestType {
		/**
		 * Declaration order fixes the stored ordinals: MD5 is 0 and JWS_WRAPPER is 4. Reordering
		 * would change what stored rows mean.
		 */
		MD5("MD5"),
		SHA_1("SHA-1"),
		SHA_256("SHA-256"),
		CRC32("CRC32"),
		/**
		 * Not a hash: the bytes are the JSON of a signed JWS wrapper of the file's hash.
		 */
		JWS_WRAPPER("JWS");

		private final String defaultName;

		private DigestType(String defaultName) {
			this.defaultName = defaultName;
		}

		/**
		 * The algorithm's standard (JCA) name, e.g. "SHA-256".
		 */
		public String getDefaultName() {
			return defaultName;
		}

		/**
		 * True when the name is this type's constant or standard name, ignoring case, hyphens and
		 * underscores: "SHA-256", "SHA_256", "sha256" all name SHA_256.
		 */
		public boolean matches(String name) {
			if (name == null) {
				return false;
			}
			// Both sides are normalised, so "sha-256" matches the constant name SHA_256.
			String n = normalise(name);
			return n.equals(normalise(name())) || n.equals(normalise(defaultName));
		}

		private static String normalise(String name) {
			// Locale.ROOT keeps upper-casing independent of the default locale, where some locales
			// map letters differently.
			return name.trim().replace("-", "").replace("_", "").toUpperCase(Locale.ROOT);
		}
	}

	public final DigestType type;
	/**
	 * Kept as given, not copied, so a caller that changes the array changes this digest too.
	 */
	public final byte[] digest;

	public Digest(DigestType type, byte[] digest) {
		this.type = type;
		this.digest = digest;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Digest)) return false;
		Digest other = (Digest) o;
		// Arrays are compared by content. A null type equals only a null type.
		return type == other.type && Arrays.equals(digest, other.digest);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: built from the type and the array's content hash.
		return 31 * (type == null ? 0 : type.hashCode()) + Arrays.hashCode(digest);
	}

	/**
	 * The type's standard name, a colon and the digest in lower-case hex.
	 */
	@Override
	public String toString() {
		// encodeHex gives lower-case hex, so bytes 0x0a, 0xff of SHA_256 give "SHA-256:0aff". A
		// null digest gives "SHA-256:" with nothing after the colon.
		return (type == null ? "null" : type.getDefaultName()) + ":"
				+ (digest == null ? "" : new String(Hex.encodeHex(digest)));
	}
}
