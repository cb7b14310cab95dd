package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteConnectionHistory;
import com.albenex.pss.manager.model.vds.VdsSiteConnectionHistory_;

import java.util.Date;
import java.util.List;

import org.hibernate.query.criteria.JpaCriteriaQuery;

/**
 * Reads connection history for a VDS site account. It can return the single most recent entry, or
 * the entries whose start date falls in a range, in chronological order.
 */
public class VdsSiteConnectionHistoryDao extends DAO<VdsSiteConnectionHistory> {

    public VdsSiteConnectionHistoryDao() {
        super(VdsSiteConnectionHistory.class);
    }

    /**
     * Sorting by start date in descending order with a limit of one returns the newest entry. If
     * the site has no history, no row matches.
     */
    public VdsSiteConnectionHistory latest(VdsSiteAccount site) {
        final JpaCriteriaQuery<VdsSiteConnectionHistory> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(VdsSiteConnectionHistory_.vdsSiteAccount), site));
            criteriaQuery.orderBy(criteriaBuilder.desc(root.get(VdsSiteConnectionHistory_.startDate)));
        });
        return findUniqueByCriteria(query, 1);
    }

    public List<VdsSiteConnectionHistory> find(VdsSiteAccount site, Date startDate, Date endDate) {
        final JpaCriteriaQuery<VdsSiteConnectionHistory> query = buildCriteriaQuery((criteriaBuilder, criteriaQuery, root, predicates) -> {
            predicates.add(criteriaBuilder.equal(root.get(VdsSiteConnectionHistory_.vdsSiteAccount), site));
            // between includes both ends, so entries starting exactly at startDate or endDate are
            // returned.
            predicates.add(criteriaBuilder.between(root.get(VdsSiteConnectionHistory_.startDate), startDate, endDate));
            // Results come back oldest first, in the reverse of latest's ordering.
            criteriaQuery.orderBy(criteriaBuilder.asc(root.get(VdsSiteConnectionHistory_.startDate)));
        });
        return findByCriteria(query);
    }


}
