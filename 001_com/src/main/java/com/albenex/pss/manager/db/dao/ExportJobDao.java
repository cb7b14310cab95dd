/*
 * Loads, counts, locks and updates export jobs. It uses Hibernate criteria queries for most
 * lookups and native SQL against export_job for scheduling, signature checks and bulk priority
 * changes. The filter-based lookups (paged find, count, findWithOnlyProfileJoin) first turn the
 * filter's state bitmask into a list of job states. They then share one predicate builder, so
 * listing, paging and counting select the same rows. The shared builders left-fetch the profile
 * and owner; get and getLocked reuse them keyed by id. getNextPending selects the next runnable
 * job id in SQL and reloads it through findForExecution, which forces the job's lazy associations
 * to load.
 */
package com.albenex.pss.manager.db.dao;

import static com.albenex.pss.util.CollectionUtil.list;

import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.db.dao.DaoUtil.ParamBuilder;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJob.ExportJobPriority;
import com.albenex.pss.manager.model.ExportJob.ExportJobState;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.ExportJob_;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.ExportProfile_;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecording.ExportRecordingState;
import com.albenex.pss.manager.model.ExportRecordingVideoFile;
import com.albenex.pss.manager.model.ExportRecordingVideoFile_;
import com.albenex.pss.manager.model.ExportRecording_;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFile_;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.model.users.PssUserOrGroup_;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import jakarta.persistence.LockModeType;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaJoin;
import org.hibernate.query.criteria.JpaMapJoin;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.StandardBasicTypes;

/**
 * Inherits the query helpers from DAO. Each lambda passed to them receives the criteria builder b,
 * the query q, the ExportJob root r and a predicate collector p, and adds its restrictions through
 * p.add.
 */
public class ExportJobDao extends DAO<ExportJob>
{
   // Transient jobs completed longer ago than this are hidden unless requested
   private static final long OLD_JOBS_CUTOFF = 24 * 60 * 60 * 1000L;
   /**
    * Two days, 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms. findForVaultSync uses it to keep jobs
    * that completed within that window.
    */
   private static final long VAULT_SYNC_JOB_CUTOFF = 2 * 24 * 60 * 60 * 1000L;

   /**
    * Used only by assignSignature, to report a generated signature that already exists.
    */
   private static final Log LOG = Log.makeLog();

   public ExportJobDao()
   {
      super(ExportJob.class);
   }

   /**
    * Returns one page of matching jobs, newest creation first, with profile and owner fetched. The
    * optional count query applies the same filter criteria but uses plain joins, because it
    * selects a count rather than the job entity.
    */
   public PagedSearchResults<ExportJob> find(ExportJobFilter filter, PagedSearchSpec pageSpec)
   {
      List<ExportJobState> states = calculateExportJobStates(filter);
      // A null state list means the bitmask chose no state, so an empty page with total 0 is
      // returned without any query.
      if (states == null) {
         return new PagedSearchResults<>(pageSpec, new ArrayList<>(), 0);
      }

      Integer totalCount = null;
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQueryWithJoins(
            (b, q, r, p) -> {
               applyFilterCriteria(b, q, r, p, filter, states);
               q.orderBy(b.desc(r.get(ExportJob_.jobCreationTimeStamp)));
            });

      // The total is queried only on request. Otherwise it falls back to the size of the returned
      // page, so a full page of 20 reports 20 even when more rows match.
      if (pageSpec != null && pageSpec.getFetchTotalCount()) {
         JpaCriteriaQuery<Long> countQuery = buildProjectedCriteriaQueryWithJoins(
               (b, q, r, p) -> {
                  applyFilterCriteria(b, q, r, p, filter, states);
                  q.select(b.count(r));
               });
         // TODO: (L) Handle more than MAX_INT?
         totalCount = findUniqueResult(countQuery).intValue();
      }

      // A null pageSpec passes null for both the page size and the start index.
      List<ExportJob> results = findByCriteriaWithFetchJoins(query,
            pageSpec != null ? pageSpec.getPageSize() : null,
            pageSpec != null ? pageSpec.getStartIndex() : null);

      if (totalCount == null) {
         totalCount = results.size();
      }

      return new PagedSearchResults<>(pageSpec, results, totalCount);
   }

