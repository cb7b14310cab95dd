/*
 * Hibernate interceptor that gives entities their database ID on persist, tracks the highest ID
 * seen, and answers transience from the entity's null-ID check.
 */
package com.albenex.pss.manager.hibernate;

import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.Interceptor;
import org.hibernate.type.Type;

public class IdentityInterceptor implements org.hibernate.Interceptor {
	private final AtomicLong maxId = new AtomicLong();

	public boolean onPersist(final Object entity, final Object id, final Object[] state, final String[] propertyNames,
			final Type[] types) {
		if (entity instanceof HibernateEntityBase) {
			Long idLong = (Long) id;
			((HibernateEntityBase) entity).databaseIdAssigned(idLong);
			
			long idlong = idLong;
			// Raise maxId to idlong unless another thread has already set it higher
			for (long max; (max = maxId.get()) < idlong && !maxId.compareAndSet(max, idlong);)
				;
		}
		// Returning false tells Hibernate the entity state was not modified.
		return false;
	}

	@Override
	public Boolean isTransient(Object entity) {
		if (entity instanceof HibernateEntityBase)
			return ((HibernateEntityBase) entity).isTransient();
		else
			return Interceptor.super.isTransient(entity);
	}

	public long getMaxId() {
		return maxId.get();
	}
}
