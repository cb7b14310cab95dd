/*
 * Queries and maintains Apn records through the DAO base's criteria helpers, treating priority as
 * a rank sorted ascending. deleteAndAdjustPriority keeps the ranks contiguous. For example,
 * deleting the apn at priority 2 from ranks 1,2,3,4 moves 3 to 2 and 4 to 3, then removes it,
 * leaving 1,2,3. findById and findByMccAndMnc each expect at most one match.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.Apn;
import com.albenex.pss.manager.model.Apn_;

import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class ApnDao extends DAO<Apn> {

	/**
	 * Protected, so it can only be constructed from this package or a subclass.
	 */
	protected ApnDao() {
		super(Apn.class);
	}

	public List<Apn> findAllByPriority() {
		JpaCriteriaQuery<Apn> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			criteriaQuery.orderBy(builder.asc(root.get(Apn_.priority)));
		});

		return findByCriteria(query);
	}

	public int count() {
		JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			criteriaQuery.select(builder.count(root));
		}, Long.class);
		// The count query yields a Long, which is narrowed to int here.
		return findUniqueResult(query).intValue();
	}

	public Apn findById(long id) {
		JpaCriteriaQuery<Apn> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			where.add(root.get(Apn_.id).equalTo(id));
		});
		return findUniqueByCriteria(query);
	}

	public Apn findByMccAndMnc(final String mcc, final String mnc) {
		JpaCriteriaQuery<Apn> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			where.add(root.get(Apn_.mobileCountryCode).equalTo(mcc));
			where.add(root.get(Apn_.mobileNetworkCode).equalTo(mnc));
		});
		return findUniqueByCriteria(query);
	}

	public void deleteAndAdjustPriority(Apn apn) {
		// Selects only rows ranked after the deleted apn. Rows before it keep their priority.
		JpaCriteriaQuery<Apn> query = buildCriteriaQuery((builder, criteriaQuery, root, where) -> {
			where.add(builder.greaterThan(root.get(Apn_.priority), apn.getPriority()));
		});

		// move every lower priority apn up one place
		processResultsWithNoJoinsByCriteriaQuery(query, (lowerPriorityApn) -> {
			lowerPriorityApn.setPriority(lowerPriorityApn.getPriority() - 1);
		});
		// The apn is deleted after the shift. Its own priority was used to pick which rows moved.
		delete(apn);

	}

}
