package com.albenex.pss.manager.model.users;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * A partition of users, groups and devices: a user in a silo sees only the users, devices and
 * shares of his own silo; a user in no silo sees all of them.
 */
@Entity
@Table(name = "silo")
public class Silo extends SerializableHibernateEntity {

	/**
	 * Not stored; Hibernate loads silos through the no-argument constructor below.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Stored by ordinal. A deleted silo is kept for the records that name it.
	 */
	public enum SiloState {
		ENABLED, DELETED
	}

	/**
	 * Not stored: stands, in filters, for "in no silo" (id -1), compared by reference.
	 */
	public static final Silo NO_SILO = new Silo();

	static {
		NO_SILO.setId(-1L);
		// Without a name, toString would return null for this constant.
		NO_SILO.name = "";
	}

	private String name;
	private SiloState state = SiloState.ENABLED;

	public Silo() {
	}

	/**
	 * Whether something in the given silo (null: in none) may be seen from the restricting silo
	 * (null: no restriction). NO_SILO restricts to things in no silo.
	 */
	public static boolean isSiloVisible(Silo silo, Silo restrictToSilo) {
		if (restrictToSilo == null) {
			return true;
		}
		// Compared by reference, so only this shared constant means "in no silo"; another Silo
		// with id -1 falls through to equals.
		if (restrictToSilo == NO_SILO) {
			// Null and NO_SILO both mean "in no silo".
			return silo == null || silo == NO_SILO;
		}
		// A null silo is not visible once a real silo restricts.
		return restrictToSilo.equals(silo);
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@NotNull
	public SiloState getState() {
		return state;
	}

	protected void setState(SiloState state) {
		this.state = state;
	}

	@Transient
	public boolean isDeleted() {
		return state == SiloState.DELETED;
	}

	public void setDeleted() {
		state = SiloState.DELETED;
	}

	/**
	 * Sets the name and, unless null, the state.
	 */
	public Silo update(String name, SiloState state) {
		this.name = name;
		// A null state keeps the current one, so renaming a deleted silo leaves it deleted.
		if (state != null) {
			this.state = state;
		}
		return this;
	}

	@Override
	public String toString() {
		return name;
	}
}