   /**
    * Jobs in the given file space, capped at limit. They are optionally narrowed by an id
    * criterion that is applied to the job id. No fetch joins or ordering are added here.
    */
   public List<ExportJob> find(FileSpace filespace, int limit, ObjectIdCriteria idCriteria)
   {
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQuery(
            (b, q, r, p) -> {
               p.add(b.equal(r.get(ExportJob_.fileSpace), filespace));
               if (idCriteria != null) {
                  p.add(idCriteria.getPredicate(b, q, r.get(ExportJob_.id)));
               }
            });
      return findByCriteria(query, limit);
   }

   /**
    * Applies the same filtering as the paged find, but fetches only the profile, not the owner.
    * Results are newest first and capped by the optional limit. An empty state selection returns
    * an empty list without querying.
    */
   public List<ExportJob> findWithOnlyProfileJoin(ExportJobFilter filter, Integer limit)
   {
      List<ExportJobState> states = calculateExportJobStates(filter);
      if (states == null) {
         return new ArrayList<>();
      }

      JpaCriteriaQuery<ExportJob> query = buildCriteriaQuery(
            (b, q, r, p) -> {
               applyFilterCriteria(b, q, r, p, filter, states);
               r.fetch(ExportJob_.profile, JoinType.LEFT);
               // TODO: More orders might be useful
               q.orderBy(b.desc(r.get(ExportJob_.jobCreationTimeStamp)));
            });
      return findByCriteriaWithFetchJoins(query, limit);
   }

   /**
    * Find export jobs created older than and ready for deletion (ie. "completed" some long time ago)
    * @param completeEndDateTime, beyond this time, these jobs are ready for deletion
    * @param limit to use, there may be a lot of jobs to complete
    * @return jobs ready for deletion, newest first
    */
   public List<ExportJob> findReadyForDeletion(Instant completeEndDateTime, Integer limit) {
      /* Exclusion criteria - some automatic export jobs are kept:
       * 1) CC evidence export jobs (event, file, metadata or annotations update) are only deleted
       *    once their export recording has completed or been cancelled.
       * 2) Other automatic jobs are deleted once the job succeeded or its video file has been deleted.
       * Manual jobs are deleted once they have succeeded, failed or been cancelled.
       */
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQuery(
            (b, q, r, p) -> {
               // All joins and predicates come from applyDeletionFilterCriteria. This lambda adds
               // only the newest-first order.
               applyDeletionFilterCriteria(b, r, p, completeEndDateTime);
               q.orderBy(b.desc(r.get(ExportJob_.jobCreationTimeStamp)));
            });
      return findByCriteriaWithFetchJoins(query, limit);
   }
   /**
    * Returns 0 without querying when no state is selected. Otherwise it counts with the same
    * criteria as find, but without the profile and owner joins.
    */
   public int count(ExportJobFilter filter)
   {
      List<ExportJobState> states = calculateExportJobStates(filter);
      if (states == null) {
         return 0;
      }
      JpaCriteriaQuery<Long> query = buildCriteriaQuery(
            (b, q, r, p) -> {
               applyFilterCriteria(b, q, r, p, filter, states);
               q.select(b.count(r));
            }, Long.class);
      // TODO: Handle integer overflow?
      Long count = findUniqueResult(query);
      return count.intValue();
   }

