/*
 * Persists FileSpace entities and keeps a per-file-space byte ledger in the file_space_allocation
 * table, which callers use to decide where new files go. initializeAllocationTable builds or
 * reconciles that ledger. selectFileSpaceAndReserveSpace picks a file space by priority and least
 * recent reservation, then adds the request rounded up to the space's cluster size.
 * increaseFilespaceReservation and updateReservationUnchecked adjust an existing entry, and the
 * summary and storage-use queries read the ledger back next to the file tables. Categories and
 * container types are stored and bound as enum ordinals, so the enum order must match the stored
 * data.
 */
package com.albenex.pss.manager.db.dao;

import static com.albenex.pss.util.CollectionUtil.list;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.DialectAwareSimpleAuxiliaryDatabaseObject;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.logic.filestore.FileStorageBytes;
import com.albenex.pss.manager.model.filesystem.FileContainer.FileContainerType;
import com.albenex.pss.manager.model.filesystem.FileContainer_;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpace_;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.manager.util.FormatUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.criteria.JoinType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.type.StandardBasicTypes;

public class FileSpaceDao extends DAO<FileSpace> {
	/**
	 * One row per file space, keyed by file_space_id: bytes_reserved is the running reserved total
	 * in bytes, and last_reserve_date is the tie-breaker that selectFileSpaceAndReserveSpace
	 * orders by. The $-prefixed type tokens are passed as written to
	 * DialectAwareSimpleAuxiliaryDatabaseObject.
	 */
	public static final DialectAwareSimpleAuxiliaryDatabaseObject ALLOCATION_TABLE = new DialectAwareSimpleAuxiliaryDatabaseObject(
			"create table file_space_allocation ("
			+ "   file_space_id $int8 not null primary key,"
			+ "   bytes_reserved $int8 not null default 0,"
			+ "   last_reserve_date $timestamp not null default CURRENT_TIMESTAMP)",
			"drop table file_space_allocation");
	/**
	 * Only file spaces in these categories get allocation rows from initializeAllocationTable and
	 * appear in fetchFileSpaceSummaries; their ordinals are bound as the :categories list.
	 */
	private static List<FileSpaceCategory> DB_MANAGED_CATEGORIES 
		= list(FileSpaceCategory.FOOTAGE, FileSpaceCategory.EXPORTS, FileSpaceCategory.REPORTS, FileSpaceCategory.RESOURCES, FileSpaceCategory.BACKUPS, FileSpaceCategory.IMPORT_TEMP);
	
	public FileSpaceDao() {
		super(FileSpace.class);
	}
	
	@Override
	public List<FileSpace> findAll() {
		// Fetch-joins the container so it loads with each FileSpace, and leaves out soft-deleted
		// spaces, meaning those with a deletion timestamp.
		JpaCriteriaQuery<FileSpace> query = buildCriteriaQuery((b, q, root, wh) -> {
			root.fetch(FileSpace_.fileContainer, JoinType.INNER);
			wh.add(b.isNull(root.get(FileSpace_.deletionTimeStamp)));
		});
		return findByCriteria(query);
	}
	
	public List<FileSpace> findLocalWithCategory(FileSpaceCategory category, boolean includeDeleted) {
		// An empty EnumSet turns off the container-type filter in findLocalWithCategoryAndType, so
		// spaces of every container type match.
		return findLocalWithCategoryAndType(category, includeDeleted, EnumSet.noneOf(FileContainerType.class));
	}
	
	public List<FileSpace> findLocalWithCategoryAndType(FileSpaceCategory category, boolean includeDeleted, EnumSet<FileContainerType> types) {
		JpaCriteriaQuery<FileSpace> query = buildCriteriaQuery((b, q, root, wh) -> {
			root.fetch(FileSpace_.fileContainer, JoinType.INNER);
			if (!includeDeleted) wh.add(b.isNull(root.get(FileSpace_.deletionTimeStamp)));
			// The type restriction is added only for a non-empty set; an empty set places no limit
			// on the container type.
			if (!types.isEmpty()) wh.add(root.get(FileSpace_.fileContainer).get(FileContainer_.type).in(types));
			wh.add(b.equal(root.get(FileSpace_.category), category));
		});
		return findByCriteria(query);
	}

