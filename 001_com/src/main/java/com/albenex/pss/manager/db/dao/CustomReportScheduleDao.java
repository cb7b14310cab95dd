/*
 * Stores custom report schedules, either merging an incoming list into existing rows or replacing
 * the stored set completely.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.CustomReportSchedule;

import java.util.List;

public class CustomReportScheduleDao extends DAO<CustomReportSchedule> {

    public CustomReportScheduleDao() {
        super(CustomReportSchedule.class);
    }

    public CustomReportSchedule get(long id) {
        return super.get(id);
    }

    /**
     * A schedule whose id finds a stored row has its name and configuration copied onto that row.
     * A schedule with no id, or whose id finds nothing, is saved as new.
     */
    public void saveOrUpdateAll(List<CustomReportSchedule> schedules) {
        schedules.forEach(x -> {
            if (x.getId() != null) {
                CustomReportSchedule schedule = get(x);
                if (schedule != null) {
                    schedule.setName(x.getName());
                    schedule.setCustomReportConfiguration(x.getCustomReportConfiguration());
                } else {
                    save(x);
                }
            } else {
                save(x);
            }
        });
    }

    public void replaceAll(List<CustomReportSchedule> schedules) {
        deleteAll();
        schedules.forEach(schedule -> save(schedule));
    }

}