   /**
    * Adds one predicate per populated filter field. states must be the non-empty list from
    * calculateExportJobStates. When an empty profile-type list is given, the method adds a false
    * predicate and returns early, so every filter after it is skipped.
    */
   private void applyFilterCriteria(HibernateCriteriaBuilder b, JpaCriteriaQuery<?> q,
         JpaRoot<ExportJob> r, Predicates p, ExportJobFilter filter, List<ExportJobState> states)
   {
      // The cutoff is taken when the query is built. With the one-day window, a transient job
      // completed 25 hours ago is hidden and one completed 23 hours ago is kept.
      Date cutoffDate = new Date(System.currentTimeMillis() - OLD_JOBS_CUTOFF);

      if (filter.exportId != null) {
         p.add(b.equal(r.get(ExportJob_.id), filter.exportId));
      }
      // A row passes if the job is manual or not SUCCEEDED. For example, a manual SUCCEEDED job
      // still shows but an automatic SUCCEEDED job does not.
      if (!filter.includeCompletedAuto) {
         p.add(b.or(
               b.isFalse(r.get(ExportJob_.automatic)),
               // automatic jobs that have not succeeded are still included
               b.notEqual(r.get(ExportJob_.state), ExportJobState.SUCCEEDED)
         ));
      }
      // The caller's pattern goes to SQL LIKE unchanged, so any wildcards must already be in it.
      if (filter.signatureLike != null) {
         p.add(b.like(r.get(ExportJob_.signature), filter.signatureLike));
      }
      if (filter.profileTypes != null) {
         // An empty but non-null profile type list matches no job, so an always false predicate is
         // added and the later filters are skipped.
         if (filter.profileTypes.isEmpty()) {
            p.add(b.disjunction());
            return;
         }
         p.add(r.get(ExportJob_.profile).get(ExportProfile_.type).in(filter.profileTypes));
      }
      // The state restriction is always applied. The list holds only the states chosen by the
      // bitmask and visibility.
      p.add(r.get(ExportJob_.state).in(states));
      // Keeps only jobs whose contentFlags has the bit with value 64 set, tested through the
      // database function bit_and against 0.
      if(filter.dmzOnly) {
    	  p.add(b.notEqual(
    			  b.function("bit_and", Long.class, r.get(ExportJob_.contentFlags), 
    					  b.literal(64)),
    			  0L));
      }
      // No ownership predicate is added when there is no user or when the live mask is exactly
      // 0x1F. The DaoUtil predicate receives the user as a literal and the job's owner path.
      if (filter.visibility.user != null && filter.visibility.liveVisibleRelationships != 0x1F) {
         // At least one user restriction is applied
         Predicate p2 = DaoUtil.userOwnsOrSupervisesObjectPredicate(b, q,
               b.literal(filter.visibility.user.getPssUser()), r.get(ExportJob_.owner),
               filter.visibility.liveVisibleRelationships);
         p.add(p2);
      }
      // Applies only when no deleted relationship is visible. Deleted jobs are then hidden, and
      // so, unless includeOldTransient is set, are transient jobs that completed before the
      // cutoff. A job stays if it is unfinished, not transient, or completed at or after the
      // cutoff.
      if (filter.visibility.deletedVisibleRelationships == 0) {
         p.add(b.isNull(r.get(ExportJob_.jobDeletionTimeStamp)));
         if (!filter.includeOldTransient) {
            p.add(b.or(
                  b.isNull(r.get(ExportJob_.jobCompletionTimeStamp)),
                  b.or(
                        b.isFalse(r.get(ExportJob_.transientJob)),
                        b.greaterThanOrEqualTo(r.get(ExportJob_.jobCompletionTimeStamp), cutoffDate)
                  )
            ));
         }
      }
      // Both creation bounds are inclusive. The Instant is converted to Date to match the
      // Date-typed attribute.
      if (filter.createStartDateTime != null) {
         p.add(b.greaterThanOrEqualTo(r.get(ExportJob_.jobCreationTimeStamp), Date.from(filter.createStartDateTime)));
      }
      if (filter.createEndDateTime != null) {
         p.add(b.lessThanOrEqualTo(r.get(ExportJob_.jobCreationTimeStamp), Date.from(filter.createEndDateTime)));
      }
      // Under SQL null comparison, a job without a completion time stamp fails this bound, so
      // unfinished jobs drop out whenever completeEndDateTime is set.
      if (filter.completeEndDateTime != null) {
         p.add(b.lessThanOrEqualTo(r.get(ExportJob_.jobCompletionTimeStamp), Date.from(filter.completeEndDateTime)));
      }
      // Matches the owner by exact username, following the path through the owner association.
      if (filter.owner != null) {
         p.add(b.equal(r.get(ExportJob_.owner).get(PssUserOrGroup_.username), filter.owner));
      }
      if (filter.descriptionLike != null) {
         p.add(b.like(r.get(ExportJob_.description), filter.descriptionLike));
      }
      if (filter.profileName != null) {
         p.add(b.equal(r.get(ExportJob_.profile).get(ExportProfile_.name), filter.profileName));
      }
   }

