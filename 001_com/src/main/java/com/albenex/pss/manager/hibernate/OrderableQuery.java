package com.albenex.pss.manager.hibernate;

import jakarta.persistence.criteria.Order;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaSubQuery;

/**
 * A criteria query or subquery that an ordering can be applied to, so one method can order either.
 */
public interface OrderableQuery {

	/**
	 * Replaces any ordering that the query already has.
	 */
	void orderBy(Order... orders);

	/**
	 * Lets code that orders a top-level query also order a subquery.
	 */
	class CriteriaQueryWrapper implements OrderableQuery {
		private final JpaCriteriaQuery<?> query;

		public CriteriaQueryWrapper(JpaCriteriaQuery<?> query) {
			this.query = query;
		}

		@Override
		public void orderBy(Order... orders) {
			query.orderBy(orders);
		}
	}

	/**
	 * Applies the ordering to the subquery itself, not to the query that holds it.
	 */
	class SubQueryWrapper implements OrderableQuery {
		private final JpaSubQuery<?> query;

		public SubQueryWrapper(JpaSubQuery<?> query) {
			this.query = query;
		}

		@Override
		public void orderBy(Order... orders) {
			query.orderBy(orders);
		}
	}
}
