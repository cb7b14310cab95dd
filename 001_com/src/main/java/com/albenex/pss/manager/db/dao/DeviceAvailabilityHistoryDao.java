/*
 * Streams device availability history within a date range to a processor supplied by the caller
 * instead of returning a list.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.DeviceAvailabilityHistory;
import com.albenex.pss.manager.model.DeviceAvailabilityHistory_;

import java.util.Date;

import org.hibernate.query.criteria.JpaCriteriaQuery;

public class DeviceAvailabilityHistoryDao extends DAO<DeviceAvailabilityHistory> {

    public DeviceAvailabilityHistoryDao() {
        super(DeviceAvailabilityHistory.class);
    }

    /**
     * Both bounds are inclusive, so rows stamped exactly at startDate or endDate are included.
     * Rows are ordered by timestamp ascending and passed through the no-joins processing path; the
     * query sets up no fetch joins.
     */
    public void deviceAvailabilityReport(Date startDate, Date endDate, QueryResultProcessor<DeviceAvailabilityHistory> processor) {
        JpaCriteriaQuery<DeviceAvailabilityHistory> query = buildCriteriaQuery((cb, cq, r, predicates) -> {
            predicates.add(
                    cb.and(
                            cb.greaterThanOrEqualTo(r.get(DeviceAvailabilityHistory_.timestamp), startDate),
                            cb.lessThanOrEqualTo(r.get(DeviceAvailabilityHistory_.timestamp), endDate)
                    )
            );
            cq.orderBy(cb.asc(r.get(DeviceAvailabilityHistory_.timestamp)));
        });
        processResultsWithNoJoinsByCriteria(query, processor);

    }
}