	@Override public void save(FileSpace fileSpace) {
		// A randomId of 0 means none has been assigned yet, which is why newRandomId never returns
		// 0. The flush writes the row during this call rather than at a later flush.
		if (fileSpace.getRandomId() == 0) fileSpace.setRandomId(newRandomId());
		super.save(fileSpace);
		this.flush();
	}
	
	/**
	 * Draws random ints until one is non-zero and has no matching random_id in file_space,
	 * checking each candidate with a count query.
	 */
	private int newRandomId() {
		Random rng = new Random();
		while (true) {
			int result = rng.nextInt();
			if (result == 0) continue;
			Integer n = (Integer) createSQLQuery("select count(*) as n from file_space where random_id = :rid")
				.addScalar("n", StandardBasicTypes.INTEGER)
				.setParameter("rid", result, StandardBasicTypes.INTEGER)
				.uniqueResult();
			if (n == 0) return result;
		}
	}
	
	/**
	 * One row of fetchFileSpaceSummaries. The constructor parameters follow the select column
	 * order: id, category, name, path, container name and type, the three flags, max_bytes, then
	 * the usage sums.
	 */
	public static class FileSpaceSummaryRow {
		public final long fileSpaceId;
		public final FileSpaceCategory category;
		public final String name;
		public final String path;
		public final String containerName;
		public final FileContainerType containerType;
		public final boolean active;
		public final boolean readOnly;
		public final boolean evacuate;
		public final long allocated;
		public final long videoFileUse;
		public final long deviceAuxFileUse;
		public final long originalFileUse;
		public final long attachedFileUse;
		public final long exportJobUse;
		public final long reportJobUse;
		public final long backupUse;	
		public final long evidenceUse;
		public final long evidenceOriginalFileUse;
		
		public FileSpaceSummaryRow(Number fileSpaceId, Number categoryId, String name, String path, String containerName, Number containerType, Boolean active, Boolean readOnly, Boolean evacuate,
				Number allocated, Number videoFileUse, Number deviceAuxFileUse, Number originalFileUse, Number attachedFileUse, Number exportJobUse, Number reportJobUse, Number backupUse, Number evidenceUse, Number evidenceOriginalFileUse) {
			this.fileSpaceId = fileSpaceId.longValue();
			// The category and container type columns hold enum ordinals and are used as indexes
			// into values(); an ordinal outside the enum throws ArrayIndexOutOfBoundsException.
			this.category = FileSpaceCategory.values()[categoryId.intValue()];
			this.name = name;
			this.path = path;
			this.containerName = containerName;
			this.containerType = FileContainerType.values()[containerType.intValue()];
			// Null flags fall back to defaults: active becomes true, and readOnly and evacuate
			// become false.
			this.active = active == null ? true : active;
			this.readOnly = readOnly == null ? false : readOnly;
			this.evacuate = evacuate == null ? false : evacuate;
			this.allocated = allocated.longValue();
			// Only videoFileUse and originalFileUse turn null into 0; the other usage columns are
			// unboxed directly.
			this.videoFileUse = videoFileUse == null ? 0 : videoFileUse.longValue();
			this.deviceAuxFileUse = deviceAuxFileUse.longValue();
			this.originalFileUse = originalFileUse == null ? 0 : originalFileUse.longValue();
			this.attachedFileUse = attachedFileUse.longValue();
			this.exportJobUse = exportJobUse.longValue();
			this.reportJobUse = reportJobUse.longValue();
			this.backupUse = backupUse.longValue();
			this.evidenceUse = evidenceUse.longValue();
			this.evidenceOriginalFileUse = evidenceOriginalFileUse.longValue();
		}
		
		@Override public String toString() {
			return String.format("FileSpace %s/%s: alloc=%s, vfUse=%s, ogfUse=%s, evidenceUse=%s, dafUse=%s, ogfUse=%s, afUse=%s, ejUse=%s, rjUse=%s, bakUse=%s", this.fileSpaceId, this.name,
				FormatUtil.bytesToShortString(this.allocated),
				FormatUtil.bytesToShortString(this.videoFileUse),
				FormatUtil.bytesToShortString(this.evidenceUse),
				FormatUtil.bytesToShortString(this.evidenceOriginalFileUse),
				FormatUtil.bytesToShortString(this.deviceAuxFileUse),
				FormatUtil.bytesToShortString(this.originalFileUse),
				FormatUtil.bytesToShortString(this.attachedFileUse),
				FormatUtil.bytesToShortString(this.exportJobUse),
				FormatUtil.bytesToShortString(this.reportJobUse),
				FormatUtil.bytesToShortString(this.backupUse));
		}
	}
	
