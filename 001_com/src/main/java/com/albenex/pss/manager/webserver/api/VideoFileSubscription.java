/*
 * Keeps one client's live list of video files in step with the database and with change
 * notifications, and turns both into feed events. createEvent runs a possibly slow query outside
 * the object lock, then hands the rows to a ListManager under the lock. The listener callbacks
 * feed updates into that same manager, also under the lock. The constructor picks one of two
 * managers: BatchedList for paged lists that grow through fetchMore, or TopNList for a
 * fixed-length list. Each manager buffers pending changes until generateEvent drains them into the
 * next event.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.hibernate.HibernateEntityBase;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.download.SignatureVerificationResult;
import com.albenex.pss.manager.logic.filestore.FileVerificationState;
import com.albenex.pss.manager.logic.filestore.TimestampVerificationState;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FileVerificationStateAdto;
import com.albenex.pss.manager.webserver.api.dto.TimestampVerificationStateAdto;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteExportAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

class VideoFileSubscription extends FeedLogicSubscription 
				   implements PssServerListener.VideoListener, PssServerListener.VdsSiteListener,
				   PssServerListener.FileVerificationListener {
	private static final Log LOG = Log.makeLog();
	
	/**
	 * Contract used by createEvent: call beginDbRead; if it returns more than zero, call
	 * getQueryStartEntry, run the query, then completeDbRead; call generateEvent last. updateItem
	 * and pretendEntryUpdated may arrive at any point in between.
	 */
	public static interface ListManager<T extends HibernateEntityBase> {
		/**
		 * @return the maximimum number of records to add to the query
		 */
		int beginDbRead();
		
		T getQueryStartEntry();
		
		boolean areMoreVideosAvailable();
		
		/**
		 * @param newElements new data from database
		 */
		void completeDbRead(List<T> newElements);
		
		/**
		 * True if elements of that id might be currently in the sequence.
		 * If an element is expected to be part of the result set, then
		 * {@link #pretendEntryUpdated} should be called to ensure that it is updated
		 * before the next call to {@link #generateEvent}.
		 */
		boolean mayBeVisibleId(long videoId);
		
		/**
		 * @param videoFile updated element
		 * @return true if an event should be triggered
		 */
		boolean updateItem(T videoFile);

		/**
		 * Marks a visible entry as updated so that it is resent
		 * @return true if an event should be triggered
		 */
		boolean pretendEntryUpdated(long id);
		
		/**
		 * Generates update event for newly inserted and updated items
		 * @param updatedItems output collection
		 * @param removedItemIds ids of items removed from sequence
		 */
		void generateEvent(Collection<T> updatedItems, Collection<Long> removedItemIds);
	}	
	
	/**
	 * Paged list. Pending inserts, updates and removals are buffered in the maps below until
	 * generateEvent, and each map is keyed by entity id.
	 */
	public static class BatchedList<T extends HibernateEntityBase> implements ListManager<T> {
		private int batchSize;
		private Predicate<T> filter;
		private boolean isFilterAccurate;
		private Comparator<T> comparator;
		/**
		 * Starts true so that the first beginDbRead asks for a full page.
		 */
		private boolean requireQuery = true;
		private HashMap<Long, T> visibleEntries = new HashMap<>();
		private HashMap<Long, T> modifiedEntries = new HashMap<>();
		private HashMap<Long, T> removedEntries = new HashMap<>();
		/**
		 * Last row of a full page; non-null means the database may hold further rows after it.
		 */
		private T lastEntry;
		private List<T> newEntries = new ArrayList<>();
		/**
		 * True from getQueryStartEntry until completeDbRead; updates seen in this window are
		 * buffered without triggering an event.
		 */
		private boolean readingFromDb;
		
		public BatchedList(int batchSize, Predicate<T> filter, 
						   boolean isFilterAccurate, Comparator<T> comparator) {
			this.batchSize = batchSize;
			this.filter = filter;
			this.isFilterAccurate = isFilterAccurate;
			this.comparator = comparator;
		}
		
		/**
		 * Only arms a query when the previous page came back full; at the end of the data it
		 * returns false and changes nothing.
		 */
		public boolean fetchMore(int limit) {
			if (lastEntry != null) {
				batchSize = limit;
				requireQuery = true;
				return true;
			}
			return false;
		}
		
		@Override
		public boolean areMoreVideosAvailable() {
			return lastEntry != null;
		}
		
		@Override
		public int beginDbRead() {
			// Returns the page size once per arming and 0 afterwards, so later events only flush
			// buffered deltas.
			if (requireQuery) {
				requireQuery = false;
				return batchSize;
			} else {
				return 0;
			}
		}
		
		@Override
		public T getQueryStartEntry() {
			// Clears lastEntry; completeDbRead sets it again only if the new page is full.
			readingFromDb = true;
			if (lastEntry != null) {
				T lastVideo = lastEntry;
				lastEntry = null;
				return lastVideo;
			} else {
				return null;
			}
		}
		
		@Override
		public void completeDbRead(List<T> queryResult) {
			/* Remove entries which are no longer required.
			 * Keep any entry which have been deemed to be relevant at any
			 * point while we were reading the database. 
			 * If we have no further database query records remaining, remove
			 * entries which were previously in the list, but no longer
			 * match.
			 */
			readingFromDb = false;
			// With batchSize 50, a 50-row result sets lastEntry to row 50. A 37-row result leaves
			// it null, so areMoreVideosAvailable turns false.
			if (queryResult.size() == batchSize) {
				lastEntry = queryResult.get(queryResult.size() - 1);
			}
			for (T newEntry : queryResult) {
				T bestEntry = newEntry;
				// A notification that arrived during the read with a higher version wins over the
				// possibly stale row.
				T modifiedEntry = modifiedEntries.remove(newEntry.getId());
				if (modifiedEntry != null && modifiedEntry.getVersion() > newEntry.getVersion()) {
					bestEntry = modifiedEntry;
				}
				// A removal newer than the row drops that row; an older removal is cancelled by
				// the row.
				T deletedEntry = removedEntries.get(newEntry.getId());
				if (deletedEntry != null) {
					if (deletedEntry.getVersion() > newEntry.getVersion()) {
						continue;
					} else {
						removedEntries.remove(newEntry.getId());
					}
				}
				visibleEntries.put(bestEntry.getId(), bestEntry);
				newEntries.add(bestEntry);
			}
			// readingFromDb is already false here, and lastEntry is the new page end, so
			// keepUpdatedItem re-checks buffered updates against the final state and turns rejects
			// into removals.
			if (lastEntry != null || !isFilterAccurate) {
				// We are not at bottom of final list, because we still have more rows 
				// which have yet to be queried, so only remove updated items which
				// do not match the current filter.
				modifiedEntries.values().removeIf(item -> {
					if (!keepUpdatedItem(item)) {
						removedEntries.put(item.getId(), item);
						return true;
					} else {
						return false;
					}
				});
			}
		}
		
		@Override
		public boolean mayBeVisibleId(long id) {
			// During a read, ids buffered as modified count too, because the page being read may
			// make them visible.
			return visibleEntries.containsKey(id) || 
				   (readingFromDb && modifiedEntries.containsKey(id));
		}

		@Override
		public boolean updateItem(T item) {
			if (keepUpdatedItem(item)) {
				modifiedEntries.put(item.getId(), item);
				removedEntries.remove(item.getId());
				return !readingFromDb;
			} else {
				boolean result = visibleEntries.containsKey(item.getId()) && !readingFromDb;
				modifiedEntries.remove(item.getId());
				removedEntries.put(item.getId(), item);
				return result;
			}
		}

		/**
		 * Three rejections apply. First, the filter fails. Second, the filter cannot be judged in
		 * memory, it is outside a read and the item is not already visible. Third, the item sorts
		 * after the last queried row.
		 */
		private boolean keepUpdatedItem(T item) {
			if (!filter.test(item)) {
				return false;
			}
			if (!readingFromDb && !isFilterAccurate && !visibleEntries.containsKey(item.getId())) {
				return false;
			}
			if (lastEntry != null && comparator.compare(item, lastEntry) > 0) {
				// We are not at bottom of final list, because we still have more rows 
				// which have yet to be queried, so only keep updated items which
				// sort before the last queried item. Items after it are picked up
				// by a later database read.
				return false;
			}
			return true;
			
		}
		
		@Override
		public boolean pretendEntryUpdated(long id) {
			T item = visibleEntries.get(id);
			if (item != null && 
				!removedEntries.containsKey(id) && 
				!modifiedEntries.containsKey(id)) { 
				modifiedEntries.put(id, item);
				return !readingFromDb;
			} else {
				return false;
			}
		}
		
		@Override
		public void generateEvent(Collection<T> items, Collection<Long> removedItems) {
			items.addAll(newEntries);
			newEntries.clear();
			if (modifiedEntries.size() > 0) {
				for (T entry : modifiedEntries.values()) {
					items.add(entry);
					visibleEntries.put(entry.getId(), entry);
				}
				modifiedEntries.clear();
			}
			if (removedEntries.size() > 0) {
				for (Long id : removedEntries.keySet()) {
					if (visibleEntries.remove(id) != null) {
						removedItems.add(id);
					}
				}
				removedEntries.clear();
			}
		}
	}
	
	/**
	 * Fixed-length list: holds up to target = count + 5 sorted entries and reports only the first
	 * count. The extra five let a few removals be back-filled without a query, because beginDbRead
	 * asks for rows only once fewer than count remain.
	 */
	public static class TopNList<T extends HibernateEntityBase> implements ListManager<T> {
		
		private final int count;
		private final int target;
		private final Predicate<T> filter;
		private final boolean isFilterAccurate;
		private final Comparator<T> comparator;
		/**
		 * True while the database may hold matching rows beyond sortedEntries.
		 */
		private boolean listTruncated = true;
		/**
		 * Non-zero while a read is in flight; it holds the number of rows asked for.
		 */
		private int dbReadCount;
		private List<T> sortedEntries = new ArrayList<>();
		/**
		 * The entries sent in the last event; generateEvent compares against it by identity.
		 */
		private HashMap<Long, T> reported = new HashMap<>(); // id to  most recent reported entry
		private HashMap<Long, T> modifiedDuringDbRead = new HashMap<>(); // id to entry modified while reading the database
		/**
		 * Ids to resend in the next event even if their object is unchanged.
		 */
		private HashSet<Long> forceReportIds = new HashSet<>();

		public TopNList(int count, Predicate<T> filter, boolean isFilterAccurate, Comparator<T> comparator) {
			this.count = count;
			this.target = count + 5;
			this.filter = filter;
			this.isFilterAccurate = isFilterAccurate;
			this.comparator = comparator;
		}
		
		@Override
		public boolean areMoreVideosAvailable() {
			// Fixed-length lists never page.
			return false;
		}
		
		@Override
		public int beginDbRead() {
			// With count 20 (target 25) and 18 entries held in a truncated list, it asks for 7
			// rows. With 20 held, or with nothing truncated, it asks for 0.
			dbReadCount = listTruncated && sortedEntries.size() < count ? target - sortedEntries.size() : 0;
			return dbReadCount;
		}
		
		@Override
		public T getQueryStartEntry() {
			// The query continues after the current tail, so the rows fill the list from its end.
			return sortedEntries.isEmpty() ? null : sortedEntries.get(sortedEntries.size() - 1);
		}
		
		@Override
		public void completeDbRead(List<T> entries) {
			// Fewer rows than asked means the database is exhausted: asking for 7 and getting 4
			// clears listTruncated. Deferred updates are then replayed against the merged list.
			listTruncated = entries.size() >= dbReadCount;
			dbReadCount = 0;
			for (T entry : entries) {
				upsert(entry, true);
			}
			for (T entry : modifiedDuringDbRead.values()) {
				updateItemNotDbReading(entry);
			}
			modifiedDuringDbRead.clear();
		}
		
		@Override
		public boolean mayBeVisibleId(long id) {
			return reported.containsKey(id) || modifiedDuringDbRead.containsKey(id);
		}

		@Override
		public boolean updateItem(T item) {
			// During a read, matching or already-listed items are deferred; list membership is
			// judged by equals. Returns false because completeDbRead and generateEvent follow.
			if (dbReadCount > 0) {
				if (filter.test(item) || sortedEntries.contains(item))  {
					modifiedDuringDbRead.put(item.getId(), item);
				}
				return false;
			} else {
				return updateItemNotDbReading(item);
			}
		}
		
		private boolean updateItemNotDbReading(T item) {
			if (shouldAddItemToList(item)) {
				return upsert(item, false);
			} else {
				return remove(item);
			}
		}
		
		@Override
		public boolean pretendEntryUpdated(long id) {
			// Only ids already reported qualify. HashSet.add returns false on a repeat, so only
			// the first call per event asks for a trigger.
			return reported.containsKey(id) && forceReportIds.add(id);
		}
		
		@Override
		public void generateEvent(Collection<T> items, Collection<Long> removedItems) {
			HashMap<Long, T> newReported = new HashMap<>();
			// Entries past count are held as a buffer and never sent.
			int len = Math.min(count, sortedEntries.size());
			for (int i = 0; i < len; i ++) {
				T e = sortedEntries.get(i);
				long id = e.getId();
				T oldE = reported.remove(id);
				newReported.put(id, e);
				// upsert stores the new object, so a changed entry differs by identity from the
				// reported one and is resent.
				if (e != oldE || forceReportIds.contains(id)) {
					items.add(e);
				}
			}
			forceReportIds.clear();
			// Ids reported last time that left the top count remain in the old map and go out as
			// removals.
			removedItems.addAll(reported.keySet());
			reported = newReported;
		}
		
		/**
		 * Returns true when the old or the new position lies inside the top count, which means the
		 * client sees the change.
		 */
		private boolean upsert(T newEntry, boolean fromDb) {
			int oldIndex = sortedEntries.indexOf(newEntry);
			int newIndex = getInsertPosition(newEntry, oldIndex, fromDb);
			if (oldIndex != newIndex) {
				if (oldIndex != -1) {
					sortedEntries.remove(oldIndex);
					// Removing first shifts later items left: old index 3 and new index 7 becomes
					// an insert at 6.
					if (newIndex > oldIndex) {
						newIndex--;
					}
				}
				// -1 means the item is dropped because it sorts beyond a truncated tail.
				if (newIndex != -1) {
					sortedEntries.add(newIndex, newEntry);
				}
			} else if (newIndex != -1){
				// Same position: the object is still replaced so generateEvent resends it.
				sortedEntries.set(newIndex, newEntry);
			}
			// Trimming past target means rows were cut off, so the list counts as truncated again.
			if (sortedEntries.size() > target) {
				sortedEntries.subList(target, sortedEntries.size()).clear();
				listTruncated = true;
			}
			return (oldIndex != -1 && oldIndex < count) || 
				   (newIndex != -1 && newIndex < count); 
		}
		
		/**
		 * Returns true only if the removed item was within the reported top count.
		 */
		private boolean remove(T e) {
			int oldIndex = sortedEntries.indexOf(e);
			if (oldIndex != -1) {
				sortedEntries.remove(oldIndex);
				return oldIndex < count; 
			} else {
				return false;
			}
		}
		
		/**
		 * Scans from the tail to find the slot after the last entry that sorts before newEntry; it
		 * returns 0 if newEntry sorts before every entry.
		 */
		private int getInsertPosition(T newEntry, int oldIndex, boolean fromDb) {
			int len = sortedEntries.size();
			for (int i = len; i > 0; i --) {
				T prev = sortedEntries.get(i - 1);
				int c = comparator.compare(newEntry, prev);
				if (c == 0 && i == oldIndex) {
					return i;
				}
				if (c > 0) {
					// An update that sorts after every held entry of a truncated list is dropped,
					// since unread database rows could sort ahead of it. Rows from the database
					// are always kept.
					if (listTruncated && !fromDb && i == len) {
						return -1;
					} else {
						return i;
					}
				}
			}
			return 0;
		}
		
		private boolean shouldAddItemToList(T item) {
			if (!filter.test(item)) {
				return false;
			} else if (!isFilterAccurate) {
				// When the filter cannot be judged in memory, only items already listed stay,
				// because a match here does not prove the database would return them.
				return sortedEntries.contains(item);
			} else {
				return true;
			}
		}
	}	
	
	private final Logic logic;
	private final PssVisit visit;
	private final MediaGroup mediaSource;
	private final VideoFileFilter filter;
	private final VideoFileSortOrder order;
	private final ThumbnailMode thumbnailMode;
	private final Double thumbnailOffset;
	private final boolean detailed;
	private final boolean showPrerecord;
	/**
	 * False until the first query begins; listener callbacks ignore changes before then.
	 */
	private boolean captureDeltas;
	/**
	 * Fetched at most once, for the first row of a detailed query.
	 */
	private List<GeoFixEntry> locations;
	/**
	 * Starts true so the first createEvent runs the initial query.
	 */
	private boolean eventRequired = true;
	private ListManager<VideoFile> listManager;
	private FileVerificationState verificationState;
	private TimestampVerificationState timestampVerificationState;
	private SignatureVerificationResult currentSignatureVerificationResult;
	/**
	 * Exports of non-local clips by video id, filled by queries and export notifications.
	 */
	private Map<Long, VdsSiteExport> siteExports = new HashMap<>();
	private CFLocale locale;
	
	public VideoFileSubscription(FeedController feed, VideoFileFilter filter, 
								 VideoFileSortOrder order, int limit, boolean fixedLength,
								 ThumbnailMode thumbnailMode, Double thumbnailOffset,
								 boolean detailed, boolean showPrerecord,
								 Logic logic, PssVisit visit,
								 MediaGroup mediaSource, CFLocale locale) {
		super(feed);
		this.filter = filter;
		this.order = order;
		// The filter's matches method becomes the predicate, and canMatchInMemory tells the
		// manager whether that predicate is exact.
		if (fixedLength) {
			listManager = new TopNList<>(limit, filter::matches, filter.canMatchInMemory(), this::compareOrder);
		} else {
			listManager = new BatchedList<>(limit, filter::matches, filter.canMatchInMemory(), this::compareOrder);
		}
		this.thumbnailMode = thumbnailMode;
		this.thumbnailOffset = thumbnailOffset;
		this.detailed = detailed;
		this.showPrerecord = showPrerecord;
		this.logic = logic;
		this.visit = visit;
		this.mediaSource = mediaSource;
		this.locale = locale;
	}
	
	public synchronized void fetchMore(int limit) {
		// Only paged lists can fetch more; fixed-length lists ignore the call.
		if (listManager instanceof BatchedList) {
			@SuppressWarnings("unchecked")
			BatchedList<VideoFile> batched = (BatchedList <VideoFile>) listManager;
			if (batched.fetchMore(limit)) {
				feed.renumberSubscription(this);
				triggerEvent();
			}
		}
	}
	
	@Override
	public FeedEventAdto createEvent() {
		int queryLimit = 0;
		long lastVideoId = 0;
		synchronized (this) {
			// Returns null when nothing has been triggered since the last event.
			if (!eventRequired) return null;
			queryLimit = listManager.beginDbRead();
			if (queryLimit > 0) {
				// Set before the query so updates arriving during it are captured rather than
				// lost.
				captureDeltas = true;
				VideoFile lastVideo = listManager.getQueryStartEntry();
				if (lastVideo != null) lastVideoId = lastVideo.getId();
			}
		}
		List<VideoFile> videoFiles = new ArrayList<>();
		List<Long> removeVideoFilesIds = new ArrayList<>();
		FileVerificationStateAdto vstate = null;
		TimestampVerificationStateAdto timestampAdto = null;
		List<VideoFile> queryResult = null;
		PssHibernateThreadContext ctxt = null;
		try {
			if (queryLimit > 0) {
				// A context is opened only when querying, and the finally block closes it.
				ctxt = logic.getReadOnlyContext();
				
				// The following query can take a long time to execute.
				// We need to release our syunchronization lock to ensure that modifications
				// to the video files required to update this list aren't held up.
				// Our code doesn't rely on any object returned from this query being current,
				// but we re-enter the synchronization lock before calling completeDbRead,
				// which will update the underlying video files.
				queryResult = VideoFilesResource.findVideos(ctxt, filter, order, queryLimit, 
						  				  					lastVideoId, 
						  				  					logic.settingsLogic().getSettings().getDeletionPolicy());
				if (detailed && locations == null && logic.getSettings().hasMapSupport() && queryResult.size() > 0) {
					locations = ctxt.db.geoFixEntries.find(queryResult.get(0), 30000L);
				}
				
				// Find the site export for any clips that are not stored locally
				for (VideoFile vf : queryResult) {
					if (!vf.isLocal()) {
						VdsSiteExport export = ctxt.db.vdsSiteExports.findValidFootageUpload(vf);
						if (export != null) {
							LOG.info("createEvent: adding export for video: %s", export);
							siteExports.put(vf.getId(), export);
						}
					}
				}
				
				// Verification states are gathered only for a detailed single-file view.
				if (filter.videoFileId != null && detailed) {
					verificationState = logic.fileStorageLogic().getFileVerifier().getVerificationState(filter.videoFileId);
					timestampVerificationState = logic.fileStorageLogic().getFileVerifier().getTimestampState(filter.videoFileId);
					if (!queryResult.isEmpty()) {
						currentSignatureVerificationResult = logic.videoLogic().reverifyVideoSignature(queryResult.get(0));
					}
				}
			}
			// Stays null when no read happened, so the event then carries no paging information.
			Boolean moreVideoFilesAvailable = null;
			synchronized (this) {
				if (queryResult != null) {	
					// We re-enter the synchronization lock before calling completeDbRead,
					// as which will update the underlying video files.
					// We proactively fetch the value of areMoreVideosAvailable() within
					// the same synchonization lock to ensure that our held objects are in
					// a consistent state. 
					listManager.completeDbRead(queryResult);
					moreVideoFilesAvailable = listManager.areMoreVideosAvailable();
				}
				// Cleared inside the lock; any triggerEvent after the lock is released sets it
				// again.
				eventRequired = false;
				listManager.generateEvent(videoFiles, removeVideoFilesIds);
				if (verificationState != null) {
					vstate = new FileVerificationStateAdto(verificationState);
					// verificationState is sent once and cleared, while timestampVerificationState
					// is kept and goes out with every later event.
					verificationState = null;
				}
				if (timestampVerificationState != null) {
					timestampAdto = new TimestampVerificationStateAdto(timestampVerificationState);
				}
			}
			// A timestamp state on its own does not produce an event.
			if (videoFiles.size() <= 0 && 
				removeVideoFilesIds.size() <= 0 && 
				moreVideoFilesAvailable == null && 
				vstate == null) {
				return null;
			}
			CustomFieldSet fields = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
			MediaCookieEventSetup cookieSetup = new MediaCookieEventSetup();
			return new FeedEventAdto.Videos(
							videoFiles.isEmpty() ? null : 
								VideoFilesResource.createVideoJson(
									videoFiles, mediaSource, fields, visit, detailed, 
									currentSignatureVerificationResult, locations, thumbnailMode, 
									thumbnailOffset, showPrerecord, logic, cookieSetup, locale),
							videoFiles.isEmpty() ? null : createSiteExportJson(videoFiles),
							removeVideoFilesIds.isEmpty() ? null : removeVideoFilesIds,
							moreVideoFilesAvailable,
							vstate, cookieSetup, timestampAdto);
		} finally {
			if (ctxt != null) ctxt.close();
		}
	}
	
	/**
	 * Includes only updated videos that have a recorded export; the site controller is looked up
	 * by id when the export names a site.
	 */
	private Map<Long, VdsSiteExportAdto> createSiteExportJson(Collection<VideoFile> updatedVideos) {
		Map<Long, VdsSiteExportAdto> result = new HashMap<>();
		for (VideoFile vf : updatedVideos) {
			VdsSiteExport export = siteExports.get(vf.getId());
			if (export != null) {
				VdsSiteController site = export.getSite() != null ? 
											logic.vdsLogic().getSiteManager().getSiteById(export.getSite().getId()) :
											null;
				VdsSiteExportAdto adto = VdsSiteExportAdto.fromVdsSiteExport(export, site);
				result.put(vf.getId(), adto);
			}
		}
		return result;
	}

	@Override
	public synchronized void vdsSiteExportUpdated(VdsSiteExport export) {
		LOG.trace("vdsSiteExportUpdated: %s/%s", export.getSignature(), export.getSiteExportSignature());
		// Only footage-upload exports tied to a video the list may show are stored; the video is
		// then queued for a resend.
		if (captureDeltas && 
			export.getExportProfileType() == ExportProfileType.FOOTAGE_UPLOAD &&
			export.getVideoFile() != null) {
			Long videoId = export.getVideoFile().getId();
			LOG.trace("vdsSiteExportUpdated: videoId=%s", videoId);
			if (listManager.mayBeVisibleId(videoId)) {
				LOG.trace("vdsSiteExportUpdated: updating video file");
				siteExports.put(videoId, export);
				if (listManager.pretendEntryUpdated(videoId)) {
					triggerEvent();
				}
			}
		}
	}
	
	@Override
	public void triggerEvent() {
		eventRequired = true;
		super.triggerEvent();
	}
	
	@Override
	public synchronized void vdsSiteChanged(VdsSiteController site, int changedFlags) {
		// only the lowest change flag is of interest here
		if (captureDeltas && (changedFlags & 1) != 0) {
			VdsSiteAccount siteAccount = site.getAccount();
			for(Map.Entry<Long, VdsSiteExport> entry : siteExports.entrySet()) {
				if (ObjectUtil.areEqual(siteAccount, entry.getValue().getSite()) && 
					listManager.pretendEntryUpdated(entry.getKey())) {
					triggerEvent();
				}
			}
		}
	}
	
	@Override
	public void verificationUpdated(long id, FileVerificationState verificationState, TimestampVerificationState timestampVerificationState) {
		// Checked outside the lock first; the timestamp state is stored only when trusted
		// timestamping is enabled.
		if (detailed && filter.videoFileId != null && id == filter.videoFileId) {
			synchronized (this) {
				if (captureDeltas) {
					this.verificationState = verificationState;
					if (logic.getInitSettings().getTrustedTimestamping()) {
						this.timestampVerificationState = timestampVerificationState;
					}
					triggerEvent();
				}
			}
		}
	}
	
	@Override
	public synchronized void videoFileDeleted(VideoFile videoFile) {
		updated(videoFile);
	}
	
	@Override
	public synchronized void videoFileUpdated(VideoFile videoFile) {
		updated(videoFile);
	}

	@Override
	public synchronized void videoFilePlaybackEnabled(VideoFile videoFile, PssVisit visit) {
		// Compared by identity, so only the visit that owns this subscription counts.
		if (this.visit == visit) {
			updated(videoFile);
		}
	}
	
	private void updated(VideoFile videoFile) {
		// Changes are ignored until the first query has begun.
		if (captureDeltas && listManager.updateItem(videoFile)) {
			triggerEvent();
		}
	}
	
	private int compareOrder(VideoFile vf1, VideoFile vf2) {
		int c;
		switch (order) {
		case STARTTIME_ASC:
			c = DateUtil.compare(vf1.getStartTimeStamp(), vf2.getStartTimeStamp());
			break;
		case STARTTIME_DESC:
			c = -DateUtil.compare(vf1.getStartTimeStamp(), vf2.getStartTimeStamp());
			break;
		case DOWNLOADTIME_DESC:
			c = -DateUtil.compare(vf1.getDownloadTimeStamp(), vf2.getDownloadTimeStamp());
			break;
		default:
			// An order with no case here fails at the first comparison.
			throw new Error("Unknown video file sort order " + order);
		}
		// Ties are broken by id so that no two files compare equal. For example, two files with
		// the same start time and ids 4 and 9 sort 4 first, which keeps positions and the
		// lastEntry cut-off deterministic.
		return c != 0 ? c : Long.compare(vf1.getId(), vf2.getId());
	}
}
