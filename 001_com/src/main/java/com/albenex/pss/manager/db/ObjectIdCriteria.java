/*
 * Callback contract that builds a criteria predicate on an object-id path for a Hibernate criteria
 * query.
 */
package com.albenex.pss.manager.db;

import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public interface ObjectIdCriteria {
    public <J> Predicate getPredicate(HibernateCriteriaBuilder cb, JpaCriteriaQuery<J> query, Path<Long> objectId);
}
