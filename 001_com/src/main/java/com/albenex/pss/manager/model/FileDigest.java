package com.albenex.pss.manager.model;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Arrays;

import org.hibernate.annotations.JdbcType;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;

/**
 * Embedded digest of a video or asset file (tables video_file_digest and asset_file_digest:
 * digest_bytes, digest_type, when_created), with the point at which it was made.
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class FileDigest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored by ordinal: append new values at the end.
	 */
	public enum WhenCreated {
		/** Made by the recorder as it recorded; covers the mdat box for MD5. */
		WHEN_PSS_RECORDED,
		/** Made of the file as it was stored after a download (and any conversion). */
		DOWNLOAD,
		/** Made of a file recorded by the server itself. */
		WHEN_RECORDED_LOCAL,
		/** Made of the original file as it was downloaded or imported, before conversion. */
		DOWNLOAD_ORIGINAL,
		/** Sent by the device along with the file. */
		FROM_DEVICE,
		/** The signed JWS wrapper that came with a download. */
		DOWNLOAD_SIGNATURE
	}

	/**
	 * Stored as an ordinal (see the getter), so new values go at the end of WhenCreated.
	 */
	private WhenCreated whenCreated;
	private Digest.DigestType digestType;
	/**
	 * The array passed in, not a copy. getDigestBytes and getDigest share it.
	 */
	private byte[] digestBytes;

	/**
	 * For JPA.
	 */
	protected FileDigest() {
	}

	public FileDigest(WhenCreated whenCreated, Digest.DigestType digestType, byte[] digestBytes) {
		this.whenCreated = whenCreated;
		this.digestType = digestType;
		this.digestBytes = digestBytes;
	}

	public FileDigest(WhenCreated whenCreated, Digest digest) {
		// digest must not be null. Its array is shared, not copied.
		this(whenCreated, digest.type, digest.digest);
	}

	/**
	 * Stored as an integer ordinal: reordering WhenCreated would change the meaning of stored
	 * rows.
	 */
	@JdbcType(IntegerJdbcType.class)
	public WhenCreated getWhenCreated() {
		return whenCreated;
	}

	protected void setWhenCreated(WhenCreated whenCreated) {
		this.whenCreated = whenCreated;
	}

	/**
	 * Stored as an integer ordinal, matching Digest's own note on DigestType order.
	 */
	@JdbcType(IntegerJdbcType.class)
	public Digest.DigestType getDigestType() {
		return digestType;
	}

	protected void setDigestType(Digest.DigestType digestType) {
		this.digestType = digestType;
	}

	public byte[] getDigestBytes() {
		return digestBytes;
	}

	protected void setDigestBytes(byte[] digestBytes) {
		this.digestBytes = digestBytes;
	}

	@Transient
	public Digest getDigest() {
		// A new Digest on each call, sharing this object's byte array.
		return new Digest(digestType, digestBytes);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FileDigest that = (FileDigest) o;
		// All three fields count: the same bytes recorded at two different points are two
		// different entries.
		return whenCreated == that.whenCreated && digestType == that.digestType && Arrays.equals(digestBytes, that.digestBytes);
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, so equal digests hash alike.
		int result = Arrays.hashCode(digestBytes);
		result = 31 * result + (digestType == null ? 0 : digestType.hashCode());
		result = 31 * result + (whenCreated == null ? 0 : whenCreated.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Gives text such as "DOWNLOAD SHA-256:0aff".
		return whenCreated + " " + getDigest();
	}
}