	/**
	 * Returns one row per non-deleted file space in a DB-managed category that has an allocation
	 * row, because the join to file_space_allocation is an inner join. Every file size is rounded
	 * up to whole clusters before summing. Video, device-aux and original file totals come from
	 * grouped left joins coalesced to 0. Attached-file and evidence totals come from correlated
	 * subqueries. Export, report and backup use is the reserved total, and it counts only for
	 * spaces of that category.
	 */
	public List<FileSpaceSummaryRow> fetchFileSpaceSummaries() {
		List<Integer> categoryIds = new ArrayList<Integer>();
		for(FileSpaceCategory category : DB_MANAGED_CATEGORIES)
			categoryIds.add(category.ordinal());
		// The evidence columns count only video files, or the original files of video files, that
		// are linked through incident_video_clip_file and incident_video_clip to an incident with
		// no deletion timestamp.
		String sql = "select fs.id, fs.category, fs.name, fs.path, fc.name as container_name, fc.type as container_type, fs.active, fs.read_only, fs.evacuate, fs.max_bytes,"
			+ " coalesce(vfs.size, 0) as vfs_size,"
			+ " coalesce(dafs.size, 0) as daf_size,"
			+ " coalesce(ogfs.size, 0) as ogf_size,"
			+ " (select coalesce(sum(" + roundUpSql("af.size", "affs.cluster_size") + "), 0) from attached_file af JOIN file_space affs ON affs.id = fs.id where af.size is not null and af.file_space_id = fs.id) as af_size,"
			//export, report and backup use is taken from the reservation
			+ " (case when fs.category = :exportsCategory then fsa.bytes_reserved else 0 end) as ej_size," 
			+ " (case when fs.category = :reportsCategory then fsa.bytes_reserved else 0 end) as rj_size," 
			+ " (case when fs.category = :backupsCategory then fsa.bytes_reserved else 0 end) as bak_size," 
			//evidence: files belonging to clips of incidents that are not deleted
			+ " (select coalesce(sum(" + roundUpSql("vf.size", "vffs.cluster_size") + "), 0) from video_file vf JOIN file_space vffs ON vffs.id = fs.id where vf.file_space_id = fs.id and"
			+ " vfs.size is not null"
			+ " and vf.id in (select vf.id from video_file vf inner join incident_video_clip_file ivcf on ivcf.video_file_id = vf.id inner"
			+ " join incident_video_clip ivc on ivcf.incident_video_clip_id = ivc.id inner join incident inc on ivc.incident_id = inc.id where inc.deletion_time_stamp is null and vf.size is not null ))"
			+ " as vf_size,"
			+ " (select coalesce(sum(" + roundUpSql("og.size", "ogfs.cluster_size") + "), 0) from original_file og JOIN file_space ogfs ON ogfs.id = fs.id where og.file_space_id = fs.id and"
			+ " og.video_file_id in (select vf.id from video_file vf inner join incident_video_clip_file ivcf on ivcf.video_file_id = vf.id inner"
			+ " join incident_video_clip ivc on ivcf.incident_video_clip_id = ivc.id inner join incident inc on ivc.incident_id = inc.id where inc.deletion_time_stamp is null and vf.size is not null ))"
			+ " as vf_original_size"
			+ " from file_space fs"
			+ " join file_space_allocation fsa on fsa.file_space_id = fs.id"
			+ " left outer join"
			+ " (select vf.file_space_id as fsid, sum("+ roundUpSql("vf.size", "fs.cluster_size") + ") as size from video_file vf join file_space fs on fs.id = vf.file_space_id"
			+ " where fs.category in (:categories) group by vf.file_space_id ) vfs on vfs.fsid = fs.id"
			+ " left outer join"
			+ " (select daf.file_space_id as fsid, sum(" + roundUpSql("daf.size", "fs.cluster_size") + ") as size from device_aux_file daf join file_space fs on fs.id = daf.file_space_id"
			+ " where fs.category in (:categories) group by daf.file_space_id ) dafs on dafs.fsid = fs.id"
			+ " left outer join"
			+ " (select ogf.file_space_id as fsid, sum(" + roundUpSql("ogf.size", "fs.cluster_size") + ") as size from original_file ogf join file_space fs on fs.id = ogf.file_space_id"
			+ " where fs.category in (:categories) group by ogf.file_space_id ) ogfs on ogfs.fsid = fs.id"
			+ " left outer join"
			+ " (select id, name, type from file_container ) fc on fc.id = fs.file_container_id"
			+ " where fs.category in (:categories) and fs.deletion_time_stamp is null ";
		
		// The three category parameters select which space's reservation feeds ej_size, rj_size
		// and bak_size; every other category gets 0 in those columns.
		SQLQuery<FileSpaceSummaryRow> query = createSQLQuery(sql, FileSpaceSummaryRow.class);
		query.setParameter("exportsCategory", FileSpaceCategory.EXPORTS.ordinal(), StandardBasicTypes.INTEGER);
		query.setParameter("reportsCategory", FileSpaceCategory.REPORTS.ordinal(), StandardBasicTypes.INTEGER);
		query.setParameter("backupsCategory", FileSpaceCategory.BACKUPS.ordinal(), StandardBasicTypes.INTEGER);
		query.setParameterList("categories", categoryIds, StandardBasicTypes.INTEGER);
		return query.list();
	}
	
