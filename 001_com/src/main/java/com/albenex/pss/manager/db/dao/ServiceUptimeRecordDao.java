package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ServiceUptimeRecord;

import java.util.Date;

public class ServiceUptimeRecordDao extends DAO<ServiceUptimeRecord>
{
    public ServiceUptimeRecordDao()
    {
        super(ServiceUptimeRecord.class);
    }

    // Returns the last recorded service up-time, or null if none has been recorded.
    public Date getEstimatedShutdownTime()
    {
        // There is expected to be a single tracker row, since findUniqueByCriteria is used with no
        // filter.
        ServiceUptimeRecord tracker = findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
        }));
        return tracker == null ? null : tracker.getLastKnownServiceUpTime();
    }

    // Inserts the initial record if missing and updates the latest up-time.
    public void recordServiceUp()
    {
        ServiceUptimeRecord tracker = findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicate) -> {
        }));
        // The first call creates the tracker row; later calls reuse it.
        if (tracker == null)
        {
            tracker = new ServiceUptimeRecord();
            save(tracker);
        }

        // Set after save, so the timestamp reaches the database only when the managed entity is
        // flushed.
        tracker.setLastKnownServiceUpTime(new Date());
    }
}
