/*
 * Base DAO for entity types stored as a single row. load and loadLocked fetch that row with a
 * criteria query that adds no conditions, and save asserts that no row exists yet.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.LockModeType;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;

public abstract class SingletonDAO<E extends HibernateEntityBase> extends DAO<E> {

  protected SingletonDAO(final Class<E> entityClass) {
    super(entityClass);
  }

  @Override
  public void save(final E entity) {

    // The check runs only when assertions are enabled.
    assert !exists();

    super.save(entity);
  }

  public E load() {
    return findUniqueByCriteria(
            buildCriteriaQuery(
                    (final HibernateCriteriaBuilder cb, final JpaCriteriaQuery<E> q, final JpaRoot<E> r, final Predicates p) -> {
                    }));

  }

  /**
   * Same query as load, but it takes a PESSIMISTIC_WRITE lock on the row for the rest of the
   * transaction.
   */
  public E loadLocked() {
    return findUniqueByCriteria(
            buildCriteriaQuery(
                    (final HibernateCriteriaBuilder cb, final JpaCriteriaQuery<E> q, final JpaRoot<E> r, final Predicates p) -> {
                    }),
            LockModeType.PESSIMISTIC_WRITE);
  }

  public boolean exists() {

    return countByCriteria() > 0;
  }

}
