/*
 * Reads and writes ReportJob rows: it creates jobs with a unique short signature, picks the next
 * job to run or to purge, and lists jobs per file space or per scheduled report. Most queries skip
 * rows whose deletionTime is set, which works as a soft delete; the file-space listing does not.
 * Scheduled-report queries share one builder that adds the deletion and scheduledReport predicates
 * before the caller's own. The latest-report lookup uses a grouped subquery to pick one job per
 * scheduled report.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportJob_;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.StandardBasicTypes;

public class ReportJobDao extends DAO<ReportJob>
{
    private static final int SIG_LENGTH = 5;
    private static final Log LOG = Log.makeLog();

    public ReportJobDao()
    {
        super(ReportJob.class);
    }

    public ReportJob get(long id)
    {
        return super.get(id);
    }

    /**
     * Lists all non-deleted jobs newest first, using the fetch-join variant of the finder.
     */
    public List<ReportJob> find()
    {
        JpaCriteriaQuery<ReportJob> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(
                    builder.isNull(root.get(ReportJob_.deletionTime))
            );
            criteriaQuery.orderBy(builder.desc(root.get(ReportJob_.creationTime)));
        });
        return findByCriteriaWithFetchJoins(query);
    }

    /**
     * Filters only on file space and the optional id criteria, so soft-deleted jobs are included;
     * a null idCriteria adds no id condition.
     */
    public List<ReportJob> find(FileSpace filespace, int limit, ObjectIdCriteria idCriteria)
    {
        JpaCriteriaQuery<ReportJob> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(builder.equal(root.get(ReportJob_.fileSpace), filespace));
            if (idCriteria != null)
            {
                predicates.add(idCriteria.getPredicate(builder, criteriaQuery, root.get(ReportJob_.id)));
            }
        });
        return findByCriteria(query, limit);
    }

    public void add(ReportJob job)
    {
        assignSignature(job);
        save(job);
    }

    /**
     * Repeats until the job has a signature. Each pass generates a candidate and counts report_job
     * rows already holding it with a native SQL count. Only a count of zero makes the candidate
     * the job's signature; otherwise a warning is logged and the loop tries again. A job that
     * arrives with a signature keeps it, because the loop body never runs.
     */
    private void assignSignature(ReportJob job)
    {
        while (job.getSignature() == null)
        {
            //Ensure no other report has this signature.
            String signature = StringUtil.generateSignature(SIG_LENGTH);
            Integer n = (Integer)
                    this.createSQLQuery("select count(*) as n from report_job where signature = :sig")
                            .addScalar("n", StandardBasicTypes.INTEGER)
                            .setParameter("sig", signature, StandardBasicTypes.STRING)
                            .uniqueResult();
            if (n == 0)
            {
                //Good, this one is unique.
                job.assignSignature(signature);
            }
            else
            {
                //Nope, already in use, regenerate.
                LOG.warn("Rejecting duplicate ReportJob signature %s", signature);
            }
        }
    }

    /**
     * Returns the oldest non-deleted job that is QUEUED or GENERATING, or null if there is none;
     * jobs already in GENERATING are eligible too.
     */
    public ReportJob getNextPending()
    {
        JpaCriteriaQuery<ReportJob> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(builder.isNull(root.get(ReportJob_.deletionTime)));
            predicates.add(root.get(ReportJob_.status).in(ReportJob.ReportStatus.QUEUED, ReportJob.ReportStatus.GENERATING));
            criteriaQuery.orderBy(builder.asc(root.get(ReportJob_.creationTime)));
        });
        List<ReportJob> jobs = findByCriteria(query, 1);
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    /**
     * Picks the oldest non-deleted job in CANCELLED, FAILED or READY that was created at or before
     * the cutoff, or null if none match. DateUtil.nDaysBefore computes the cutoff from now in the
     * default time zone and locale; with minAgeDays 30, only jobs created 30 or more days back
     * qualify.
     */
    public ReportJob getAutopurgeCandidate(int minAgeDays)
    {
        Date minCreationTime = DateUtil.nDaysBefore(DateUtil.getNow(), minAgeDays, TimeZone.getDefault(), Locale.getDefault());
        EnumSet<ReportJob.ReportStatus> deletableStates = EnumSet.of(ReportJob.ReportStatus.CANCELLED, ReportJob.ReportStatus.FAILED, ReportJob.ReportStatus.READY);
        JpaCriteriaQuery<ReportJob> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(builder.isNull(root.get(ReportJob_.deletionTime)));
            predicates.add(builder.lessThanOrEqualTo(root.get(ReportJob_.creationTime), minCreationTime));
            predicates.add(root.get(ReportJob_.status).in(deletableStates));
            criteriaQuery.orderBy(builder.asc(root.get(ReportJob_.creationTime)));
        });
        List<ReportJob> jobs = findByCriteria(query, 1);
        return jobs.isEmpty() ? null : jobs.get(0);
    }

    /**
     * The empty lambda leaves only the shared deletion and scheduledReport filters and sets no
     * order.
     */
    public List<ReportJob> getForScheduledReport(ScheduledReport scheduledReport)
    {
        JpaCriteriaQuery<ReportJob> query = buildScheduledReportsCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
        }, scheduledReport);
        return findByCriteria(query);
    }

    /**
     * Restricts the query to finished jobs of one scheduled report, newest first, and hands
     * batchSize and retain to findByCriteria with that ordering.
     */
    public List<ReportJob> getForScheduledReportPurge(ScheduledReport scheduledReport, int retain, int batchSize)
    {
        EnumSet<ReportJob.ReportStatus> deletableStates = EnumSet.of(ReportJob.ReportStatus.CANCELLED, ReportJob.ReportStatus.FAILED, ReportJob.ReportStatus.READY);
        JpaCriteriaQuery<ReportJob> query = buildScheduledReportsCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(root.get(ReportJob_.status).in(deletableStates));
            criteriaQuery.orderBy(builder.desc(root.get(ReportJob_.creationTime)));
        }, scheduledReport);
        return findByCriteria(query, batchSize, retain);
    }

    /**
     * The base predicates are added before queryFunction runs, so the caller's lambda adds to them
     * and can set the ordering.
     */
    protected JpaCriteriaQuery<ReportJob> buildScheduledReportsCriteriaQuery(CriteriaQueryFunctionWithPredicates<ReportJob> queryFunction, ScheduledReport scheduledReport)
    {
        return super.buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
        {
            predicates.add(builder.isNull(root.get(ReportJob_.deletionTime)));
            predicates.add(builder.equal(root.get(ReportJob_.scheduledReport), scheduledReport));
            queryFunction.apply(builder, criteriaQuery, root, predicates);
        });
    }

    /**
     * The subquery groups non-deleted READY jobs by scheduled report and keeps the highest id in
     * each group; the outer query loads exactly those jobs. The isNotNull condition leaves out
     * jobs with no scheduled report.
     */
    public Map<Long, ReportJob> getLatestReportJobsForScheduledReports()
    {
        List<ReportJob> jobs = findByCriteria(buildCriteriaQuery((builder, query, root, predicates) ->
        {
            JpaSubQuery<Long> subquery = query.subquery(Long.class);
            JpaRoot<ReportJob> report = subquery.from(ReportJob.class);
            subquery.select(builder.max(report.get(ReportJob_.id)))
                    .where(
                            report.get(ReportJob_.deletionTime).isNull(),
                            report.get(ReportJob_.scheduledReport).isNotNull(),
                            report.get(ReportJob_.status).equalTo(ReportJob.ReportStatus.READY)
                    )
                    .groupBy(report.get(ReportJob_.scheduledReport));
            predicates.add(root.get(ReportJob_.id).in(subquery));
        }));
        Map<Long, ReportJob> reportJobs = new HashMap<>();
        // Keyed by scheduled report id. The subquery yields one id per scheduled report, so each
        // key should appear once; if a key repeated, the last job put would win.
        jobs.stream().forEach(j -> reportJobs.put(j.getScheduledReportId(), j));
        return reportJobs;
    }
}
