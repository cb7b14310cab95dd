/*
 * Builds and runs the Hibernate criteria queries for import jobs: single-job lookups, a filtered
 * and paged search, and state-based selections. Almost every query goes through
 * buildCriteriaQueryWithJoins, which joins the owner and profile before the caller's lambda adds
 * its conditions, ordering or further fetches. In the paged find, calculateJobStates turns the
 * filter's state bits into a state list. applyFilterCriteria then puts the same conditions on both
 * the job list and the optional count query.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportJob.ImportJobState;
import com.albenex.pss.importer.model.ImportJob_;
import com.albenex.pss.importer.model.ImportMediaFile_;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ImportJobFilter;
import com.albenex.pss.manager.model.VideoFile_;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;

public class ImportJobDao extends DAO<ImportJob> {
    public ImportJobDao() {
        super(ImportJob.class);
    }

    /**
     * Fetch-joins owner and profile with LEFT joins, so jobs lacking either are still returned and
     * both are loaded in the same query. The fetches are registered before the caller's lambda
     * runs, so the lambda can chain more fetches onto the same root.
     */
    private JpaCriteriaQuery<ImportJob> buildCriteriaQueryWithJoins(CriteriaQueryFunctionWithPredicates<ImportJob> queryFunction) {
        return buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            root.fetch(ImportJob_.owner, JoinType.LEFT);
            root.fetch(ImportJob_.profile, JoinType.LEFT);
            queryFunction.apply(builder, criteriaQuery, root, predicates);
        });
    }

    /**
     * For results other than ImportJob, such as counts, this uses plain joins instead of fetch
     * joins, because Hibernate rejects a fetch join when the owning entity is not in the select
     * list.
     */
    private <R> JpaCriteriaQuery<R> buildCriteriaQueryWithJoins(ProjectedCriteriaQueryFunctionWithPredicates<ImportJob, R> queryFunction, Class<R> resultClass) {
        return buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            root.join(ImportJob_.owner, JoinType.LEFT);
            root.join(ImportJob_.profile, JoinType.LEFT);
            queryFunction.apply(builder, criteriaQuery, root, predicates);
        }, resultClass);
    }

    /**
     * Restricts the joined query to the given job's id, then lets the caller's lambda add its
     * fetches.
     */
    private JpaCriteriaQuery<ImportJob> buildGetCriteriaQuery(CriteriaQueryFunctionWithPredicates<ImportJob> queryFunction, ImportJob job) {
        return buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(ImportJob_.id), job.getId()));
            queryFunction.apply(builder, criteriaQuery, root, predicates);
        });
    }

    @Override
    public ImportJob get(ImportJob job) {
        // Loads the job, its media files, each file's video file and that file's properties in one
        // query. All steps are LEFT fetches, so a job with no media still matches.
        JpaCriteriaQuery<ImportJob> query = buildGetCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            root.fetch(ImportJob_.mediaFiles, JoinType.LEFT).fetch(ImportMediaFile_.videoFile, JoinType.LEFT).fetch(VideoFile_.properties, JoinType.LEFT);
        }, job);
        return findUniqueByCriteria(query);
    }

    public ImportJob get(String signature) {
        // Same fetch chain as the id lookups, keyed on the signature instead.
        JpaCriteriaQuery<ImportJob> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(ImportJob_.signature), signature));
            root.fetch(ImportJob_.mediaFiles, JoinType.LEFT).fetch(ImportMediaFile_.videoFile, JoinType.LEFT).fetch(VideoFile_.properties, JoinType.LEFT);
        });
        return findUniqueByCriteria(query);
    }

    @Override
    public ImportJob get(Long id) {
        JpaCriteriaQuery<ImportJob> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(ImportJob_.id), id));
            root.fetch(ImportJob_.mediaFiles, JoinType.LEFT).fetch(ImportMediaFile_.videoFile, JoinType.LEFT).fetch(VideoFile_.properties, JoinType.LEFT);
        });
        return findUniqueByCriteria(query);
    }

    /**
     * Every job added here gets a newly generated signature before saving, replacing any value the
     * caller set.
     */
    public void add(ImportJob job) {
        job.setSignature(ImportJob.generateSignature());
        save(job);
    }

    public PagedSearchResults<ImportJob> find(ImportJobFilter filter, PagedSearchSpec spec) {
        List<ImportJobState> states = calculateJobStates(filter);
        if (states == null) {
            return new PagedSearchResults<>(spec, new ArrayList<>(), 0);
        }

        JpaCriteriaQuery<ImportJob> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            applyFilterCriteria(builder, criteriaQuery, root, predicates, filter, states);
            criteriaQuery.orderBy(builder.desc(root.get(ImportJob_.jobCreationTimeStamp)));
        });
        Integer totalCount = null;
        // The count query runs only when the spec asks for it. Otherwise the total falls back to
        // the size of the returned page: with a page size of 20 and 57 matching jobs, the reported
        // total is 20.
        if (spec != null && spec.getFetchTotalCount()) {
            JpaCriteriaQuery<Long> totalQuery = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
                applyFilterCriteria(builder, criteriaQuery, root, predicates, filter, states);
                criteriaQuery.select(builder.count(root));
            }, Long.class);
            totalCount = findUniqueResult(totalQuery).intValue();
        }
        List<ImportJob> jobs = findByCriteriaWithFetchJoins(query, spec != null ? spec.getPageSize() : null, spec != null ? spec.getStartIndex() : null);
        if (totalCount == null) {
            totalCount = jobs.size();
        }

        return new PagedSearchResults<>(spec, jobs, totalCount);
    }

    /**
     * Shared by the list and count queries, so both see the same rows. A null id, signature
     * pattern or date leaves that field unrestricted. signatureLike goes to LIKE unchanged, so any
     * wildcards must already be in it.
     */
    private void applyFilterCriteria(HibernateCriteriaBuilder builder, JpaCriteriaQuery<?> criteriaQuery, JpaRoot<ImportJob> root, Predicates predicates, ImportJobFilter filter, List<ImportJobState> states) {
        if (filter.id != null) {
            predicates.add(builder.equal(root.get(ImportJob_.id), filter.id));
        }
        if (filter.signatureLike != null) {
            predicates.add(builder.like(root.get(ImportJob_.signature), filter.signatureLike));
        }

        predicates.add(root.get(ImportJob_.state).in(states));
        if (!filter.includeAutomatic) {
            predicates.add(builder.isFalse(root.get(ImportJob_.automatic)));
        }
        // no ownership restriction needed when every relationship is visible
        if (filter.visibility.user != null && filter.visibility.liveVisibleRelationships != 31) {
            // With automatic jobs included, they pass whoever owns them. Otherwise they were
            // already excluded above, and only jobs the visibility user owns or supervises remain.
            Predicate p = DaoUtil.userOwnsOrSupervisesObjectPredicate(builder, criteriaQuery, builder.literal(filter.visibility.user.getPssUser()), root.get(ImportJob_.owner), filter.visibility.liveVisibleRelationships);
            if (filter.includeAutomatic) {
                predicates.add(builder.or(builder.isTrue(root.get(ImportJob_.automatic)), p));
            } else {
                predicates.add(p);
            }
        }
        // A job is inside the window if it was created or completed at or after the start. Only
        // creation time is compared with the end, which is exclusive. With start 10:00 and end
        // 12:00, a job created at 09:00 and completed at 10:30 matches; one created at 12:00 does
        // not.
        if (filter.startDateTime != null) {
            predicates.add(builder.or(builder.greaterThanOrEqualTo(root.get(ImportJob_.jobCreationTimeStamp), Date.from(filter.startDateTime)), builder.greaterThanOrEqualTo(root.get(ImportJob_.jobCompletionTimeStamp), Date.from(filter.startDateTime))));
        }
        if (filter.endDateTime != null) {
            predicates.add(builder.lessThan(root.get(ImportJob_.jobCreationTimeStamp), Date.from(filter.endDateTime)));
        }

        // Skipped when the result type is Long, so the count query built from the same filter gets
        // no fetch join.
        if (filter.includeMedia && !criteriaQuery.getResultType().isAssignableFrom(Long.class)) {
            root.fetch(ImportJob_.mediaFiles, JoinType.LEFT);
        }
    }

    /**
     * Bits combine, so 0x05 gives QUEUED, PROCESSING, COMPLETING and COMPLETED, and 0 gives an
     * empty list.
     */
    List<ImportJobState> calculateJobStates(ImportJobFilter filter) {
        List<ImportJobState> states = new ArrayList<>();
        // Either of the two lowest bits selects all three in-flight states.
        if ((filter.states & 0x03) != 0) {
            states.add(ImportJobState.QUEUED);
            states.add(ImportJobState.PROCESSING);
            states.add(ImportJobState.COMPLETING);
        }
        if ((filter.states & 0x08) != 0) {
            states.add(ImportJobState.FAILED);
            states.add(ImportJobState.POST_PROCESS_FAILED);
        }
        if ((filter.states & 0x04) != 0) {
            states.add(ImportJobState.COMPLETED);
        }
        // CANCELLED and DELETED need both the 0x10 bit and a nonzero deletedVisibleRelationships;
        // the 0x10 bit alone adds nothing.
        if (filter.visibility.deletedVisibleRelationships != 0 && (filter.states & 0x10) != 0) {
            states.add(ImportJobState.CANCELLED);
            states.add(ImportJobState.DELETED);
        }

        return states;
    }

    /**
     * Jobs still QUEUED or PROCESSING; COMPLETING jobs are not included.
     */
    public List<ImportJob> findForCleanup() {
        JpaCriteriaQuery<ImportJob> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            predicates.add(root.get(ImportJob_.state).in(ImportJobState.PROCESSING, ImportJobState.QUEUED));
        });
        return findByCriteriaWithFetchJoins(query);
    }

    /**
     * Automatic jobs that ended CANCELLED, FAILED or POST_PROCESS_FAILED and still have a profile.
     */
    public List<ImportJob> findFailedWithProfiles() {
        JpaCriteriaQuery<ImportJob> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            predicates.add(root.get(ImportJob_.state).in(ImportJobState.CANCELLED, ImportJobState.FAILED, ImportJobState.POST_PROCESS_FAILED));
            predicates.add(builder.isNotNull(root.get(ImportJob_.profile)));
            predicates.add(builder.isTrue(root.get(ImportJob_.automatic)));
        });
        return findByCriteriaWithFetchJoins(query);
    }

    /**
     * A null profile drops the profile condition, so matching automatic jobs of every profile are
     * returned. Unlike findFailedWithProfiles, DELETED jobs are included, and results come with
     * the oldest lastFailedTimeStamp first.
     */
    public List<ImportJob> findForResurrection(ImportProfile importProfile) {
        JpaCriteriaQuery<ImportJob> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            if (importProfile != null) {
                predicates.add(builder.equal(root.get(ImportJob_.profile), importProfile));
            }
            predicates.add(builder.equal(root.get(ImportJob_.automatic), true));
            predicates.add(root.get(ImportJob_.state).in(Arrays.asList(new ImportJobState[]{
                    ImportJobState.CANCELLED,
                    ImportJobState.DELETED,
                    ImportJobState.FAILED,
                    ImportJobState.POST_PROCESS_FAILED,
            })));
            criteriaQuery.orderBy(builder.asc(root.get(ImportJob_.lastFailedTimeStamp)));
        });
        return findByCriteriaWithFetchJoins(query);
    }

    public ImportJob findWithJoins(Long id) {
        JpaCriteriaQuery<ImportJob> query = buildCriteriaQueryWithJoins((builder, criteriaQuery, root, predicates) -> {
            root.fetch(ImportJob_.mediaFiles, JoinType.LEFT).fetch(ImportMediaFile_.videoFile, JoinType.LEFT).fetch(VideoFile_.properties, JoinType.LEFT);
            predicates.add(builder.equal(root.get(ImportJob_.id), id));
        });
        return findUniqueByCriteria(query);
    }

    /**
     * Counts without the owner and profile joins, since only the number of jobs referring to the
     * profile matters. Returns true when at least one exists.
     */
    public boolean existsForProfile(ImportProfile importProfile) {
        JpaCriteriaQuery<Long> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(ImportJob_.profile), importProfile));
            criteriaQuery.select(builder.count(root));
        }, Long.class);
        return findUniqueResult(query) > 0;
    }
}