   /**
    * Maps the filter's state bits to job states. Bit 1 or bit 2 adds the four in-progress states,
    * bit 8 adds FAILED and bit 4 adds SUCCEEDED. CANCELLED and DELETED are added only when deleted
    * relationships are visible. For example, states = 9 with deletedVisibleRelationships 0 gives
    * QUEUED, UPLOADING, AWAITING_CONFIRMATION, AWAIT_VIDEO and FAILED. The filter and its
    * visibility must be non-null.
    */
   private static List<ExportJobState> calculateExportJobStates(ExportJobFilter filter)
   {
      List<ExportJobState> states = new ArrayList<>();
      // in progress
      if ((filter.states & 3) != 0) {
         states.add(ExportJobState.QUEUED);
         states.add(ExportJobState.UPLOADING);
         states.add(ExportJobState.AWAITING_CONFIRMATION);
         states.add(ExportJobState.AWAIT_VIDEO);
      }
      // failed
      if ((filter.states & 8) != 0) {
         states.add(ExportJobState.FAILED);
         if (filter.visibility.deletedVisibleRelationships != 0) {
            states.add(ExportJobState.CANCELLED);
         }
      }
      // completed
      if ((filter.states & 4) != 0) {
         states.add(ExportJobState.SUCCEEDED);
         if (filter.visibility.deletedVisibleRelationships != 0) {
            states.add(ExportJobState.DELETED);
         }
      }
      // An empty selection, such as a mask of 0, returns null. Every caller treats null as a
      // signal to skip the query.
      if (states.isEmpty()) {
         return null;
      }
      return states;
   }

   /**
    * Finds automatic, undeleted CC_EVIDENCE_EVENT jobs whose export recording is not yet finished
    * or post-processing, and at least one of whose recording's video files is deleted. Jobs
    * without an export recording fail the NOT IN test under SQL null semantics, so they are never
    * returned.
    */
   public List<ExportJob> findIncompleteExportRecordingJobs()
   {
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQuery(
            (b, q, r, p) -> {
               r.fetch(ExportJob_.profile, JoinType.LEFT);
               r.fetch(ExportJob_.exportRecording, JoinType.LEFT);

               p.add(b.equal(r.get(ExportJob_.profile).get(ExportProfile_.type), ExportProfileType.CC_EVIDENCE_EVENT));
               // exclude final states plus "post processing"
               p.add(b.not(r.get(ExportJob_.exportRecording).get(ExportRecording_.state).in(
                     ExportRecordingState.EXPORT_COMPLETED,
                     ExportRecordingState.EXPORT_CANCELLED,
                     ExportRecordingState.POST_PROCESSING)));
               // need to select any export jobs whose export recording has a deleted video file
               JpaSubQuery<Long> subquery = q.subquery(Long.class);
               // VideoFile and ExportRecording are separate subquery roots. Their cross product is
               // narrowed by the equality conditions below, and the recording root is correlated
               // to the outer job's recording.
               JpaRoot<VideoFile> videoFile = subquery.from(VideoFile.class);
               JpaRoot<ExportRecording> exportRecordingQuery = subquery.from(ExportRecording.class);
               // videoFiles is a map-valued association. The join yields its
               // ExportRecordingVideoFile values, whose videoFileId links to VideoFile.
               JpaMapJoin<ExportRecording, Long, ExportRecordingVideoFile> exportRecordingVideo = exportRecordingQuery
                     .join(ExportRecording_.videoFiles);
               subquery.select(videoFile.get(VideoFile_.id))
                     .where(
                           b.equal(videoFile.get(VideoFile_.id), exportRecordingVideo.get(ExportRecordingVideoFile_.videoFileId)),
                           b.equal(r.get(ExportJob_.exportRecording), exportRecordingQuery),
                           videoFile.get(VideoFile_.deletionTimeStamp).isNotNull());
               // EXISTS returns a job once, even when its recording has several deleted video
               // files.
               p.add(b.exists(subquery));
               p.add(b.isTrue(r.get(ExportJob_.automatic)));
               p.add(b.isNull(r.get(ExportJob_.jobDeletionTimeStamp)));
            });

      return findByCriteria(query);
   }

