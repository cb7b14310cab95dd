/*
 * Turns a recorder's text log, fed one line at a time, into audit entries that are held in memory
 * and handed to the logic layer in batches. decodeLine splits each line into a timestamp in
 * seconds, an optional recording file name and a detail text. addEntry classifies the detail into
 * an event type, and doLog attaches a user and queues the entry. Lines must be decoded in log
 * order, because a CURRENT OPERATOR entry sets the operator for every entry after it and an
 * expired pre-record entry edits entries that are still queued. Queued entries reach logic only
 * through flush or the partial flush that doLog triggers.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceLogFile {
	private static final Log LOG = Log.makeLog();

	/**
	 * A line is a signed whole number of seconds, a date and time that must be present but is not
	 * used, then the detail; group 1 becomes the timestamp and group 2 the detail.
	 */
	private static final Pattern LINE_PATTERN = Pattern.compile("(-?\\d+) \\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2} (.*)");
	/**
	 * Splits off a leading file name that starts with PSS- or PSSR- and ends in .mp4 or .pss;
	 * group 1 is the whole name and group 8 the text after the space, while groups 2 to 7 are the
	 * inner alternatives.
	 */
	private static final Pattern FILENAME_PATTERN = Pattern.compile("(((PSS-)|(PSSR-))\\S+((\\.mp4)|(\\.pss))) (.*)");

	private static final String RECORDING_STARTED = "Recording started";
	/**
	 * Matched against the text after "Recording started": four 8-digit hex fields and a number.
	 * Only the first three hex fields are read, and group 6 holds whatever follows the number.
	 */
	private static final Pattern VIDEO_IDS_PATTERN = Pattern.compile(" (\\p{XDigit}{8}) (\\p{XDigit}{8}) (\\p{XDigit}{8}) (\\p{XDigit}{8}) (\\d+)(.*)");
	/**
	 * Strips a leading space and number from the recording-start remainder so that the start
	 * reason can be compared on its own.
	 */
	private static final Pattern VIDEO_INPUT_PATTERN = Pattern.compile(" (\\d+)(.*)");
	private static final String RECORDING_STOPPED = "Recording stopped";
	private static final String MANUAL_PRE_RECORD = "Manual pre-record";
	private static final String PRERECORD_TRANSITION = "Pre-recording to recording transition";
	private static final String STOP_BUTTON_PRESSED = "STOP BUTTON PRESSED";
	private static final String REMOTE_RECORDING_START = "REMOTE CONTROL: START RECORDING";
	private static final String REMOTE_RECORDING_STOP = "REMOTE CONTROL: STOP RECORDING";

	/**
	 * Prefixes of the log entries written when the recorder's clock is changed.
	 */
	private static final String RTC_SET_PREFIX = "RTC SET";
	private static final String RTC_SET_PREFIX_2 = "CLOCK HAS GONE ";

	/**
	 * Prefix of an entry carrying the current operator as JSON.
	 */
	private static final String CURRENT_OPERATOR_PREFIX = "CURRENT OPERATOR";

	/**
	 * Basestation, recorder and field trip identifiers following an in-field entry.
	 */
	private static final Pattern FIELD_IDS_PATTERN = Pattern.compile(" (\\p{XDigit}{8}) (\\p{XDigit}{8}) (\\p{XDigit}{8})");
	private static final String IN_FIELD_PREFIX = "IN FIELD";
	private static final String PLAYBACK_MSG = "PLAYBACK";
	private static final String ENTERING_MENU_MSG = "ENTERING MENU";
	private static final String MANUAL_START_MSG = "MANUAL";
	private static final String INDICATORS_ENABLED_MSG = "INDICATORS ENABLED";
	private static final String INDICATORS_DISABLED_MSG = "INDICATORS DISABLED";
	private static final String HUSH_MODE_ENABLED_MSG = "HUSH MODE ENABLED";
	private static final String HUSH_MODE_DISABLED_MSG = "HUSH MODE DISABLED";
	private static final String BOOKMARK_MSG = "BOOKMARK";
	private static final String NULL_FILE_BOOKMARK_MSG = "<NULL> BOOKMARK";
	private static final String POST_RECORDING_BOOKMARK_MSG = "POST-RECORDING BOOKMARK";
	private static final String EXPIRED_PRE_RECORD_MSG = "EXPIRED PRE-RECORDING FILE DELETED";
	private static final String TRACE_MSG = "TRACE";
	private static final String DIGEST_PREFIX = "DIGEST: ";
	/**
	 * The text after the digest prefix must be a type, a colon and a hex value, e.g. "TYPE:ab12".
	 */
	private static final Pattern DIGEST_PATTERN = Pattern.compile("([^:]+):(\\p{XDigit}+)");
	private static final String COMPANION_APP_PREFIX = "COMPANION APP";
	private static final String PAR_PREFIX = "PEER ASSIST DEVICE ";
	/**
	 * Six hex pairs joined by colons, 17 characters in all; matches() also requires nothing to
	 * follow them.
	 */
	private static final Pattern MAC_PATTERN = Pattern.compile("^([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}");
	private static final String ESIM_PROVISION_SUCCESS_PREFIX = "MOBILE ESIM PROVISION: SUCCESS";
	private static final String ESIM_PROVISION_FAILURE_PREFIX = "MOBILE ESIM PROVISION: FAIL";

	private static final String ALARMS_MUTED_MSG = "ALARMS MUTED";
	private static final String ALARMS_UNMUTED_MSG = "ALARMS UNMUTED";

	private static final String AUTOMATIC_ROUTINE_RECORDING_START = "Automatic routine-record";
	private static final String ROUTINE_RECORDING_PAUSED = "Routine-recording Paused";
	private static final String ROUTINE_RECORDING_RESTARTED = "Routine-recording Resumed";
	private static final String ROUTINE_RECORDING_CONTINUATION = "Routine-recording Continuation";
	private static final String MANUAL_ROUTINE_RECORDING_START = "Manual routine-record";

	/**
	 * Once this many entries are held in memory, all but the last
	 * NUM_ENTRIES_KEPT_ON_PARTIAL_FLUSH are logged, so that later entries can
	 * still refer back to the most recent ones.
	 */
	private static final int MAX_MEM_AUDIT_ENTRIES = 110;
	/**
	 * With 110 entries held, the next entry first causes 95 to be handed over and 15 kept, so the
	 * list then holds 16.
	 */
	private static final int NUM_ENTRIES_KEPT_ON_PARTIAL_FLUSH = 15;

	private final Logic logic;
	private final Device device;
	private final String logFileName;
	/**
	 * Set only by CURRENT OPERATOR entries and read for every later entry, so its value depends on
	 * the order in which lines are decoded.
	 */
	private PssUserOrGroup currentOperator;
	/**
	 * Caches the audit user for each operator so that logic is asked once per operator per log
	 * file.
	 */
	private final HashMap<PssUserOrGroup, AuditUser> operatorToAuditUser = new HashMap<>();
	/**
	 * Entries decoded but not yet handed to logic. A partial flush replaces this list instead of
	 * clearing it.
	 */
	private List<AuditEntry> entries = new ArrayList<>();
	/**
	 * Sees every decoded entry, TRACE lines included, before classification and decides whether
	 * the entry is kept.
	 */
	private final DeviceChargeLogProcessor chargeProcessor = new DeviceChargeLogProcessor();

	public DeviceLogFile(Logic logic, Device device, String logFileName) {
		this.logic = logic;
		this.device = device;
		this.logFileName = logFileName;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public Device getDevice() {
		return device;
	}

	/**
	 * A line that does not match is only warned about and produces no entry.
	 */
	public void decodeLine(String line) {
		Matcher matcher = LINE_PATTERN.matcher(line);
		if (matcher.matches()) {
			decodeEntry(line, matcher.group(1), matcher.group(2));
			return;
		}

		LOG.warn("Unrecognised line \"" + line + "\" in device log file \"" + logFileName + "\"");
	}

	/**
	 * Every held entry is handed over first; only then is the list emptied, and the same list
	 * object stays in use afterwards.
	 */
	public void flush() {
		logic.logMultipleFromDeviceIgnoringDuplicates(entries);
		entries.clear();
	}

	private void partialFlush() {
		if (entries.size() > NUM_ENTRIES_KEPT_ON_PARTIAL_FLUSH) {
			// The older entries are passed as a view of the current list, before that list is
			// replaced below.
			logic.logMultipleFromDeviceIgnoringDuplicates(entries.subList(0, entries.size() - NUM_ENTRIES_KEPT_ON_PARTIAL_FLUSH));
			// Copying the newest entries into a new list keeps them apart from the view already
			// handed to logic.
			entries = new ArrayList<>(entries.subList(entries.size() - NUM_ENTRIES_KEPT_ON_PARTIAL_FLUSH, entries.size()));
		}
	}

	private void decodeEntry(String line, String timestampString, String detail) {
		Date timestamp;
		try {
			// Converts seconds to milliseconds, e.g. "1000" gives 1,000,000 ms after the epoch. A
			// number too large for a long fails here and drops the line.
			timestamp = new Date(Long.parseLong(timestampString) * 1000);
		} catch (NumberFormatException e) {
			LOG.error(e, "Unrecognised timestamp in line \"" + line + "\" in device log file \"" + logFileName + "\"");
			return;
		}
		// Stays null when the detail has no leading file name, which routes the entry to the
		// branches for events without a file.
		String entryFileName = null;
		Matcher matcher = FILENAME_PATTERN.matcher(detail);
		if (matcher.matches()) {
			entryFileName = matcher.group(1);
			// From here on the detail excludes the file name, so every test below applies to the
			// text after it.
			detail = matcher.group(8);
		}

		addEntry(timestamp, detail, entryFileName);
	}

	private void addEntry(Date timestamp, String detail, String entryFileName) {
		DeviceLogFileAuditEntryBuilder builder = DeviceLogFileAuditEntryBuilder.entryWith(device, timestamp, detail);
		// Most tests use this upper-case copy, and Locale.ROOT keeps it independent of the default
		// locale. The recording start, stop and transition tests use detail and are therefore
		// case-sensitive.
		String upper = detail.toUpperCase(java.util.Locale.ROOT);

		/*
		 * Every entry goes through the charge processor, which may discard it.
		 */
		switch (chargeProcessor.processEvent(detail, timestamp.getTime())) {
		case KEEP:
			break;
		case DISCARD:
			return;
		default:
			throw new Error("Unknown charge processor result");
		}

		// The first test that matches decides the type. For example, a detail containing "DIGEST:
		// " is a digest event even if it ends with PLAYBACK, and the file-specific recording texts
		// are tested only once no earlier prefix matched.
		if (upper.startsWith(TRACE_MSG)) {
			// Recorder debug message
			return;

		} else if (upper.startsWith(RTC_SET_PREFIX) || upper.startsWith(RTC_SET_PREFIX_2)) {
			builder.withEventType(AuditEntry.EventType.RECORDER_UPDATE_CLOCK);

		} else if (upper.startsWith(IN_FIELD_PREFIX)) {
			builder.withEventType(AuditEntry.EventType.RECORDER_IN_FIELD);
			// Three hex ids follow the prefix; the affected operator is requested only when they
			// match and parse.
			Matcher matcher = FIELD_IDS_PATTERN.matcher(detail.substring(IN_FIELD_PREFIX.length()));
			if (matcher.matches()) {
				try {
					// Each 8-digit hex id is parsed as a long and then cast to int, so ids above
					// 7fffffff become negative. A non-zero id is only warned about.
					int basestationIdentifier = (int) Long.parseLong(matcher.group(1), 16);
					int recorderIdentifier = (int) Long.parseLong(matcher.group(2), 16);
					int fieldTripIdentifier = (int) Long.parseLong(matcher.group(3), 16);
					if (basestationIdentifier != 0 || recorderIdentifier != 0 || fieldTripIdentifier != 0) {
						LOG.warn("In-field field trips no longer supported: 0x%08x 0x%08x 0x%08x", basestationIdentifier, recorderIdentifier, fieldTripIdentifier);
					}
					// The current operator is recorded as the affected user
					builder.willIncludeAffectedOperator();
				} catch (NumberFormatException e) {
					LOG.error(e, "Error parsing identifiers from DeviceLog");
				}
			}

		} else if (upper.startsWith(CURRENT_OPERATOR_PREFIX)) {
			/*
			 * The operator parsed here is used for all following events up
			 * until the next operator change.
			 */
			builder.suppressEvent();
			// The JSON is cut from detail rather than upper, so its case is preserved.
			String operatorJson = detail.substring(CURRENT_OPERATOR_PREFIX.length());
			try {
				DeviceOperatorMetadata operatorMetadata = MetadataGsonBuilder.createSimpleGson().fromJson(operatorJson, DeviceOperatorMetadata.class);
				// A null result clears the operator, so the following entries get no operator
				// user.
				if (operatorMetadata == null) {
					currentOperator = null;
				} else if (currentOperator == null || !operatorMetadata.isEquivalentTo(currentOperator)) {
					// An import happens only when the operator differs from the one held. Repeated
					// identical entries therefore reuse the same PssUserOrGroup and its cached
					// audit user.
					currentOperator = logic.importDeviceOperatorMetadata(operatorMetadata, new MetadataImportCache());
				}
			} catch (Throwable t) {
				// A bad operator entry does not stop the rest of the import
				LOG.warn("Failed to parse operator metadata %s from event log: %s", operatorJson, t.getMessage());
			}

		} else if (upper.contains(DIGEST_PREFIX)) {
			// Returns null when the text does not match or cannot be converted; the entry is still
			// logged, with a null digest.
			Digest digest = extractDigest(detail);
			if (digest != null) {
				LOG.info("Recording digest for %s: %s", entryFileName, digest);
			}
			builder.withLogVideoFile(entryFileName).withDigest(digest).withEventType(AuditEntry.EventType.RECORDER_FILE_DIGEST);

		} else if (upper.endsWith(PLAYBACK_MSG)) {
			// Uses endsWith rather than startsWith, so PLAYBACK may follow any text.
			builder.withLogVideoFile(entryFileName).isToBeAnOperatorEvent().withEventType(AuditEntry.EventType.RECORDER_USER_REVIEW);

		} else if (upper.startsWith(INDICATORS_DISABLED_MSG) || upper.startsWith(HUSH_MODE_ENABLED_MSG)) {
			builder.withLogVideoFile(entryFileName).isToBeAnOperatorEvent().withEventType(AuditEntry.EventType.RECORDER_HUSH_MODE_ENABLED);

		} else if (upper.startsWith(INDICATORS_ENABLED_MSG) || upper.startsWith(HUSH_MODE_DISABLED_MSG)) {
			builder.withLogVideoFile(entryFileName).isToBeAnOperatorEvent().withEventType(AuditEntry.EventType.RECORDER_HUSH_MODE_DISABLED);

		} else if (upper.startsWith(BOOKMARK_MSG) || upper.startsWith(NULL_FILE_BOOKMARK_MSG) || upper.startsWith(POST_RECORDING_BOOKMARK_MSG)) {
			builder.withLogVideoFile(entryFileName).isToBeAnOperatorEvent().withEventType(AuditEntry.EventType.RECORDER_BOOKMARK);

		} else if (upper.startsWith(REMOTE_RECORDING_START)) {
			builder.withEventType(AuditEntry.EventType.RECORDER_REMOTE_START);

		} else if (upper.startsWith(REMOTE_RECORDING_STOP)) {
			builder.withEventType(AuditEntry.EventType.RECORDER_REMOTE_STOP);

		} else if (upper.startsWith(COMPANION_APP_PREFIX)) {
			// Exactly one colon is needed. For example, "COMPANION APP: Play Video File" gives the
			// message "Play Video File"; no colon or several colons give a generic event.
			String[] bits = detail.split(":");
			if (bits.length != 2) {
				builder.withEventType(AuditEntry.EventType.RECORDER_EVENT);
			} else {
				String message = StringUtil.trimToEmpty(bits[1]);
				// With a file, the view, edit and play actions map to footage events; without a
				// file, only the file-list view has its own type.
				if (entryFileName != null) {
					if (StringUtil.areEqual("View Video File", message)) {
						builder.withEventType(AuditEntry.EventType.FOOTAGE_VIEW_APP);
					} else if (StringUtil.areEqual("Edit Video File", message)) {
						builder.withEventType(AuditEntry.EventType.FOOTAGE_EDIT_APP);
					} else if (StringUtil.areEqual("Play Video File", message)) {
						builder.withEventType(AuditEntry.EventType.FOOTAGE_PLAY_APP);
					} else {
						builder.withEventType(AuditEntry.EventType.RECORDER_EVENT);
					}
					builder.isToBeAnOperatorEvent().withLogVideoFile(entryFileName);
				} else {
					if (StringUtil.areEqual("View Video File list", message)) {
						builder.isToBeAnOperatorEvent().withEventType(AuditEntry.EventType.FOOTAGE_LIST_APP);
					} else {
						builder.withEventType(AuditEntry.EventType.RECORDER_EVENT);
					}
				}
			}

		} else if (upper.startsWith(PAR_PREFIX)) {
			builder.withEventType(AuditEntry.EventType.RECORDER_EVENT);
			// Up to 17 characters after the prefix are matched as a MAC address such as
			// "aa:bb:cc:dd:ee:ff"; the operator found for it becomes the event operator.
			Matcher matcher = MAC_PATTERN.matcher(detail.substring(PAR_PREFIX.length(), Math.min(detail.length(), PAR_PREFIX.length() + 17)));
			if (matcher.matches()) {
				String mac = matcher.group(0);
				// The lookup runs in a read-only context that try-with-resources closes. A null
				// user leaves the entry with no event user, since this is not an operator event.
				try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
					PssUserOrGroup user = ctxt.db.bleProfileDao.findUserForMac(mac);
					builder.withEventOperator(user);
				}
			}

		} else if (upper.startsWith(ESIM_PROVISION_SUCCESS_PREFIX)) {
			builder.withEventType(AuditEntry.EventType.DEVICE_ESIM_PROVISION_SUCCESS);

		} else if (upper.startsWith(ESIM_PROVISION_FAILURE_PREFIX)) {
			builder.withEventType(AuditEntry.EventType.DEVICE_ESIM_PROVISION_FAILURE);

		} else if (upper.startsWith(ALARMS_MUTED_MSG)) {
			builder.withEventType(AuditEntry.EventType.RECORDER_ALARMS_MUTED).isToBeAnOperatorEvent();

		} else if (upper.startsWith(ALARMS_UNMUTED_MSG)) {
			builder.withEventType(AuditEntry.EventType.RECORDER_ALARMS_UNMUTED).isToBeAnOperatorEvent();

		} else if (entryFileName != null) {
			if (detail.startsWith(RECORDING_STARTED)) {
				// Starts as an operator system start. The checks below may override the type, and
				// the last one to match wins.
				builder.withLogVideoFile(entryFileName).isToBeAnOperatorEvent().withEventType(AuditEntry.EventType.RECORDER_SYSTEM_START);
				Matcher matcher = VIDEO_IDS_PATTERN.matcher(detail.substring(RECORDING_STARTED.length()));
				if (matcher.matches()) {
					try {
						int basestationIdentifier = (int) Long.parseLong(matcher.group(1), 16);
						int recorderIdentifier = (int) Long.parseLong(matcher.group(2), 16);
						int fieldTripIdentifier = (int) Long.parseLong(matcher.group(3), 16);
						if (basestationIdentifier != 0 || recorderIdentifier != 0 || fieldTripIdentifier != 0) {
							LOG.warn("Field trips not supported for recording-start: 0x%08x 0x%08x 0x%08x", basestationIdentifier, recorderIdentifier, fieldTripIdentifier);
						}
						// Holds the text after the number, e.g. " 2 Manual" when the number field
						// is followed by that text.
						String remainder = matcher.group(6);
						if (remainder.contains(MANUAL_PRE_RECORD)) {
							builder.withEventType(AuditEntry.EventType.RECORDER_PRE_RECORD_USER_START);

						} else if (remainder.contains(ROUTINE_RECORDING_RESTARTED)) {
							builder.withEventType(AuditEntry.EventType.ROUTINE_RECORDING_RESUMED);

						} else if (remainder.contains(AUTOMATIC_ROUTINE_RECORDING_START)) {
							builder.withEventType(AuditEntry.EventType.ROUTINE_RECORDING_STARTED);

						} else if (remainder.contains(ROUTINE_RECORDING_CONTINUATION)) {
							// Continuation of a routine recording session
							builder.withEventType(AuditEntry.EventType.ROUTINE_RECORDING_STARTED);
						}

						// For " 2 Manual", group 2 is " Manual", which trims to "Manual" and so
						// gives RECORDER_USER_START, replacing any type set above.
						matcher = VIDEO_INPUT_PATTERN.matcher(remainder);
						if (matcher.matches()) {
							remainder = matcher.group(2);
						}

						String reason = StringUtil.trimToEmpty(remainder);
						if (MANUAL_START_MSG.equalsIgnoreCase(reason)) {
							builder.withEventType(AuditEntry.EventType.RECORDER_USER_START);
						}
					} catch (NumberFormatException e) {
						LOG.error(e, "Error parsing identifiers from DeviceLog");
					}
				}

			} else if (detail.startsWith(RECORDING_STOPPED)) {
				builder.withLogVideoFile(entryFileName);
				// The stop-button and menu tests use upper; the pre-record and pause tests compare
				// detail case-sensitively.
				if (upper.contains(STOP_BUTTON_PRESSED) || upper.contains(ENTERING_MENU_MSG)) {
					builder.withEventType(AuditEntry.EventType.RECORDER_USER_STOP).isToBeAnOperatorEvent();

				} else if (detail.contains(MANUAL_PRE_RECORD)) {
					builder.withEventType(AuditEntry.EventType.RECORDER_PRE_RECORD_USER_STOP).isToBeAnOperatorEvent();

				} else if (detail.contains(ROUTINE_RECORDING_PAUSED)) {
					builder.withEventType(AuditEntry.EventType.ROUTINE_RECORDING_PAUSED).isToBeAnOperatorEvent();

				} else {
					builder.withEventType(AuditEntry.EventType.RECORDER_SYSTEM_STOP);
				}

			} else if (upper.startsWith(EXPIRED_PRE_RECORD_MSG)) {
				/*
				 * The pre-record file has been deleted: drop the entries held
				 * for it that are of no further interest, and detach the rest
				 * from the file. No entry is logged for the deletion itself.
				 */
				String expiredVideoFileUrn = VideoFile.generateUrn(device, DownloadFileName.fromDeviceFileName(entryFileName));
				ListIterator<AuditEntry> li = entries.listIterator();
				while (li.hasNext()) {
					AuditEntry entry = li.next();
					if (StringUtil.areEqual(entry.getAffectedVideoFileUrn(), expiredVideoFileUrn)) {
						/*
						 * Uninteresting entries are removed, unless they are a
						 * recording start that is not a continuation; those and
						 * the interesting ones only lose their file reference.
						 */
						if (!isInterestingEventForNonRetainedPreRecordFile(entry.getEventType()) && (!entry.getText().startsWith(RECORDING_STARTED) || entry.getText().endsWith("continuation"))) {
							li.remove();
						} else {
							entry.setAffectedVideoFileUrn(null);
						}
					}
				}
				builder.suppressEvent();

			} else if (detail.startsWith(PRERECORD_TRANSITION)) {
				String[] bits = detail.split(":");
				// "Pre-recording to recording transition: Manual" gives a user start. Any other
				// tail, or more than one colon, gives a generic event.
				if (bits.length == 2 && StringUtil.areEqual("Manual", StringUtil.trimToEmpty(bits[1]))) {
					builder.withEventType(AuditEntry.EventType.RECORDER_USER_START).isToBeAnOperatorEvent();
				} else {
					builder.withEventType(AuditEntry.EventType.RECORDER_EVENT);
				}
				builder.withLogVideoFile(entryFileName);

			} else {
				builder.withLogVideoFile(entryFileName).withEventType(AuditEntry.EventType.RECORDER_EVENT);
			}

		} else if (detail.toLowerCase().contains("shut down: battery")) {
			builder.withEventType(AuditEntry.EventType.DEVICE_LOW_BATTERY_SHUTDOWN);

		} else if (detail.startsWith(RECORDING_STARTED)) {
			if (detail.contains(MANUAL_ROUTINE_RECORDING_START) || detail.contains(AUTOMATIC_ROUTINE_RECORDING_START)) {
				builder.withEventType(AuditEntry.EventType.ROUTINE_RECORDING_STARTED);
			}

		} else {
			builder.withEventType(AuditEntry.EventType.RECORDER_EVENT);
		}

		// Entries that were suppressed, such as operator changes and expired pre-record deletions,
		// skip doLog.
		if (builder.isToBeLogged()) {
			doLog(builder);
		}
	}

	private void doLog(DeviceLogFileAuditEntryBuilder builder) {
		AuditUser eventUser = null;
		// Operator events take the device's current operator. If there is none, or the entry is
		// not an operator event, the operator named by the event itself (from the MAC lookup) is
		// used; otherwise the session has no user.
		if (builder.isOperatorEvent() && currentOperator != null) {
			// The operator currently assigned on the device
			eventUser = getAuditUser(currentOperator);
		} else if (builder.getEventOperator() != null) {
			// An operator identified by the event itself
			eventUser = getAuditUser(builder.getEventOperator());
		}

		if (builder.shouldIncludeAffectedUser() && currentOperator != null) {
			builder.withAffectedUser(getAuditUser(currentOperator));
		}

		// The check runs before the add, so the list holds at most 110 entries.
		if (entries.size() >= MAX_MEM_AUDIT_ENTRIES) {
			LOG.trace("Too many audit log entries to hold in memory. Flushing %s now.", entries.size() - NUM_ENTRIES_KEPT_ON_PARTIAL_FLUSH);
			partialFlush();
		}

		entries.add(builder.formEvent(new AuditSession(eventUser, null)));
	}

	private boolean isInterestingEventForNonRetainedPreRecordFile(AuditEntry.EventType eventType) {
		// Only these four types are dropped when their pre-record file expires; every other type
		// keeps its entry.
		switch (eventType) {
		case RECORDER_EVENT:
		case RECORDER_FILE_DIGEST:
		case RECORDER_SYSTEM_START:
		case RECORDER_SYSTEM_STOP:
			return false;
		default:
			return true;
		}
	}

	private AuditUser getAuditUser(PssUserOrGroup operator) {
		// Lookup depends on PssUserOrGroup equality. If logic returns null, the null is stored but
		// get still yields null, so logic is asked again next time.
		AuditUser auditUser = operatorToAuditUser.get(operator);
		if (auditUser == null) {
			auditUser = logic.getAuditEntryUser(operator, null);
			operatorToAuditUser.put(operator, auditUser);
		}
		return auditUser;
	}

	private Digest extractDigest(String detail) {
		Digest result = null;
		// The prefix is removed by its length from the start of detail, and the rest must match
		// type:hex in full.
		Matcher matcher = DIGEST_PATTERN.matcher(detail.substring(DIGEST_PREFIX.length()));
		if (matcher.matches()) {
			String type = matcher.group(1);
			String digest = matcher.group(2);
			try {
				byte[] digestData = DigestController.toByteArray(digest);
				Digest.DigestType digestType = DigestController.parseDigestType(type);
				result = new Digest(digestType, digestData);
			} catch (Error e) {
				LOG.error(e, "Error parsing digest info: type='%s', digest='%s'", type, digest);
			}
		} else {
			LOG.error("Cannot match digest message against expected pattern: %s", detail);
		}
		return result;
	}

	/**
	 * Returns the live list, not a copy. After a partial flush replaces the field, a list returned
	 * earlier no longer receives new entries.
	 */
	List<AuditEntry> unitTest_getEntries() {
		return this.entries;
	}
}
