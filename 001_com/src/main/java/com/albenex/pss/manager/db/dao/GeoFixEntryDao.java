/*
 * Reads and writes time-stamped GPS fix entries per device, using Hibernate criteria queries and
 * native SQL. Range lookups for a device or a video's time span all go through one find method.
 * That method can widen the query by a margin, then trim the time-sorted result back to the
 * requested range plus neighbouring entries. Merging comes in two forms. mergeEntries reconciles
 * loaded entities against a new list, updating matches, marking the rest deleted and saving
 * newcomers. mergeIncomingEntries upserts batches with SQL keyed on device and time stamp, and
 * paged processing resumes after a start entity using keyset predicates.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.BaseDAO;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Device_;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.GeoFixEntry_;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class GeoFixEntryDao extends DAO<GeoFixEntry>
{
  private static final Log LOG = Log.makeLog();
  private static final int GEO_LOCATION_COLUMN_COUNT = 11;
  /**
   * Largest batch that mergeIncomingEntries sends in one pair of SQL statements; longer lists are
   * split, so 400 entries go as 190, 190 and 20.
   */
  public static final int MAX_GEO_LOCATION_ENTRIES_PER_SAVED_BATCH = 190;

  /**
   * Sort orders for process; both time orders use the id as a second sort key, so entries sharing
   * a time stamp still have a fixed order to resume from.
   */
  public enum GpsFixOrder
  {
    TIME_ASC,
    TIME_DESC,
    ID_ASC,
    ID_DESC
  }

  public GeoFixEntryDao()
  {
    super(GeoFixEntry.class);
  }

  public List<GeoFixEntry> find(VideoFile vf, Long marginMs)
  {
    return find(vf.getDevice(), vf.getStartTimeStamp(), vf.getEndTimeStamp(), marginMs);
  }

  /**
   * Earliest non-deleted entry inside the video's start and end times, or null when there is none;
   * the query is limited to one row and sorted by time ascending.
   */
  public GeoFixEntry findFirst(VideoFile vf)
  {
    List<GeoFixEntry> entries =
      find(vf.getDevice(), vf.getStartTimeStamp(), vf.getEndTimeStamp(), null, 1);
    return entries.isEmpty() ? null : entries.get(0);
  }

  public GeoFix findFirstFix(VideoFile vf)
  {
    GeoFixEntry entry = findFirst(vf);
    return entry == null ? null : entry.getFix();
  }

  public List<GeoFixEntry> find(IncidentVideoClip incidentVideo, Long marginMs)
  {
    return find(
      incidentVideo.getDevice(),
      incidentVideo.getStartTimeStamp(),
      incidentVideo.getEndTimeStamp(),
      marginMs);
  }

  /**
   * Every non-deleted entry of the device, oldest first, since no time range is applied when both
   * bounds are null.
   */
  public List<GeoFixEntry> find(Device device)
  {
    return find(device, null, null, null, null);
  }

  public List<GeoFixEntry> find(Device device, Date startTime, Date endTime, Long marginMs)
  {
    return find(device, startTime, endTime, marginMs, null);
  }

  public List<GeoFixEntry> find(
    Device device,
    Date startTime,
    Date endTime,
    Long marginMs,
    Integer maxResults)
  {
    return find(device, startTime, endTime, marginMs, false, maxResults);
  }

  /**
   * Central lookup that the other find overloads reach. deleted selects deleted or live rows, with
   * null meaning both, and maxResults caps the query before any trimming. With a nonzero margin
   * the query spans start minus margin to end plus margin, and the sorted result is then cut back
   * down.
   */
  public List<GeoFixEntry> find(
    Device device,
    Date startTime,
    Date endTime,
    Long marginMs,
    Boolean deleted,
    Integer maxResults)
  {
    Date searchStart = startTime;
    Date searchEnd = endTime;
    if (marginMs != null)
    {
      // widen the search by the margin; the result is trimmed back below
      searchStart = DateUtil.plusMillis(startTime, -marginMs);
      searchEnd = DateUtil.plusMillis(endTime, marginMs);
    }
    List<GeoFixEntry> entries =
      findByCriteria(
        buildCriteriaQuery((cb, cq, root, predicates) ->
        {
        }, device, searchStart, searchEnd, deleted),
        maxResults);
    // Without a margin the query range already equals the requested range, so nothing is trimmed.
    if (marginMs == null || marginMs == 0l || entries.isEmpty())
    {
      return entries;
    }

    // Trim the list to the actual time range requested by the caller.
    int start = entries.size() - 1;
    int end = entries.size();

    // Find the first entry strictly after the start time, keeping the one before it.
    for (int i = 0; i < end; ++i)
    {
      if (DateUtil.isAfter(entries.get(i).getTimeStamp(), startTime))
      {
        start = Math.max(0, i - 1);
        break;
      }
    }

    // Find the last entry strictly before the end time.
    for (int i = end; start < i; --i)
    {
      if (!DateUtil.isBefore(entries.get(i - 1).getTimeStamp(), endTime))
      {
        continue;
      }

      // Unless the first entry falls exactly on the start time, also include
      // the first entry after the end time.
      if (DateUtil.areEqual(entries.get(start).getTimeStamp(), startTime))
      {
        end = i;
      }
      else
      {
        end = Math.min(end, i + 1);
      }
      break;
    }

    // subList returns a view backed by the query's list, not a separate list.
    entries = entries.subList(start, end);

    return entries;
  }

  /**
   * Equal start and end bounds make the between predicate match only entries stamped exactly at
   * the video's start time, so this returns one live entry at that instant or null.
   */
  public GeoFixEntry getAtStartOfVideo(VideoFile vf)
  {
    List<GeoFixEntry> entries =
      find(
        vf.getDevice(),
        vf.getStartTimeStamp(),
        vf.getStartTimeStamp(),
        null,
        1);
    return entries.isEmpty() ? null : entries.get(0);
  }

  public GeoFix getFixAtStartOfVideo(VideoFile vf)
  {
    GeoFixEntry entry = getAtStartOfVideo(vf);
    return entry == null ? null : entry.getFix();
  }

  /**
   * Base query shared by the time-range lookups. It always filters on the device, adds the
   * inclusive between range only when both bounds are present, filters on deleted only when it is
   * non-null, and sorts by time ascending.
   */
  protected JpaCriteriaQuery<GeoFixEntry> buildCriteriaQuery(
    CriteriaQueryFunctionWithPredicates<GeoFixEntry> queryFunction,
    Device device,
    Date startTime,
    Date endTime,
    Boolean deleted)
  {
    return super.buildCriteriaQuery((cb, cq, root, predicates) ->
    {
      predicates.add(cb.equal(root.get(GeoFixEntry_.device), device));
      if (startTime != null && endTime != null)
      {
        predicates.add(cb.between(root.get(GeoFixEntry_.timeStamp), startTime, endTime));
      }
      if (deleted != null)
      {
        predicates.add(cb.equal(root.get(GeoFixEntry_.deleted), deleted));
      }
      cq.orderBy(cb.asc(root.get(GeoFixEntry_.timeStamp)));
      // The caller's function runs last, so it can add more predicates or replace the ordering set
      // above.
      queryFunction.apply(cb, cq, root, predicates);
    });
  }

  public void mergeVideoFileEntries(
    VideoFile file,
    List<GeoFixEntry> newEntries)
  {
    mergeEntries(file.getDevice(), file.getStartTimeStamp(), file.getEndTimeStamp(), newEntries);
  }

  /**
   * Reconciles the stored entries of a device in a time range with newEntries, which are expected
   * in ascending time order because missing bounds are taken from the first and last entries.
   */
  public void mergeEntries(
    Device device,
    Date start,
    Date end,
    List<GeoFixEntry> newEntries)
  {
    if (newEntries == null || newEntries.isEmpty())
    {
      // no entries, so clear existing entries by marking them deleted
      if (device == null || start == null || end == null)
      {
        // Without a device and both bounds there is no range to clear, so the call does nothing.
        return;
      }

      // Only live entries in the range are loaded, and each has its deleted flag set.
      processResultsWithNoJoinsByCriteria(
        buildCriteriaQuery((cb, cq, root, predicates) ->
        {
        }, device, start, end, false),
        entry -> entry.setDeleted(true));
      return;
    }
    if (device == null)
    {
      device = newEntries.get(0).getDevice();
    }
    if (start == null)
    {
      start = newEntries.get(0). getTimeStamp();
    }
    if (end == null)
    {
      end = newEntries.get(newEntries.size() - 1).getTimeStamp();
    }
    // Entries are keyed by epoch milliseconds; when two share a time stamp the first one is kept
    // and the later one is logged and dropped.
    Map<Long, GeoFixEntry> newEntryMap =
      newEntries.stream()
        .collect(Collectors.toMap(
          e -> e.getTimeStamp().getTime(),
          e -> e,
          (e1, e2) ->
          {
            LOG.warn("Ignoring GPS entry with duplicate date time %s", e2.getTimeStamp());
            return e1;
          }));
    // deleted is null here, so previously deleted rows are matched too and are updated from a
    // resent entry rather than saved again as a new row.
    List<GeoFixEntry> existing = find(device, start, end, null, null, null);
    existing.forEach(e ->
    {
      // update new entry or mark deleted
      GeoFixEntry newEntry = newEntryMap.remove(e. getTimeStamp().getTime());
      // Each match is removed from the map, so what remains after the loop are entries with no
      // stored counterpart, and those are saved as new rows.
      if (newEntry != null)
      {
        e.updateFromEntry(newEntry);
      }
      else
      {
        e.setDeleted(true);
      }
    });
    // insert new entries
    newEntryMap.values().forEach(GeoFixEntryDao.this::save);
  }

  /**
   * Process all GPS entries with a hibernate version greater than the specified.
   *
   * @param minHibernateVersionNumber minimum value for this to qualify for processing
   * @param resultProcessor           the result processor to use
   */
  public void processAll(
    long minHibernateVersionNumber,
    QueryResultProcessor<GeoFixEntry> resultProcessor)
  {
    // The version must be strictly greater than the given number; no ordering or device filter is
    // applied.
    processResultsWithNoJoinsByCriteria(
      buildCriteriaQuery((cb, cq, root, predicates) ->
        predicates.add(cb.gt(root.get(GeoFixEntry_.version), minHibernateVersionNumber))),
      resultProcessor);
  }

  public void process(
    Device device,
    GpsFixOrder order,
    PagedSearchSpec searchSpec,
    QueryResultProcessor<GeoFixEntry> resultProcessor)
  {
    // The page size and start index from searchSpec are passed along with the resume predicates
    // built below.
    processResultsWithNoJoinsByCriteria(
      buildSearchCriteriaQuery((cb, cq, root, predicates) -> {
      }, device, order, searchSpec),
      searchSpec.getPageSize(),
      searchSpec.getStartIndex(),
      resultProcessor);
  }

  /**
   * Builds a keyset-style query where, when searchSpec names a start entity, only rows after it in
   * the chosen order qualify. The start entity is loaded by id, and if it is not found no resume
   * predicate is added.
   */
  protected JpaCriteriaQuery<GeoFixEntry> buildSearchCriteriaQuery(
    CriteriaQueryFunctionWithPredicates<GeoFixEntry> queryFunction,
    Device device,
    GpsFixOrder order,
    PagedSearchSpec searchSpec)
  {
    return super.buildCriteriaQuery((cb, cq, root, predicates) ->
    {
      if (device != null)
      {
        predicates.add(cb.equal(root.get(GeoFixEntry_.device), device));
      }
      // resume after the start entity in the requested order
      if (searchSpec != null && searchSpec.getStartEntityId() != null)
      {
        GeoFixEntry startFromEntry = get(searchSpec.getStartEntityId());
        if (startFromEntry != null)
        {
          switch (order)
          {
            case TIME_ASC:
              // Time stamp first, id as tie-breaker: resuming after an entry at time T with id 7
              // admits later times, or time T with ids above 7, matching the two-key sort below.
              predicates.add(cb.or(
                cb.greaterThan(root.get(GeoFixEntry_.timeStamp), startFromEntry.getTimeStamp()),
                cb.and(
                  cb.equal(root.get(GeoFixEntry_.timeStamp), startFromEntry.getTimeStamp()),
                  cb.greaterThan(root.get(GeoFixEntry_.id), startFromEntry.getId()))));
              break;
            case TIME_DESC:
              predicates.add(cb.or(
                cb.lessThan(root.get(GeoFixEntry_.timeStamp), startFromEntry.getTimeStamp()),
                cb.and(
                  cb.equal(root.get(GeoFixEntry_.timeStamp), startFromEntry.getTimeStamp()),
                  cb.lessThan(root.get(GeoFixEntry_.id), startFromEntry.getId()))));
              break;
            case ID_ASC:
              predicates.add(cb.greaterThan(root.get(GeoFixEntry_.id), startFromEntry.getId()));
              break;
            case ID_DESC:
              predicates.add(cb.lessThan(root.get(GeoFixEntry_.id), startFromEntry.getId()));
              break;
          }
        }
      }
      switch (order)
      {
        case TIME_ASC:
          cq.orderBy(cb.asc(root.get(GeoFixEntry_.timeStamp)), cb.asc(root.get(GeoFixEntry_.id)));
          break;
        case TIME_DESC:
          cq.orderBy(cb.desc(root.get(GeoFixEntry_.timeStamp)), cb.desc(root.get(GeoFixEntry_.id)));
          break;
        case ID_ASC:
          cq.orderBy(cb.asc(root.get(GeoFixEntry_.id)));
          break;
        case ID_DESC:
          cq.orderBy(cb.desc(root.get(GeoFixEntry_.id)));
          break;
      }
      queryFunction.apply(cb, cq, root, predicates);
    });
  }

  /**
   * Upserts entries by device and time stamp with two native statements. Lists above the batch
   * size are copied into chunks and merged recursively, so each chunk takes the small-batch path.
   */
  public void mergeIncomingEntries(ArrayList<GeoFixEntry> entries)
  {
    if (entries == null || entries.isEmpty())
    {
      return;
    }

    if (entries.size() > MAX_GEO_LOCATION_ENTRIES_PER_SAVED_BATCH)
    {
      for (int start = 0; start < entries.size(); )
      {
        int end = Math.min(entries.size(), start + MAX_GEO_LOCATION_ENTRIES_PER_SAVED_BATCH);
        mergeIncomingEntries(new ArrayList<>(entries.subList(start, end)));
        start = end;
      }
      return;
    }

    // Flushing first writes pending Hibernate changes so the native statements see them.
    getSession(true).flush();

    // Merge the batch by updating existing rows matched on device and time stamp,
    // then inserting the rows that don't exist yet.
    final AbstractEntityPersister entityPersister = getEntityPersister(entries.get(0));
    final SessionImplementor session = (SessionImplementor) getSession(true);
    final BaseDAO.QueryParamList queryParams = new BaseDAO.QueryParamList();
    // The values SQL and its bound parameters are built once and reused by both statements, so
    // both read the same incoming rows.
    final String writeToSql = makeValueSql(entityPersister, session, entries, queryParams);
    final String inputFieldList = makeColumnNameList(entityPersister);

    // Rows already stored for a device and time stamp take the incoming version, position,
    // operator and deleted flag; other columns are left as they are.
    String updateSql =
      "update geo_location_entry"
        + " set "
        + "version = v2.version, "
        + "lat = v2.lat, "
        + "lng = v2.lng, "
        + "operator_id = v2.operator_id, "
        + "deleted = v2.deleted "
        + "from (select v.* from " + writeToSql + "as v"
        + " (" + inputFieldList + ") "
        + ") v2 "
        + "where v2.device_id = geo_location_entry.device_id "
        + "and v2.time_stamp = geo_location_entry.time_stamp ";

    int updateCount = createSQLQuery(updateSql, queryParams).executeUpdate();
    if (updateCount > 0)
    {
      LOG.info("Updated %s geoLocationEntries from metadata", updateCount);
    }

    // Inserts only incoming rows that have no stored row with the same device and time stamp,
    // completing the upsert.
    String insertSql =
      "insert into geo_location_entry"
        + " ( " + inputFieldList + ") "
        + "select v.* from " + writeToSql + "as v (" + inputFieldList + ") "
        + "where not exists (select * from geo_location_entry gle where "
        + "gle.time_stamp = v.time_stamp "
        + "and gle.device_id = v.device_id )";
    int insertCount = createSQLQuery(insertSql, queryParams).executeUpdate();
    if (insertCount > 0)
    {
      LOG.info("Inserted %s geoLocationEntries from metadata", insertCount);
    }
  }

  /**
   * Returns a device with entries whose id is above previousDeviceId, or, when that is null, the
   * first device with entries in device order. Feeding each result's id back in walks the devices
   * one at a time until nothing qualifies.
   */
  public Device getNextDeviceByIdOrder(Long previousDeviceId)
  {
    JpaCriteriaQuery<GeoFixEntry> cq = buildCriteriaQuery((cb, cq1, root, predicates) ->
    {
      predicates.add(cb.isNotNull(root.get(GeoFixEntry_.device)));
      if (previousDeviceId != null)
      {
        predicates.add(cb.greaterThan(root.get(GeoFixEntry_.device).get(
          Device_.id), previousDeviceId));
      }
      cq1.orderBy(cb.asc(root.get(GeoFixEntry_.device)));
    });
    GeoFixEntry geoFixEntry = findUniqueByCriteria(cq, 1);
    return geoFixEntry == null ? null : geoFixEntry.getDevice();
  }
}
