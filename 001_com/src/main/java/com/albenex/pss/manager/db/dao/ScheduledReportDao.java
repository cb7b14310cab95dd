/*
 * Loads and stores ScheduledReport rows. Every lookup that returns reports forces the lazy
 * customReportSchedule association to load with Hibernate.initialize, so callers can read it after
 * the query returns. Listings share initQuery, which drops soft-deleted rows and orders by
 * creation time, and findAndInitialise, which runs a query and initialises each result.
 * getNextPending picks one due report, using one due time for hourly or minute frequencies and
 * another for all other frequencies.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.HibernateEntity_;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.ScheduledReport_;
import com.albenex.pss.manager.model.TimePeriod;
import com.albenex.pss.manager.model.TimePeriod_;
import com.albenex.pss.manager.model.reports.ReportType;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;

public class ScheduledReportDao extends DAO<ScheduledReport>
{
    public ScheduledReportDao()
    {
        super(ScheduledReport.class);
    }

    /**
     * Same lookup as the parent's get, with the schedule initialised when the result is not null.
     */
    @Override
    public ScheduledReport get(ScheduledReport scheduledReport) {
        ScheduledReport report = super.get(scheduledReport);
        if (report != null) {
            Hibernate.initialize(report.getCustomReportSchedule());
        }
        return report;
    }

    /**
     * A report is due when it is enabled, not deleted and its nextPeriodEnd has been reached. HOUR
     * and MINUTE frequencies compare against now; every other period compares against
     * currentNonHourlyPeriod. For example, an hourly report ending at 10:00 is due when now is
     * 10:05, but a daily report is due only once currentNonHourlyPeriod is at or past its end. A
     * row with a null period matches neither branch, because SQL comparisons with null are never
     * true.
     */
    public ScheduledReport getNextPending(LocalDateTime now, LocalDateTime currentNonHourlyPeriod) {
        JpaCriteriaQuery<ScheduledReport> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.isNull(root.get(ScheduledReport_.deletionTime)),
                    builder.isTrue(root.get(ScheduledReport_.enabled)),
                    builder.or(
                            builder.and(
                                    builder.lessThanOrEqualTo(root.get(ScheduledReport_.nextPeriodEnd), now),
                                    builder.or(
                                            builder.equal(root.get(ScheduledReport_.frequency).get(TimePeriod_.period),
                                                    TimePeriod.Period.HOUR),
                                            builder.equal(root.get(ScheduledReport_.frequency).get(TimePeriod_.period),
                                                    TimePeriod.Period.MINUTE))),
                            builder.and(
                                    builder.lessThanOrEqualTo(root.get(ScheduledReport_.nextPeriodEnd),
                                            currentNonHourlyPeriod),
                                    builder.and(
                                            builder.notEqual(root.get(ScheduledReport_.frequency).get(TimePeriod_.period),
                                                    TimePeriod.Period.HOUR),
                                            builder.notEqual(root.get(ScheduledReport_.frequency).get(TimePeriod_.period),
                                                    TimePeriod.Period.MINUTE)))));
            criteriaQuery.orderBy(builder.asc(root.get(ScheduledReport_.creationTime)));
        });
        // When several reports are due, the one created first is returned.
        ScheduledReport report = findUniqueByCriteria(query, 1);
        if (report != null) {
            Hibernate.initialize(report.getCustomReportSchedule());
        }
        return report;
    }

    public void add(ScheduledReport scheduledReport)
    {
        save(scheduledReport);
    }

    /**
     * Unlike findAll, this does not filter on deletionTime, so a soft-deleted report is still
     * returned by id.
     */
    public ScheduledReport getById(long id)
    {
        JpaCriteriaQuery<ScheduledReport> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
                predicates.add(builder.equal(root.get(HibernateEntity_.id), id)));
        ScheduledReport report = findUniqueByCriteria(query);
        if (report != null) {
            Hibernate.initialize(report.getCustomReportSchedule());
        }
        return report;
    }

    /**
     * Matches only on the schedule, so soft-deleted reports are included; results come in creation
     * order.
     */
    public List<ScheduledReport> findAllByCustomSchedule(CustomReportSchedule schedule) {
        JpaCriteriaQuery<ScheduledReport> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(ScheduledReport_.customReportSchedule), schedule));
            criteriaQuery.orderBy(builder.asc(root.get(ScheduledReport_.creationTime)));
        });
        List<ScheduledReport> reports = findByCriteria(query);
        if (reports != null) {
            reports.forEach(x -> Hibernate.initialize(x.getCustomReportSchedule()));
        }
        return reports;
    }

    /**
     * Overrides the parent's findAll to drop soft-deleted reports, order by creation time and
     * initialise each schedule.
     */
    @Override
    public List<ScheduledReport> findAll() {
        return findAndInitialise(buildCriteriaQuery(this::initQuery));
    }

    /**
     * Adds the type restriction after the shared deletion filter and ordering.
     */
    public List<ScheduledReport> findAllOfType(Collection<ReportType> types) {
        JpaCriteriaQuery<ScheduledReport> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            initQuery(builder, criteriaQuery, root, predicates);
            predicates.add(builder.in(root.get(ScheduledReport_.type), types));
        });
        return findAndInitialise(query);
    }

    private void initQuery(HibernateCriteriaBuilder builder,
                           JpaCriteriaQuery<ScheduledReport> criteriaQuery,
                           JpaRoot<ScheduledReport> root, Predicates predicates) {
        predicates.add(builder.isNull(root.get(ScheduledReport_.deletionTime)));
        criteriaQuery.orderBy(builder.asc(root.get(ScheduledReport_.creationTime)));
    }

    private List<ScheduledReport> findAndInitialise(JpaCriteriaQuery<ScheduledReport> query) {
        List<ScheduledReport> reports = findByCriteria(query);
        if (reports != null) {
            reports.forEach(x -> Hibernate.initialize(x.getCustomReportSchedule()));
        }
        return reports;
    }
}