   /**
    * The video file and export recording are left-joined, so a job missing either is not dropped
    * by the join itself. Examples: an automatic non-CC job that FAILED but whose video file is
    * deleted qualifies. An automatic CC_EVIDENCE_FILE job whose recording is POST_PROCESSING does
    * not. A manual job in AWAIT_VIDEO does not.
    */
   private void applyDeletionFilterCriteria(HibernateCriteriaBuilder b, JpaRoot<ExportJob> r,
         Predicates p, Instant completeEndDateTime) {
      JpaJoin<ExportJob, ExportProfile> profile = joinFetch(r, ExportJob_.profile);
      JpaJoin<ExportJob, VideoFile> videoFile = r.join(ExportJob_.videoFile, JoinType.LEFT);
      JpaJoin<ExportJob, ExportRecording> exportRecording = r.join(ExportJob_.exportRecording, JoinType.LEFT);

      p.add(b.or(
         // Automatic jobs
         b.and(
            b.or(
               b.and( // Profile types other than the CC evidence ones
                  b.not(profile.get(ExportProfile_.type).in(
                     ExportProfileType.CC_EVIDENCE_FILE, ExportProfileType.CC_EVIDENCE_METADATA_UPDATE,
                     ExportProfileType.CC_EVIDENCE_ANNOTATIONS_UPDATE, ExportProfileType.CC_EVIDENCE_EVENT)),
                  b.or(// The job succeeded or its video file was deleted
                     b.equal(r.get(ExportJob_.state), ExportJobState.SUCCEEDED),
                     videoFile.get(VideoFile_.deletionTimeStamp).isNotNull())
                  ),
               b.and( // CC evidence jobs whose export recording has finished
                  profile.get(ExportProfile_.type).in(ExportProfileType.CC_EVIDENCE_EVENT,
                     ExportProfileType.CC_EVIDENCE_FILE, ExportProfileType.CC_EVIDENCE_METADATA_UPDATE,
                     ExportProfileType.CC_EVIDENCE_ANNOTATIONS_UPDATE),
                  exportRecording.get(ExportRecording_.state).in( // Export recording completed or cancelled
                     ExportRecordingState.EXPORT_COMPLETED,
                     ExportRecordingState.EXPORT_CANCELLED)
                  )
               ),
            b.isTrue(r.get(ExportJob_.automatic))
            ),
         b.and( // Manual jobs in a final state
            b.in(r.get(ExportJob_.state)).value(ExportJobState.SUCCEEDED).value(ExportJobState.FAILED).value(ExportJobState.CANCELLED),
            b.isFalse(r.get(ExportJob_.automatic))
            )
         ));
      // Only jobs completed at or before the given instant qualify. A null completion time stamp
      // never satisfies this comparison.
      p.add(b.lessThanOrEqualTo(r.get(ExportJob_.jobCompletionTimeStamp), Date.from(completeEndDateTime)));
      // Jobs that already carry a deletion time stamp are not offered again.
      p.add(b.isNull(r.get(ExportJob_.jobDeletionTimeStamp)));
   }

   /**
    * Returns undeleted jobs with an uploading profile type that are either unfinished or completed
    * within the last two days. The profile is fetched.
    */
   public List<ExportJob> findForVaultSync()
   {
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQuery(
            (b, q, r, p) -> {
               r.fetch(ExportJob_.profile, JoinType.LEFT);
               // The cutoff is evaluated when the query is built. At noon, for example, it is noon
               // two days earlier.
               Date cutoffDate = new Date(System.currentTimeMillis() - VAULT_SYNC_JOB_CUTOFF);
               p.add(b.isNull(r.get(ExportJob_.jobDeletionTimeStamp)));
               p.add(b.or(
                     b.isNull(r.get(ExportJob_.jobCompletionTimeStamp)),
                     b.greaterThanOrEqualTo(r.get(ExportJob_.jobCompletionTimeStamp), cutoffDate)
                     ));
               // only jobs with uploading profile types
               p.add(r.get(ExportJob_.profile).get(ExportProfile_.type).in(ExportProfileType.getUploadingProfileTypes()));
            });
      return findByCriteria(query);
   }

   /**
    * Returns every FAILED job, whether deleted or not and whether automatic or manual, newest
    * first, with profile, owner and incident fetched.
    */
   public List<ExportJob> findFailedJobs()
   {
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQueryWithJoins(
            (b, q, r, p) -> {
               r.fetch(ExportJob_.incident, JoinType.LEFT);
               p.add(b.equal(r.get(ExportJob_.state), ExportJobState.FAILED));
               q.orderBy(b.desc(r.get(ExportJob_.jobCreationTimeStamp)));
            });
      return findByCriteriaWithFetchJoins(query);
   }

