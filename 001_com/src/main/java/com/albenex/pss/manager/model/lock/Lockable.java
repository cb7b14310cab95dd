package com.albenex.pss.manager.model.lock;

import com.albenex.pss.manager.model.VideoFile;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

/**
 * The key under which an object is locked for editing (see LockManager): the kind of object and
 * its id. Keys of the same kind and id are equal.
 */
public class Lockable implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Type {
		VIDEO_FILE("video file"),
		INCIDENT("incident");

		/**
		 * Used by toString, so it reads as lock messages show it.
		 */
		private final String description;

		private Type(String description) {
			this.description = description;
		}
	}

	private final Type type;
	private final long id;

	public Lockable(Type type, long id) {
		this.type = type;
		this.id = id;
	}

	/**
	 * The keys of saved video files.
	 */
	public static HashSet<Lockable> createSet(Collection<VideoFile> videoFiles) {
		// Equal keys collapse, so files with the same id give one entry.
		HashSet<Lockable> set = new HashSet<>();
		for (VideoFile videoFile : videoFiles) {
			set.add(new Lockable(Type.VIDEO_FILE, videoFile.getId()));
		}
		return set;
	}

	public Type getType() {
		return type;
	}

	public long getId() {
		return id;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Unlike the other models, the instanceof test lets a subclass equal a Lockable with the
		// same type and id.
		if (!(o instanceof Lockable)) return false;
		Lockable other = (Lockable) o;
		return type == other.type && id == other.id;
	}

	@Override
	public int hashCode() {
		// Matches equals, since only the type and id are hashed.
		return Objects.hash(type, id);
	}

	/**
	 * As lock messages name it, e.g. "incident 12".
	 */
	@Override
	public String toString() {
		return type.description + " " + id;
	}
}
