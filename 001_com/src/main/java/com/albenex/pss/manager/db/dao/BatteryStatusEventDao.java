/*
 * Streams battery status events whose timestamps fall between two server-local dates, oldest
 * first, to a caller-supplied processor. Both dates go through DateUtil.fromServerLocalDate before
 * comparison, and both bounds are inclusive.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.BatteryStatusEvent;
import com.albenex.pss.manager.model.BatteryStatusEvent_;
import com.albenex.pss.util.DateUtil;

import java.time.LocalDate;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class BatteryStatusEventDao extends DAO<BatteryStatusEvent> {
    public BatteryStatusEventDao() {
        super(BatteryStatusEvent.class);
    }

    public void processBatteryStatusEvents(LocalDate startDate, LocalDate endDate, QueryResultProcessor<BatteryStatusEvent> queryResultProcessor) {
        JpaCriteriaQuery<BatteryStatusEvent> criteriaQuery = buildCriteriaQuery(
                (builder, criteriaQuery1, root, predicates) -> {
                    predicates.add(builder.greaterThanOrEqualTo(root.get(BatteryStatusEvent_.timestamp), DateUtil.fromServerLocalDate(startDate)));
                    predicates.add(builder.lessThanOrEqualTo(root.get(BatteryStatusEvent_.timestamp), DateUtil.fromServerLocalDate(endDate)));
                    criteriaQuery1.orderBy(builder.asc(root.get(BatteryStatusEvent_.timestamp)));
                }
        );
        processResultsWithNoJoinsByCriteria(criteriaQuery, queryResultProcessor);
    }
}