   /**
    * Places the id match before the caller's restrictions. Only job.getId() is read, so a detached
    * or partial job is enough to reload it.
    */
   private JpaCriteriaQuery<ExportJob> buildGetCriteriaQuery(
         CriteriaQueryFunctionWithPredicates<ExportJob> queryFunction, ExportJob job)
   {
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQueryWithJoins((b, q, r, p) -> {
         p.add(b.equal(r.get(ExportJob_.id), job.getId()));
         queryFunction.apply(b, q, r, p);
      });
      return query;
   }

   /**
    * Left-fetches the profile and owner, so jobs without them are still returned and the related
    * rows load in the same select. The caller's function runs afterwards and may add further
    * fetches and predicates.
    */
   private JpaCriteriaQuery<ExportJob> buildCriteriaQueryWithJoins(
         CriteriaQueryFunctionWithPredicates<ExportJob> queryFunction)
   {
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQuery((b, q, r, p) -> {
         r.fetch(ExportJob_.profile, JoinType.LEFT);
         r.fetch(ExportJob_.owner, JoinType.LEFT);
         queryFunction.apply(b, q, r, p);
      });
      return query;
   }

   /**
    * Counterpart for Long projections. It uses plain left joins, because a count selects no job
    * entity to fetch into.
    */
   private JpaCriteriaQuery<Long> buildProjectedCriteriaQueryWithJoins(
         ProjectedCriteriaQueryFunctionWithPredicates<ExportJob, Long> queryFunction)
   {
      JpaCriteriaQuery<Long> query = buildCriteriaQuery((b, q, r, p) -> {
         r.join(ExportJob_.profile, JoinType.LEFT);
         r.join(ExportJob_.owner, JoinType.LEFT);
         queryFunction.apply(b, q, r, p);
      }, Long.class);
      return query;
   }

   /**
    * Reloads the job by id with profile and owner fetched, through the shared get builder with no
    * extra restrictions.
    */
   @Override
   public ExportJob get(ExportJob job)
   {
      return findUniqueByCriteria(buildGetCriteriaQuery((b, q, r, p) -> {
      }, job));
   }

   /**
    * Runs the same reload under a pessimistic write lock, which JPA holds until the transaction
    * ends. It then forces the lazy upload-file and export-file collections to load while the lock
    * is held.
    */
   @Override
   public ExportJob getLocked(ExportJob job)
   {
      JpaCriteriaQuery<ExportJob> query = buildGetCriteriaQuery((b, q, r, p) -> {
      }, job);
      ExportJob dbJob = findUniqueByCriteria(query, LockModeType.PESSIMISTIC_WRITE);
      if (dbJob != null) {
         Hibernate.initialize(dbJob.getUploadFiles());
         Hibernate.initialize(dbJob.getExportFiles());
      }
      return dbJob;
   }

   /**
    * Picks the single next job to run. Eligible jobs are QUEUED or UPLOADING, or FAILED and
    * retryable, within the given profile types and not in the ignore list. They are ordered by
    * highest priority, then oldest creation. An empty type collection returns null before any SQL
    * is built, which avoids an empty IN list; profileTypes must not be null.
    */
   public ExportJob getNextPending(Collection<ExportProfileType> profileTypes, Collection<Long> ignoreExportIds)
   {
      if (profileTypes.isEmpty()) {
         return null;
      }

      // Each add call returns text spliced into the SQL. applyParams binds the collected values
      // later, so every add must happen before that call.
      ParamBuilder params = new ParamBuilder(OwnedItemVisibility.FILTER_INCLUDE_ALL);

      StringBuilder sb = new StringBuilder("select ej.id from export_job ej ");
      sb.append("  inner join export_profile ep on ej.export_profile_id = ep.id ");

      sb.append("where ( ");
      sb.append("ej.state in (" + params.addEnumParam(list(ExportJobState.QUEUED, ExportJobState.UPLOADING)) + ") ");
      sb.append("or ( ");
      // Failed jobs are retried when the profile allows it, the retry limit is not
      // exceeded and the retry time has passed
      sb.append("ej.state = " + params.addEnumParam(list(ExportJobState.FAILED)) + " ");
      sb.append("and ep.auto_retry_failed_jobs = " + params.addParam(true) + " ");
      // Comparing with <= allows one more attempt at the limit. With max_failed_retries 3, a job
      // at count 3 is still picked and one at 4 is not.
      sb.append("and ej.failed_retry_count <= ep.max_failed_retries ");
      // A null retry_after_time_stamp fails this comparison, so such a failed job is never
      // retried.
      sb.append("and ej.retry_after_time_stamp <= " + params.addParam(DateUtil.getNow()) + " ");
      sb.append(" ) "); // End of failed jobs clause
      sb.append(") "); // End of state types union section

      sb.append("and ep.type in (" + params.addEnumParam(profileTypes) + ") ");

      if (ignoreExportIds != null && !ignoreExportIds.isEmpty()) {
         sb.append("and ej.id not in (" + params.addParam(ignoreExportIds, StandardBasicTypes.LONG) + ") ");
      }

      // Ties on priority are broken by age. Of two jobs with equal priority, the one created first
      // wins.
      sb.append("order by priority desc, job_creation_time_stamp asc ");
      sb.append(D.limit("1"));

      SQLQuery<Long> query = createSQLQuery(sb.toString(), Long.class);
      params.applyParams(query);

      // The SQL selects only the id. The full job is then loaded with its joins and lazy parts
      // initialized, and a null id returns null.
      Long id = query.uniqueResult();
      if (id != null) {
         return findForExecution(id.longValue());
      }
      return null;
   }