	/**
	 * With fullRecalculate, every row is deleted and rebuilt from the file tables. Without it,
	 * only missing rows are added and rows of soft-deleted spaces are dropped, and existing totals
	 * stay as they are.
	 */
	public void initializeAllocationTable(boolean fullRecalculate) {
		List<Integer> categoryIds = new ArrayList<Integer>();
		for(FileSpaceCategory category : DB_MANAGED_CATEGORIES)
			categoryIds.add(category.ordinal());
		
		if (fullRecalculate) {
			this.createSQLQuery("delete from file_space_allocation").executeUpdate();
			
			// bytes_reserved becomes one cluster plus the rounded sizes of all video, device-aux,
			// export, report, attached and backup files in the space. For example, with a
			// 4096-byte cluster and files of 1 and 5000 bytes, the total is 4096 + 4096 + 8192 =
			// 16384. max(fs.cluster_size) is just the space's cluster size, because rows are
			// grouped by fs.id. The left join keeps spaces that have no files, and those get one
			// cluster.
			this.createSQLQuery(
				"insert into file_space_allocation (file_space_id, bytes_reserved, last_reserve_date) "
				+ "select fs.id, max(fs.cluster_size) + coalesce(sum(" + roundUpSql("x.size", "fs.cluster_size") + "), 0), CURRENT_TIMESTAMP from "
				+ "  file_space fs left outer join "
				+ "  (select file_space_id, size from video_file where file_space_id is not null and size is not null "
				+ "   union all "
				+ "   select file_space_id, size from device_aux_file where file_space_id is not null and size is not null "
				+ "   union all "
				+ "   select file_space_id, size from export_job where file_space_id is not null and size is not null "
				+ "   union all "
				+ "   select file_space_id, size from report_job where file_space_id is not null and size is not null "
				+ "   union all "
				+ "   select file_space_id, size from attached_file where file_space_id is not null and size is not null "
				+ "   union all "
				+ "   select file_space_id, size from backup_file where file_space_id is not null and size is not null "
				+ "  ) x on x.file_space_id = fs.id"
				+ " where "
				+ "  fs.category in (:categories) and "
				+ "  fs.deletion_time_stamp is null "
				+ "group by fs.id ").setParameterList("categories", categoryIds, StandardBasicTypes.INTEGER).executeUpdate();

		} else {
			// New spaces start at 0 reserved. The not-in check keeps this from inserting a second
			// row for a space, since file_space_id is the primary key.
			this.createSQLQuery("insert into file_space_allocation (file_space_id, bytes_reserved, last_reserve_date) "
					+ "select fs.id, 0, CURRENT_TIMESTAMP from "
					+ "  file_space fs "
					+ "where "
					+ "  fs.category in (:categories) and "
					+ "  fs.deletion_time_stamp is null and "
					+ "  fs.id not in (select file_space_id from file_space_allocation)")
			.setParameterList("categories", categoryIds, StandardBasicTypes.INTEGER).executeUpdate();

			// Runs after the insert, which already skips deleted spaces, so rows left over for
			// spaces deleted since then are removed.
			this.createSQLQuery("delete from file_space_allocation where file_space_id in (select id from file_space where deletion_time_stamp is not null)")
			.executeUpdate();
		}
	}
	
