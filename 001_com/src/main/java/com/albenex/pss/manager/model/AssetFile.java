/*
 * Maps one named file inside a video file's asset set to a JPA entity, holding its name, byte
 * size, a content check flag and an ordered list of digests. It can be built directly from a name
 * and size, or copied from parsed metadata, which also carries the digests. The two lookup methods
 * search that digest list by digest type and creation stage, one returning the wrapper and the
 * other the bare digest.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.metadata.AssetFileMetadata;
import com.albenex.pss.manager.metadata.FileDigestMetadata;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

@Entity
public class AssetFile extends SerializableHibernateEntity implements FileSpaceObjectSubFile {

	private static final long serialVersionUID = -7907965337533176104L;
	private VideoFile videoFile;
	private String name;
	private long size;
	/**
	 * Starts false with the name-and-size constructor and true with the metadata constructor.
	 */
	private boolean contentOkay;
	private List<FileDigest> digests;

	/**
	 * No-argument constructor for the persistence provider, which then fills the properties
	 * through the getters and setters the annotations sit on.
	 */
	protected AssetFile() {
	}

	public AssetFile(VideoFile videoFile, String name, long size) {
		this.videoFile = videoFile;
		this.name = name;
		this.size = size;
		this.digests = new ArrayList<FileDigest>();
	}

	/**
	 * Copies name and size from the metadata and turns each digest entry into a FileDigest,
	 * keeping the metadata's order, so an asset with three digest entries starts with a
	 * three-element list.
	 */
	public AssetFile(VideoFile videoFile, AssetFileMetadata metadata) {
		this.videoFile = videoFile;
		name = metadata.getName();
		size = metadata.getSize();
		contentOkay = true;

		digests = new ArrayList<FileDigest>();
		for (FileDigestMetadata digestMetadata : metadata.getDigests()) {
			digests.add(new FileDigest(digestMetadata.getWhenCreated(), digestMetadata.getType(), digestMetadata.getDigest()));
		}
	}

	@NotNull
	@ManyToOne
	@JoinColumn(name = "video_file_id")
	public VideoFile getVideoFile() {
		return videoFile;
	}

	protected void setVideoFile(VideoFile videoFile) {
		this.videoFile = videoFile;
	}

	@NotNull
	@Column(length = 255)
	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public boolean isContentOkay() {
		return contentOkay;
	}

	public void setContentOkay(boolean contentOkay) {
		this.contentOkay = contentOkay;
	}

	/**
	 * Digests are stored as embedded values in the asset_file_digest table, keyed by
	 * asset_file_id, and the idx column keeps their list order across loads.
	 */
	@ElementCollection
	@JoinTable(name = "asset_file_digest", joinColumns = @JoinColumn(name = "asset_file_id", nullable = false))
	@OrderColumn(name = "idx", nullable = false)
	public List<FileDigest> getDigests() {
		return digests;
	}

	public void addDigest(FileDigest digest) {
		digests.add(digest);
	}

	protected void setDigests(List<FileDigest> digests) {
		this.digests = digests;
	}

	/**
	 * Returns the first digest whose type and creation stage both match, compared by identity; if
	 * nothing matches, including an empty list, the result is null.
	 */
	public FileDigest findAssetFileDigest(final Digest.DigestType requiredDigestType, final FileDigest.WhenCreated requiredWhenCreated) {
		return digests.stream()
				.filter(d -> requiredDigestType == d.getDigestType() && requiredWhenCreated == d.getWhenCreated())
				.findFirst()
				.orElse(null);
	}

	/**
	 * Unwraps findAssetFileDigest, passing a missing match through as null instead of failing.
	 */
	public Digest findDigest(final Digest.DigestType requiredDigestType, final FileDigest.WhenCreated requiredWhenCreated) {
		FileDigest videoFileDigest = findAssetFileDigest(requiredDigestType, requiredWhenCreated);
		return videoFileDigest == null ? null : videoFileDigest.getDigest();
	}
}