   /**
    * Builds and assigns a unique signature to the given export job. The
    * signature is written into the database.
    *
    * @param job the export job to add.
    */
   public void add(ExportJob job)
   {
      // The signature is assigned before save, so the row is written with its signature already
      // set.
      assignSignature(job);
      save(job);
   }

   /**
    * Repeats until the job holds a signature. Each pass generates a candidate, counts existing
    * rows with it and assigns it only at count 0. A job that already has a signature skips the
    * loop and keeps it.
    */
   private void assignSignature(ExportJob job)
   {
      // could take many attempts to find a unique signature
      while (job.getSignature() == null) {
         String signature = ExportJob.generateSignature();
         Integer n = createSQLQuery("select count(*) as n from export_job where signature = :sig", Integer.class)
               .setParameter("sig", signature, StandardBasicTypes.TEXT)
               .uniqueResult();

         if (n == 0) {
            job.assignSignature(signature);
         } else {
            // A collision is only logged. The loop then generates another candidate.
            LOG.warn("Rejecting duplicate ExportJob signature %s", signature);
         }
      }
   }

   /**
    * Retrieve an ExportJob object with joins over the major referenced objects
    */
   public ExportJob findWithJoins(Long id)
   {
      // Adds the incident fetch to the shared profile and owner fetches.
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQueryWithJoins(
            (b, q, r, p) -> {
               r.fetch(ExportJob_.incident, JoinType.LEFT);
               p.add(b.equal(r.get(ExportJob_.id), id));
            });
      return findUniqueByCriteria(query);
   }

   /**
    * Loads the job with its joins, then forces the upload files, incident, export files and export
    * recording to load. It returns null when no job has the id.
    */
   public ExportJob findForExecution(Long id)
   {
      ExportJob job = findWithJoins(id);
      if (job != null) {
         Hibernate.initialize(job.getUploadFiles());
         Hibernate.initialize(job.getIncident());
         Hibernate.initialize(job.getExportFiles());
         Hibernate.initialize(job.getExportRecording());
      }
      return job;
   }

   /**
    * Find jobs in UPLOADING state
    */
   public List<ExportJob> findUploadingJobs()
   {
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQuery(
            (b, q, r, p) -> {
               // Matches on state alone, so deleted jobs and every profile type are included, with
               // no fetches.
               p.add(b.equal(r.get(ExportJob_.state), ExportJobState.UPLOADING));
            });
      return findByCriteria(query);
   }

   /**
    * Looks for an undeleted FOOTAGE_UPLOAD job still waiting in AWAIT_VIDEO for this video file,
    * with its profile fetched.
    */
   public ExportJob findStalledFootageUploadForVideo(VideoFile videoFile)
   {
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQuery(
            (b, q, r, p) -> {
               r.fetch(ExportJob_.profile, JoinType.LEFT);
               p.add(b.isNull(r.get(ExportJob_.jobDeletionTimeStamp)));
               p.add(b.equal(r.get(ExportJob_.profile).get(ExportProfile_.type),
                     ExportProfileType.FOOTAGE_UPLOAD));
               p.add(b.equal(r.get(ExportJob_.state), ExportJobState.AWAIT_VIDEO));
               p.add(b.equal(r.get(ExportJob_.videoFile), videoFile));
            });
      return findUniqueByCriteria(query, 1);
   }