	/**
	 * filespaceId is -1 on failure. After a failure, allocatedBytes holds the category's total
	 * max_bytes and availableBytes holds that total minus the reserved bytes, or 0 for both when
	 * the category has no allocation rows. After a success, both are -1.
	 */
	public static final class FilespaceReservationResult {
		private static final long ALLOCATION_FAILED_ID_UNSET = -1;
		public final long requestedBytes;
		public final long allocatedBytes;
		public final long availableBytes;
		private final long filespaceId;
		
		private FilespaceReservationResult(long filespaceId, long requested, long allocated, long available) {
			this.filespaceId = filespaceId;
			this.requestedBytes = requested;
			this.allocatedBytes = allocated;
			this.availableBytes = available;
		}
		
		public boolean successful() {return filespaceId != ALLOCATION_FAILED_ID_UNSET;}
		public long getFilespaceId() {
			// Callers must check successful() first, because a failed result has no file space ID.
			if (!successful()) throw new IllegalStateException("Should not be accessing ID when not allocated an ID");
			return this.filespaceId;
		}
	}
	
	/**
	 * Candidates must match the category, be writable, active and not deleted, and optionally must
	 * not be in an object-store container. With checkSpaceAvailable, only spaces where the
	 * reserved total plus the rounded request is strictly below max_bytes qualify. Without it,
	 * spaces that fit sort first, but a full one can still be chosen and pushed past max_bytes.
	 * Among equals, lower priority values come first, then the space reserved least recently, so
	 * repeated requests rotate through spaces of the same priority.
	 */
	public FilespaceReservationResult selectFileSpaceAndReserveSpace(FileSpaceCategory category, long spaceRequired, boolean checkSpaceAvailable, boolean allowObjectStorage) {
		StringBuilder sql = new StringBuilder(
				"select fs.id from "
				+ "  file_space fs join "
				+ "  file_space_allocation fsa " + D.lock()
					+ "on fs.id = fsa.file_space_id where "
					+ "  fs.category = :category and "
					+ "  not fs.read_only" + D.isTrue() + " and fs.active " + D.isTrue()
					+ " and fs.deletion_time_stamp is null");
		if (!allowObjectStorage) {
			// Builds a comma-separated list of the ordinals of container types whose
			// requiresObjectStoreLicence() is true, to put straight into the IN clause.
			String bannedContainerTypes = StringUtil.join(Arrays.stream(FileContainerType.values())
					.filter(t -> t.requiresObjectStoreLicence()).map(t -> Integer.toString(t.ordinal())).collect(Collectors.toList()), ",");
			sql.append(" and fs.file_container_id not in (select id from file_container where type IN (" + bannedContainerTypes + "))");
		}
		
			
		if (checkSpaceAvailable) {
			sql.append(" and "
					+ "  fsa.bytes_reserved + " + roundUpSql(":space_required", "fs.cluster_size") + " < fs.max_bytes"
					+ " order by fs.priority asc, fsa.last_reserve_date asc " + D.pgLock("fsa")); //actually locks file_space_allocation (only for Postgres)
		} else {
			sql.append(" order by case when fsa.bytes_reserved + " + roundUpSql(":space_required", "fs.cluster_size") + " < fs.max_bytes then 0 else 1 end asc, fs.priority asc, fsa.last_reserve_date asc " + D.pgLock("fsa")); //actually locks file_space_allocation (only for Postgres)
		}
				
		SQLQuery<Long> sqlQuery = this.createSQLQuery(sql.toString(), Long.class);
		sqlQuery.setParameter("category", category.ordinal(), StandardBasicTypes.INTEGER);
		sqlQuery.setParameter("space_required", spaceRequired, StandardBasicTypes.LONG);
		// Only the top row of the ordering is taken.
		sqlQuery.setMaxResults(1);
		
		Long bigFileSpaceId = sqlQuery.uniqueResult();
		// With no candidate, the result is filled in with the category's storage totals from
		// getStorageUse.
		if (bigFileSpaceId == null) return failedToAllocate(category, spaceRequired);
		long fileSpaceId = bigFileSpaceId;
		
		// Joins file_space to get cluster_size, so the amount added is rounded the same way as in
		// the fit test. For example, a 10000-byte request with a 4096-byte cluster adds 12288 and
		// stamps last_reserve_date.
		SQLQuery<?> updateQuery = this.createSQLQuery("update file_space_allocation set bytes_reserved = bytes_reserved + " + roundUpSql(":space_required", "fs.cluster_size")
				+ ", last_reserve_date = CURRENT_TIMESTAMP from "
				+ "  file_space fs"
				+ " where"
				+ " fs.id = :file_space_id and"
				+ " file_space_allocation.file_space_id = :file_space_id ");
		updateQuery.setParameter("space_required", spaceRequired, StandardBasicTypes.LONG);
		updateQuery.setParameter("file_space_id", fileSpaceId, StandardBasicTypes.LONG);
		updateQuery.executeUpdate();
		
		return succesfullyAllocated(fileSpaceId, spaceRequired);
	}
	
