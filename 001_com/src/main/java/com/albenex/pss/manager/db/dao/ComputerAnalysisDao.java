package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.ComputerAnalysisJobFilter;
import com.albenex.pss.manager.model.ComputerAnalysisJob_;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFile_;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaListJoin;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;

/**
 * DAO for analysis jobs; several lookups fetch device, owner and incident eagerly so callers can
 * use them outside the session.
 */
public class ComputerAnalysisDao extends DAO<ComputerAnalysisJob> {

    public ComputerAnalysisDao() {
        super(ComputerAnalysisJob.class);
    }

    /**
     * Wraps the caller's query function so every query built here left-joins device, owner and
     * incident; left joins keep jobs whose relations are null.
     */
    protected JpaCriteriaQuery<ComputerAnalysisJob> buildCriteriaQueryWithJoins(final CriteriaQueryFunctionWithPredicates<ComputerAnalysisJob> queryFunction) {
        return super.buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            root.fetch(ComputerAnalysisJob_.device, JoinType.LEFT);
            root.fetch(ComputerAnalysisJob_.owner, JoinType.LEFT);
            root.fetch(ComputerAnalysisJob_.incident, JoinType.LEFT);
            queryFunction.apply(builder, criteriaQuery, root, predicates);
        });
    }

    /**
     * Retrieve the job with the given id. Fetch owner, device and incident.
     *
     * @param id Job's id.
     * @return Job with given id.
     */
    public ComputerAnalysisJob findWithJoins(final Long id) {
        final JpaCriteriaQuery<ComputerAnalysisJob> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> predicates.add(builder.equal(root.get(ComputerAnalysisJob_.id), id)));
        return findUniqueByCriteria(query);
    }

    /**
     * Owner is initialised inside the lock so the returned job can be used without lazy loading
     * later.
     */
    @Override
    public ComputerAnalysisJob getLocked(final ComputerAnalysisJob entity) {
        final ComputerAnalysisJob result = super.getLocked(entity);
        if (result != null) {
            // Make sure the owner is retrieved as well
            Hibernate.initialize(result.getOwner());
        }
        return result;
    }

    /**
     * Gets next analysis job in queue which is in an active state and not belonging to the given set of ignored ids.
     *
     * @param ignoreIds Ignored ids.
     * @return Next analysis job in queue.
     */
    public ComputerAnalysisJob getNextPending(final Collection<Long> ignoreIds) {
        // Only the id is selected first so the limit applies to plain rows, then the full job with
        // its collections is loaded separately.
        final JpaCriteriaQuery<Long> query = buildCriteriaQuery(
                (builder, criteriaQuery, root, predicates) -> {
                    predicates.add(root.get(ComputerAnalysisJob_.state).in(
                            ComputerAnalysisJob.AnalysisState.QUEUED,
                            ComputerAnalysisJob.AnalysisState.UPLOADING,
                            ComputerAnalysisJob.AnalysisState.UPLOADED,
                            ComputerAnalysisJob.AnalysisState.READY,
                            ComputerAnalysisJob.AnalysisState.TRANSCODING,
                            ComputerAnalysisJob.AnalysisState.ANALYSING));
                    // Select job's ids only rather than whole jobs
                    criteriaQuery.select(root.get(ComputerAnalysisJob_.id));
                    // An empty IN list is skipped because it would produce an invalid or
                    // match-nothing predicate.
                    if (!ignoreIds.isEmpty()) {
                        predicates.add(builder.not(root.get(ComputerAnalysisJob_.id).in(ignoreIds)));
                    }
                    // Oldest job first, giving first-come processing of the queue.
                    criteriaQuery.orderBy(builder.asc(root.get(ComputerAnalysisJob_.jobCreationTimeStamp)));
                },
                Long.class);
        // Get the id of result alone
        final Long id = findUniqueResult(query, 1);
        if (id != null) {
            return findForExecution(id);
        } else {
            return null;
        }
    }

    /**
     * Gets an individual job
     *
     * @param id Job's id.
     * @return Job for execution.
     */
    public ComputerAnalysisJob findForExecution(final Long id) {
        // Device and video files, and each file, are initialised so the job can be executed after
        // the session ends.
        final ComputerAnalysisJob job = findWithJoins(id);
        if (job != null) {
            Hibernate.initialize(job.getDevice());
            Hibernate.initialize(job.getVideoFiles());
            job.getVideoFiles().forEach(Hibernate::initialize);
        }
        return job;
    }

    /**
     * Finds all jobs relevant to given filter.
     *
     * @param filter Filter for jobs.
     * @return List of jobs matching the filter.
     */
    public List<ComputerAnalysisJob> find(final ComputerAnalysisJobFilter filter) {

        // A null state list means the filter selects no states, so the query is skipped and an
        // empty list returned.
        final List<ComputerAnalysisJob.AnalysisState> states = calculateAnalysisStates(filter);
        if (states == null) {
            return Collections.emptyList();
        }

        final JpaCriteriaQuery<ComputerAnalysisJob> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {

            applyFilterCriteria(builder, criteriaQuery, root, predicates, filter, states);

            criteriaQuery.orderBy(builder.desc(root.get(ComputerAnalysisJob_.jobCreationTimeStamp)));
        });
        // Uses the fetch-join variant because the query fetches device, owner and incident.
        return findByCriteriaWithFetchJoins(query);
    }

    private void applyFilterCriteria(final HibernateCriteriaBuilder builder, final JpaCriteriaQuery<ComputerAnalysisJob> criteriaQuery, final JpaRoot<ComputerAnalysisJob> root, final Predicates predicates, final ComputerAnalysisJobFilter filter, final List<ComputerAnalysisJob.AnalysisState> states) {
        if (filter.id != null) {
            predicates.add(builder.equal(root.get(ComputerAnalysisJob_.id), filter.id));
        }
        if (filter.signatureLike != null) {
            predicates.add(builder.like(root.get(ComputerAnalysisJob_.signature).as(String.class), filter.signatureLike));
        }

        predicates.add(root.get(ComputerAnalysisJob_.state).in(states));

        // Unless all relationships are visible, restrict to jobs the user owns or supervises.
        if (filter.visibility.user != null && filter.visibility.liveVisibleRelationships != 31) {
            final Predicate visible = DaoUtil.userOwnsOrSupervisesObjectPredicate(
                    builder,
                    criteriaQuery,
                    builder.literal(filter.visibility.user.getPssUser()),
                    root.get(ComputerAnalysisJob_.owner),
                    filter.visibility.liveVisibleRelationships);

            predicates.add(visible);
        }

        if (filter.createStartDateTime != null) {
            predicates.add(builder.greaterThanOrEqualTo(root.get(ComputerAnalysisJob_.jobCreationTimeStamp), Date.from(filter.createStartDateTime)));
        }
        // Creation range is half open: start inclusive, end exclusive.
        if (filter.createEndDateTime != null) {
            predicates.add(builder.lessThan(root.get(ComputerAnalysisJob_.jobCreationTimeStamp), Date.from(filter.createEndDateTime)));
        }
        if (filter.completeEndDateTime != null) {
            predicates.add(builder.lessThan(root.get(ComputerAnalysisJob_.jobCompletionTimeStamp), Date.from(filter.completeEndDateTime)));
        }
        if (filter.analysisType != null) {
            predicates.add(root.get(ComputerAnalysisJob_.type).in(filter.analysisType));
        }
    }


    /**
     * Calculate the applicable job states for the given filter.
     *
     * @param filter Filter to apply.
     * @return Applicable job states for filter.
     */
    List<ComputerAnalysisJob.AnalysisState> calculateAnalysisStates(final ComputerAnalysisJobFilter filter) {
        // Flags in filter.states map to groups of states: 1 or 2 active, 4 succeeded, 8 failed,
        // 0x10 cancelled and deleted.
        final List<ComputerAnalysisJob.AnalysisState> states = new ArrayList<>();

        if ((filter.states & 3) != 0) {
            states.add(ComputerAnalysisJob.AnalysisState.QUEUED);
            states.add(ComputerAnalysisJob.AnalysisState.UPLOADING);
            states.add(ComputerAnalysisJob.AnalysisState.UPLOADED);
            states.add(ComputerAnalysisJob.AnalysisState.TRANSCODING);
            states.add(ComputerAnalysisJob.AnalysisState.READY);
            states.add(ComputerAnalysisJob.AnalysisState.ANALYSING);
        }
        if ((filter.states & 8) != 0) {
            states.add(ComputerAnalysisJob.AnalysisState.FAILED);
        }
        if ((filter.states & 4) != 0) {
            states.add(ComputerAnalysisJob.AnalysisState.SUCCEEDED);
        }
        // Cancelled and deleted jobs are only included when deleted relationships are also visible
        // to the filter.
        if (filter.visibility.deletedVisibleRelationships != 0 && (filter.states & 0x10) != 0) {
            states.add(ComputerAnalysisJob.AnalysisState.CANCELLED);
            states.add(ComputerAnalysisJob.AnalysisState.DELETED);
        }

        if (states.isEmpty()) {
            return null;
        }
        return states;
    }

    /**
     * Finds the analysis jobs related to the given incident, up to the given limit.
     *
     * @param incident The incident.
     * @param limit    Maximum number of jobs to return.
     * @return Analysis jobs related to given incident.
     */
    public List<ComputerAnalysisJob> find(final Incident incident, final Integer limit) {
        final JpaCriteriaQuery<ComputerAnalysisJob> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(ComputerAnalysisJob_.incident), incident));
            criteriaQuery.orderBy(builder.desc(root.get(ComputerAnalysisJob_.jobCreationTimeStamp)));
        });
        return findByCriteria(query, limit);
    }

    /**
     * Find the job with given signature.
     *
     * @param signature Job's signature.
     * @return Job matching signature.
     */
    public ComputerAnalysisJob findWithSignature(final UUID signature) {
        final JpaCriteriaQuery<ComputerAnalysisJob> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> predicates.add(builder.equal(root.get(ComputerAnalysisJob_.signature), signature)));
        return findUniqueByCriteria(query);
    }

    /**
     * Finds all analysis jobs for the incident, video and start and end time, and filtered by type and/or state if needed.
     *
     * @param incident   Incident to filter by.
     * @param videoFrom  Earliest time to include.
     * @param videoTo    Latest time to include.
     * @param videoFiles Relevant video files.
     * @param types      Filter by relevant types.
     * @param states     Filter by relevant states.
     * @param limit      Limit of jobs to return.
     * @return List of jobs conforming to filter requirements, which apply to given video files.
     */
    public List<ComputerAnalysisJob> findForClip(final Incident incident, final Date videoFrom, final Date videoTo, final List<VideoFile> videoFiles, final Collection<ComputerAnalysisJob.AnalysisType> types, final Collection<ComputerAnalysisJob.AnalysisState> states, final int limit) {
        // With no video files there is nothing to match, and the subquery below needs the first
        // file's id.
        if (videoFiles == null || videoFiles.isEmpty()) {
            return Collections.emptyList();
        }

        final JpaCriteriaQuery<ComputerAnalysisJob> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(ComputerAnalysisJob_.incident), incident));
            // Selects jobs whose time span covers the whole requested clip.
            predicates.add(builder.lessThanOrEqualTo(root.get(ComputerAnalysisJob_.startTimeStamp), videoFrom));
            predicates.add(builder.greaterThanOrEqualTo(root.get(ComputerAnalysisJob_.endTimeStamp), videoTo));
            if (types != null && !types.isEmpty()) {
                predicates.add(root.get(ComputerAnalysisJob_.type).in(types));
            }
            if (states != null && !states.isEmpty()) {
                predicates.add(root.get(ComputerAnalysisJob_.state).in(states));
            }

            // In the to many relationship there must be an analysis job with ID being this root's ID
            // and the video file id being the first given video file's id.
            final JpaSubQuery<Long> subquery = criteriaQuery.subquery(Long.class);
            // This is the root query's subquery root
            final JpaRoot<ComputerAnalysisJob> subroot = subquery.from(ComputerAnalysisJob.class);
            // Only the first video file is checked for membership in the job's files.
            final JpaListJoin<ComputerAnalysisJob, VideoFile> videoFilesJoin = subroot.join(ComputerAnalysisJob_.videoFiles);

            subquery.select(subroot.get(ComputerAnalysisJob_.id))
                    .where(builder.equal(videoFilesJoin.get(VideoFile_.id), videoFiles.get(0).getId()), // this is a join condition!
                            builder.equal(subroot.get(ComputerAnalysisJob_.id), root.get(ComputerAnalysisJob_.id)));

            predicates.add(builder.exists(subquery));

            criteriaQuery.orderBy(builder.desc(root.get(ComputerAnalysisJob_.jobCreationTimeStamp)));
        });

        return findByCriteria(query, limit);
    }

    /**
     * Resets all in-transit and analysing jobs back to queued.
     */
    public void resetJobs() {
        final ComputerAnalysisJobFilter filter = new ComputerAnalysisJobFilter();
        // Flag 1 selects all the active states, which are all set back to QUEUED; changes are
        // persisted by the session, not by an explicit save here.
        filter.states = 1;
        final JpaCriteriaQuery<ComputerAnalysisJob> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) ->
                applyFilterCriteria(builder, criteriaQuery, root, predicates, filter, calculateAnalysisStates(filter)));

        findByCriteria(query).forEach(job -> job.setState(ComputerAnalysisJob.AnalysisState.QUEUED));
    }
}
