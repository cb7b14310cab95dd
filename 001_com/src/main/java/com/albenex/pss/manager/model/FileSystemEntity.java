package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateJoinEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.Immutable;

/**
 * One row of object_id_list: an object id in a numbered batch, which a query then uses as an
 * "id in (list)" condition (see ObjectListDao). Written by native SQL only.
 */
@Entity
@Table(name = "object_id_list")
@Immutable
@IdClass(FileSystemEntity.Key.class)
public class FileSystemEntity implements HibernateJoinEntity {

	/**
	 * Several lists can share the table: each list has its own batch_id, and a query picks its
	 * list by it.
	 */
	@Id
	@Column(name = "batch_id", nullable = false)
	private int batchId;

	@Id
	@Column(name = "object_id", nullable = false)
	private long objectId;

	protected FileSystemEntity() {
	}

	/**
	 * The composite key: batch and object id.
	 */
	public static class Key implements Serializable {

		private static final long serialVersionUID = 1L;

		private int batchId;
		private long objectId;

		/**
		 * JPA needs a public no-arg constructor for the key class.
		 */
		public Key() {
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof Key)) return false;
			Key other = (Key) o;
			// Both parts count: one object id may appear in many batches.
			return batchId == other.batchId && objectId == other.objectId;
		}

		@Override
		public int hashCode() {
			// Matches equals: hashes both parts.
			return Objects.hash(batchId, objectId);
		}
	}
}