	/**
	 * Grows an existing reservation by the difference that getSpaceConsumedByFile gives between
	 * the new size and the current reservation. The amount is computed in Java, so the SQL adds it
	 * without rounding. The update runs only if the new total stays strictly below max_bytes, and
	 * the method returns whether a row was changed.
	 */
	public boolean increaseFilespaceReservation(FileSpace fileSpace, long currentReservation, long spaceRequired) {
		SQLQuery<?> sqlQuery = this.createSQLQuery("update file_space_allocation set bytes_reserved = bytes_reserved + :space_required, last_reserve_date = CURRENT_TIMESTAMP from "
				+ "  file_space fs where fs.id = :file_space_id and"
				+ " file_space_allocation.file_space_id = :file_space_id and"
				+ " file_space_allocation.bytes_reserved + :space_required < fs.max_bytes");
		long consumedAfter = fileSpace.getSpaceConsumedByFile(spaceRequired);
		long consumedBefore = fileSpace.getSpaceConsumedByFile(currentReservation);
		long consumedDifference = consumedAfter - consumedBefore;
		sqlQuery.setParameter("space_required", consumedDifference, StandardBasicTypes.LONG);
		sqlQuery.setParameter("file_space_id", fileSpace.getId(), StandardBasicTypes.LONG);
		return sqlQuery.executeUpdate() > 0;
	}
	
	/**
	 * Adds newRoundedUpSize minus oldRoundedUpSize with no limit check, and a negative result
	 * shrinks the reservation. For example, old 8192 and new 4096 subtract 4096. Callers must pass
	 * sizes that are already rounded, because no rounding happens here.
	 */
	public void updateReservationUnchecked(long fileSpaceId, long oldRoundedUpSize, long newRoundedUpSize) {
		SQLQuery<?> sqlQuery = this.createSQLQuery("update file_space_allocation set bytes_reserved = bytes_reserved + :adjustment where "
				+ "file_space_id = :file_space_id ");
		sqlQuery.setParameter("adjustment", newRoundedUpSize - oldRoundedUpSize, StandardBasicTypes.LONG);
		sqlQuery.setParameter("file_space_id", fileSpaceId, StandardBasicTypes.LONG);
		sqlQuery.executeUpdate();
	}
	
	//SQL expression rounding value up to a whole number of clusters
	private static String roundUpSql(String value, String clusterSize) {
		// Example with a 4096-byte cluster: for 5000, (5000+4095)=9095, 9095 % 4096 = 903, and
		// 9095−903 = 8192. For 4096 the result stays 4096, and 0 gives 0. Both arguments are
		// written into the SQL twice, so they should be a column or a parameter rather than an
		// expression with side effects.
		return "((" + value + " + " + clusterSize + " - 1) - ((" + value + " + " + clusterSize + " - 1) % " + clusterSize + "))";
	}
	