   /**
    * Runs a native bulk update that binds both priorities as enum ordinals. It returns the number
    * of rows changed. ExportJob entities already loaded in the session keep their old priority,
    * because the update does not pass through them.
    */
   public int migrateExportJobPriorities(ExportJobPriority fromPriority, ExportJobPriority toPriority)
   {
      return createSQLQuery(
            "update export_job set priority = :to where priority = :from")
                  .setParameter("from", fromPriority.ordinal(), StandardBasicTypes.INTEGER)
                  .setParameter("to", toPriority.ordinal(), StandardBasicTypes.INTEGER)
                  .executeUpdate();
   }

   /**
    * Returns true if there are any queued, uploading or video-awaiting export recording upload jobs
    * with low priority
    */
   public boolean hasAnyLowPriorityExportRecordingUploadJobs() {
      // The priority and the three states are bound as enum ordinals. addScalar types the count
      // column as INTEGER.
      Integer n = createSQLQuery("SELECT COUNT(*) AS n FROM export_job WHERE" +
            " priority = :pri" +
            " AND export_recording_id IS NOT NULL" +
            " AND video_file_id IS NOT NULL" +
            " AND state IN (:queued, :uploading, :await)", Integer.class)
            .addScalar("n", StandardBasicTypes.INTEGER)
            .setParameter("pri", ExportJobPriority.LOW.ordinal(), StandardBasicTypes.INTEGER)
            .setParameter("queued", ExportJobState.QUEUED.ordinal(), StandardBasicTypes.INTEGER)
            .setParameter("uploading", ExportJobState.UPLOADING.ordinal(), StandardBasicTypes.INTEGER)
            .setParameter("await", ExportJobState.AWAIT_VIDEO.ordinal(), StandardBasicTypes.INTEGER)
            .uniqueResult();

      return n != 0;
   }

   /**
    * Returns all export recording upload export jobs with low priority for the given export recording
    */
   public List<ExportJob> fetchJobsForPriorityUpgrade(ExportRecording recording) {
      // No state restriction is applied, so jobs for the recording in any state are returned if
      // they have a video file.
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQuery(
            (b, q, r, p) -> {
               p.add(b.equal(r.get(ExportJob_.priority), ExportJobPriority.LOW.ordinal()));
               p.add(b.isNotNull(r.get(ExportJob_.videoFile)));
               p.add(b.equal(r.get(ExportJob_.exportRecording), recording));
            });
      return findByCriteria(query);
   }

   public ExportJob findJobForVideoFile(VideoFile videoFile)
   {
      // Returns a single job through the unique-result finder rather than a list.
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQuery(
            (b, q, r, p) -> {
               p.add(b.equal(r.get(ExportJob_.videoFile), videoFile));
            });
      return findUniqueByCriteria(query);
   }

   public List<ExportJob> findJobForExportRecording(ExportRecording recording)
   {
      // Null types means no profile-type restriction.
      return findJobForExportRecording(recording, null);
   }

   public List<ExportJob> findJobForExportRecording(ExportRecording recording, Set<ExportProfileType> types)
   {
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQuery(
            (b, q, r, p) -> {
               p.add(b.equal(r.get(ExportJob_.exportRecording), recording));
               // A null or empty set adds neither the profile fetch nor the type restriction.
               // Otherwise the profile is fetched and its type must be in the set.
               if (types != null && !types.isEmpty()) {
                  r.fetch(ExportJob_.profile, JoinType.LEFT);
                  p.add(r.get(ExportJob_.profile).get(ExportProfile_.type).in(types));
               }
            });
      return findByCriteria(query);
   }

   public ExportJob findJobWithSignature(String signature)
   {
      // Exact match. add keeps signatures distinct by checking existing rows before saving.
      JpaCriteriaQuery<ExportJob> query = buildCriteriaQuery(
            (b, q, r, p) -> {
               p.add(b.equal(r.get(ExportJob_.signature), signature));
            });
      return findUniqueByCriteria(query);
   }
}
