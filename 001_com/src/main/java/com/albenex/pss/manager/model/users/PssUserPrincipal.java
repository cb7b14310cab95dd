package com.albenex.pss.manager.model.users;

import com.albenex.pss.manager.hibernate.HibernateJoinEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.Objects;

import org.hibernate.annotations.Immutable;

/**
 * One row of pss_user_principals: a principal that the user acts as, that is the user himself or a
 * group he belongs to, directly or through other groups. Queries join through it to find what a
 * user owns, shares or supervises by way of his groups. Written by native SQL only.
 */
@Entity
@Table(name = "pss_user_principals")
@Immutable
@IdClass(PssUserPrincipal.Key.class)
public class PssUserPrincipal implements HibernateJoinEntity {

	/**
	 * Half of the composite key. Key has to have a field of the same name holding the id of the
	 * referenced user or group.
	 */
	@Id
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id", nullable = false)
	private PssUserOrGroup user;

	/**
	 * The other half of the key; Key.principal must match it in the same way.
	 */
	@Id
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "principal_id", nullable = false)
	private PssUserOrGroup principal;

	// The two key columns as plain ids, for queries that select them
	@Column(name = "user_id", insertable = false, updatable = false)
	private Long userId;

	@Column(name = "principal_id", insertable = false, updatable = false)
	private Long principalId;

	/**
	 * For JPA. The entity is immutable, so Hibernate reads these rows but never writes them.
	 */
	protected PssUserPrincipal() {
	}

	/**
	 * The composite key: the ids of the user and of the principal.
	 */
	public static class Key implements Serializable {

		private static final long serialVersionUID = 1L;

		private Long user;
		private Long principal;

		public Key() {
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// instanceof also accepts subclasses of Key as equal when both ids match.
			if (!(o instanceof Key)) return false;
			Key other = (Key) o;
			return Objects.equals(user, other.user) && Objects.equals(principal, other.principal);
		}

		@Override
		public int hashCode() {
			return Objects.hash(user, principal);
		}
	}
}