	/**
	 * Runs the same fit test as selectFileSpaceAndReserveSpace with checkSpaceAvailable, but only
	 * reports whether any space qualifies and reserves nothing.
	 */
	public boolean isSpaceAvailable(FileSpaceCategory category, long spaceRequired) {
		SQLQuery<Long> sqlQuery = this.createSQLQuery("select fs.id from "
				+ "  file_space fs join "
				+ "  file_space_allocation fsa on fs.id = fsa.file_space_id where "
				+ "  fs.category = :category and "
				+ "  not fs.read_only " + D.isTrue() + " and fs.active " + D.isTrue() + " and "
				+ "  fsa.bytes_reserved + " + roundUpSql(":space_required", "fs.cluster_size") + " < fs.max_bytes"
				+ " order by fs.priority asc, fsa.last_reserve_date asc", Long.class);
		sqlQuery.setParameter("category", category.ordinal(), StandardBasicTypes.INTEGER);
		sqlQuery.setParameter("space_required", spaceRequired, StandardBasicTypes.LONG);
		sqlQuery.setMaxResults(1);
				
		return sqlQuery.uniqueResult() != null;
	}
	
	public long getAllocatedBytes(FileSpace fileSpace) {
		// An unsaved FileSpace has no allocation row, so it reports 0; a saved one with no row
		// also gets 0.
		if (fileSpace.isTransient()) return 0;
		
		SQLQuery<Long> sqlQuery = this.createSQLQuery("select bytes_reserved from "
				+ "  file_space_allocation where "
				+ "  file_space_id = :id ", Long.class);
		sqlQuery.setParameter("id", fileSpace.getId(), StandardBasicTypes.LONG);
		sqlQuery.setMaxResults(1);
		
		Long result = sqlQuery.uniqueResult();
		return result == null ? 0 : result;
	}
	
	/**
	 * One aggregated row from getStorageUse: the category ordinal, the summed bytes_reserved and
	 * the summed max_bytes.
	 */
	public static class FileStorageFieldRow {
		public final FileSpaceCategory category;
		public final long reserved;
		public final long maxBytes;
		
		public FileStorageFieldRow(Number category, Number reserved, Number maxBytes) {
			this.category = FileSpaceCategory.values()[category.intValue()];
			this.reserved = reserved.longValue();
			this.maxBytes = maxBytes.longValue();
		}
	}
	
	/**
	 * Sums reserved and maximum bytes per category over every file space that has an allocation
	 * row. A null category returns all categories. Categories without allocation rows are left out
	 * of the map, so callers get null for them.
	 */
	public Map<FileSpaceCategory, FileStorageBytes> getStorageUse(FileSpaceCategory category) {
		String sqlQueryString = "select fs.category, sum(fsa.bytes_reserved) as reserved, sum(fs.max_bytes) as maxBytes from "
				+ "  file_space fs join "
				+ "  file_space_allocation fsa on fs.id = fsa.file_space_id ";
		if (category != null) sqlQueryString += "where fs.category = :category ";
		sqlQueryString += "group by fs.category";
		
		SQLQuery<FileStorageFieldRow> sqlQuery = this.createSQLQuery(sqlQueryString, FileStorageFieldRow.class);
		
		if (category != null) sqlQuery.setParameter("category", category.ordinal(), StandardBasicTypes.INTEGER);
		
		List<FileStorageFieldRow> results = sqlQuery.list();
		Map<FileSpaceCategory, FileStorageBytes> map = new HashMap<FileSpaceCategory, FileStorageBytes>();
		results.forEach(x -> {
			FileStorageBytes bytes = new FileStorageBytes();
			bytes.usedBytes = x.reserved;
			bytes.maxBytes = x.maxBytes;
			map.put(x.category, bytes);
		});
		
		return map;
	}
	
	/**
	 * For example, a category with 100 GB max and 95 GB reserved returns allocatedBytes=100 GB and
	 * availableBytes=5 GB, with the ID set to -1 so that successful() is false.
	 */
	FilespaceReservationResult failedToAllocate(FileSpaceCategory category, long requested) {
		FileStorageBytes row = getStorageUse(category).get(category);
		if (row == null) return new FilespaceReservationResult(-1, requested, 0, 0);
		else return new FilespaceReservationResult(-1, requested, row.maxBytes, row.maxBytes - row.usedBytes);
	}
	
	/**
	 * On success the byte fields carry -1, because only the chosen file space ID matters.
	 */
	FilespaceReservationResult succesfullyAllocated(long id, long requested) {
		return new FilespaceReservationResult(id, requested, -1, -1);
	}
}
