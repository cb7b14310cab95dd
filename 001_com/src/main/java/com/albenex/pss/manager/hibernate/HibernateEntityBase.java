package com.albenex.pss.manager.hibernate;

import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.hibernate.proxy.HibernateProxy;

/**
 * Identity rules: while unsaved, an entity equals only itself, through a transient identity
 * object; once saved it equals anything with the same ID, and a kept transient identity holds its
 * hash code steady.
 */
@MappedSuperclass
public abstract class HibernateEntityBase implements IHibernateEntity {
	/**
	 * Shared across all entities so that separately loaded copies of one row pick up the same
	 * transient identity.
	 */
	private static TransientIdCacheMap transientIdCacheMap = new TransientIdCacheMap();

	protected Long id;

	protected Long version;

	protected Object transientId;

	protected boolean transientIdValid;

	protected HibernateEntityBase() {
	}

	/**
	 * Plain entities refuse Java serialization; only subclasses that override this may be
	 * serialised.
	 */
	private void writeObject( ObjectOutputStream out) {
		throw new Error( "A Serializable HibernateEntity must extend SerializableHibernateEntity; " + getClass() + " does not" );
	}
	
	private void readObject(ObjectInputStream in) {
		throw new Error( "A Serializable HibernateEntity must extend SerializableHibernateEntity; " + getClass() + " does not" );
	}

	@Transient
	public abstract Long getId();

	@Transient
	public abstract Long getVersion();

	@Override
	public void setId(final Long id) {
		this.id = id;
	}

	/**
	 * Copies the identity state as well as the ID, so the copy compares equal to the source; null
	 * resets to an unsaved entity.
	 */
	public void copyIdFrom(HibernateEntityBase entity) {
		if (entity != null) {
			id = entity.getId();
			transientId = entity.transientId;
			transientIdValid = entity.transientIdValid;
		} else {
			id = null;
			transientId = null;
			transientIdValid = false;
		}
	}

	public void setVersion(final Long version) {
		this.version = version;
	}

	/*
	 * The contract for equals()
	 * ------------------------------------
	 * 1. Is it reflexive? That is, is x.equals(x) true for all non-null x?
	 * 2. Is it symmetric? That is, does x.equals(y) have the same boolean value as y.equals(x) for all non-null x and y?
	 * 3. Is it transitive? That is, for all non-null x, y and z, does x.equals(y) imply that y.equals(z) implies x.equals(z)?
	 * 4. Is it consistent? That is, will the value of x.equals(y) change over time, provided that the values of x and y don't
	 * change?
	 * 5. Is it true that x.equals(null) is always false?
	 */
	@Override
	public final boolean equals(final Object obj) {
		if (obj == this)
			return true;
		if (!(obj instanceof HibernateEntityBase))
			return false;
		final HibernateEntityBase entity = (HibernateEntityBase) obj;
		// Resolved before deciding, so a copy loaded from the database can inherit a transient
		// identity recorded while it was unsaved.
		validateTransientId();
		if (transientId != null) {
			// If we are in memory and they are in database then they can't be equal
			entity.validateTransientId();
			return entity.transientId != null && transientId.equals(entity.transientId);
		} else {
			Long id = getId();
			if (id != null) { // We are in the database
				return entity.getId() != null && id.equals(entity.getId());
			} else
				// Both transient
				return false;
		}
	}

	/**
	 * @return true if "equals(obj)" is true AND the version numbers are equal.
	 */
	public boolean equalAndSameVersion(final Object obj) {
		return equals(obj) && ObjectUtil.areEqual(version, ((HibernateEntityBase) obj).getVersion());
	}

	/*
	 * The contract for hashCode()
	 * -------------------------------------------------
	 * 1. If two objects are equal according to the equals(Object) method then calling the hashCode method on each of the two
	 * objects must produce the same integer result.
	 * 2. It is not required that if two objects are unequal according to the equals(Object) method, then calling the hashCode
	 * method on each of the two objects must produce distinct integer results. However, the programmer should be aware that
	 * producing distinct integer results for unequal objects may improve the performance of hash tables.
	 */
	@Override
	public int hashCode() {
		validateTransientId();
		if (transientId != null) {
			return transientId.hashCode();
		} else {
			Long id = getId();
			if (id != null) {
				return id.hashCode();
			} else {
				// Hashing an unsaved entity fixes its identity here, so the hash stays the same
				// after an ID is assigned.
				transientId = newTransientId();
				return transientId.hashCode();
			}
		}
	}

	// Identity used while the entity has no database ID; kept in the cache map once the ID is assigned
	protected Object newTransientId() {
		return new Object();
	}

	/**
	 * Runs once per object; with an ID it adopts any transient identity the cache holds for that
	 * ID.
	 */
	private void validateTransientId() {
		if (!transientIdValid) {
			assert transientId == null;
			Long id = getId();
			if (id != null) {
				transientId = transientIdCacheMap.getTransientId(id);
			}
			transientIdValid = true;
		}
	}

	/**
	 * Called as the ID is assigned: if a transient identity already exists, it is recorded against
	 * the ID so other copies share it.
	 */
	public void databaseIdAssigned(Long id) {
		assert id != null;
		if (transientId == null) {
			transientIdValid = true;
		} else {
			assert transientIdValid;
			transientIdCacheMap.setTransientId(id, transientId);
		}
	}

	@Transient
	public boolean isTransient() {
		Long id = getId();
		return id == null;
	}

	// Clears the database identity so the entity is treated as new
	public void makeTransient() {
		id = null;
		version = null;
		transientId = null;
		transientIdValid = false;
	}

	/**
	 * Stops this ID from carrying a transient identity, so equality falls back to the ID alone;
	 * the entity must already have an ID.
	 */
	public void dropTransientIdentity() {
		assert id != null;
		transientIdCacheMap.clearTransientId(id);
		transientId = null;
		transientIdValid = true;
	}

	public static Class<?> getNonProxyClass(final IHibernateEntity entity) {
		Class<?> ret;
		// Walk up past Hibernate lazy-loading proxy subclasses
		for (ret = entity.getClass(); HibernateProxy.class.isAssignableFrom(ret); ret = ret.getSuperclass())
			;
		return ret;
	}

}
