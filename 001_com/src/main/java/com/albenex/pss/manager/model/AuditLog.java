package com.albenex.pss.manager.model;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;

import java.util.Date;

/**
 * Factories for the audit entries of each kind of object. Each entry is stamped now unless a
 * time is given, and takes its user and client from the session (see AuditEntry); the caller
 * hands it to Logic.log.
 */
public final class AuditLog {

	/**
	 * Only static factories; never instantiated.
	 */
	private AuditLog() {
	}

	/**
	 * A null timestamp means now, and a null text becomes "", so every entry built here has a time
	 * and a text.
	 */
	private static AuditEntryBuilder builder(Date timestamp, AuditEntry.EventType type, AuditSession session, String text) {
		return AuditEntryBuilder.create(session).withTimestamp(timestamp != null ? timestamp : new Date())
				.withEventType(type).withText(text != null ? text : "");
	}

	private static AuditEntryBuilder builder(AuditEntry.EventType type, AuditSession session, String text) {
		return builder(null, type, session, text);
	}

	/**
	 * An event that concerns no particular object.
	 */
	public static AuditEntry event(AuditSession session, AuditEntry.EventType type, String text) {
		return builder(type, session, text).build();
	}

	/**
	 * This, roleElevationEvent and scheduledReportEvent build plain events, taking the type before
	 * the session.
	 */
	public static AuditEntry roleEvent(AuditEntry.EventType type, AuditSession session, String text) {
		return event(session, type, text);
	}

	public static AuditEntry roleElevationEvent(AuditEntry.EventType type, AuditSession session, String text) {
		return event(session, type, text);
	}

	public static AuditEntry scheduledReportEvent(AuditEntry.EventType type, AuditSession session, String text) {
		return event(session, type, text);
	}

	/**
	 * An event about a user or group; the old affected user is the one replaced, if any.
	 */
	public static AuditEntry userEvent(AuditEntry.EventType type, AuditSession session, AuditUser affectedUser,
			AuditUser oldAffectedUser, String text) {
		return builder(type, session, text).withAffectedUserOrGroup(affectedUser)
				.withOldAffectedUserOrGroup(oldAffectedUser).build();
	}

	/**
	 * The key is named in the text: API keys have no column of their own in the audit log.
	 */
	public static AuditEntry apiKeyEvent(AuditEntry.EventType type, AuditSession session, String text, ApiKey key) {
		// With no key the text is kept. Text "Deleted" and a key named "ci" give "Deleted: ci".
		String keyText = key == null ? text : text + ": " + key.getName();
		return event(session, type, keyText);
	}

	public static AuditEntry dockControllerEvent(AuditEntry.EventType type, AuditSession session, String text, String serial) {
		// Serial "A12" and text "docked" give "Dock controller A12: docked".
		return event(session, type, "Dock controller " + serial + ": " + text);
	}

	public static AuditEntry vdsEvent(AuditEntry.EventType type, AuditSession session, VdsSiteAccount site, String text) {
		// With no site the text is kept.
		return event(session, type, site == null ? text : "Site " + site.getName() + ": " + text);
	}

	public static AuditEntry reportEvent(AuditEntry.EventType type, AuditSession session, ReportJob job, String text) {
		return builder(type, session, text).withAffectedReportJob(job).build();
	}

	public static AuditEntry exportEvent(AuditEntry.EventType type, AuditSession session, ExportJob job, String text,
			Digest digest) {
		AuditEntryBuilder b = builder(type, session, text).withAffectedExportJob(job);
		// The digest is only set when one is given.
		if (digest != null) {
			b.withDigest(digest);
		}
		return b.build();
	}

	/**
	 * An event of an import job; a device file, when given, names the affected device and, for a
	 * video, the affected video.
	 */
	public static AuditEntry importEvent(AuditEntry.EventType type, AuditSession session, String text,
			DeviceFile deviceFile, ImportJob job) {
		AuditEntryBuilder b = builder(type, session, text).withAffectedImportJob(job);
		if (deviceFile != null) {
			// The device comes from the file; the video is named only when the file is a
			// VideoFile.
			b.withSafeAffectedDevice(deviceFile.getDevice());
			if (deviceFile instanceof VideoFile) {
				b.withAffectedVideo((VideoFile) deviceFile);
			}
		}
		return b.build();
	}

	public static AuditEntry incidentEvent(AuditEntry.EventType type, AuditSession session, Incident incident, String text) {
		return incidentEvent(type, session, incident, text, null, null);
	}

	public static AuditEntry incidentEvent(AuditEntry.EventType type, AuditSession session, Incident incident, String text,
			Digest digest, ImportJob importJob) {
		AuditEntryBuilder b = builder(type, session, text).withAffectedIncident(incident);
		if (importJob != null) {
			b.withAffectedImportJob(importJob);
		}
		if (digest != null) {
			b.withDigest(digest);
		}
		return b.build();
	}

	/**
	 * With no message, the text is the job's description.
	 */
	public static AuditEntry computerAnalysisEvent(AuditEntry.EventType type, AuditSession session, ComputerAnalysisJob job,
			String text, VideoFile videoFile) {
		String jobText = job == null ? null : job.getComputerAnalysisAuditDescription();
		// Both present gives "text (jobText)", only one gives that one, and neither gives null,
		// which builder turns into "".
		String fullText = text == null ? jobText : (jobText == null ? text : text + " (" + jobText + ")");
		AuditEntryBuilder b = builder(type, session, fullText).withAffectedVideo(videoFile);
		if (job != null) {
			// Device and incident are taken from the job only when there is one.
			b.withSafeAffectedDevice(job.getDevice()).withAffectedIncident(job.getIncident());
		}
		return b.build();
	}

	/**
	 * An event about a device; the affected user is usually its operator.
	 */
	public static AuditEntry deviceEvent(AuditEntry.EventType type, AuditSession session, Device device,
			AuditUser affectedUser, String text, AuditLocation location) {
		return deviceEvent(null, type, session, device, affectedUser, text, location);
	}

	public static AuditEntry deviceEvent(AuditEntry.EventType type, AuditSession session, DeviceController controller,
			AuditUser affectedUser, String text, AuditLocation location) {
		// A null controller names no device.
		return deviceEvent(null, type, session, controller == null ? null : controller.getDevice(), affectedUser, text, location);
	}

	public static AuditEntry deviceEvent(Date timestamp, AuditEntry.EventType type, AuditSession session, Device device,
			AuditUser affectedUser, String text, AuditLocation location) {
		return builder(timestamp, type, session, text).withSafeAffectedDevice(device).withAffectedUserOrGroup(affectedUser)
				.withLocation(location).build();
	}

	/**
	 * An event from a device's own log, about one of its recordings (by URN) and with its digest.
	 */
	public static AuditEntry deviceEvent(Date timestamp, AuditEntry.EventType type, AuditSession session, AuditUser affectedUser,
			Device device, String videoFileUrn, String text, Digest digest) {
		AuditEntryBuilder b = builder(timestamp, type, session, text).withSafeAffectedDevice(device)
				.withAffectedUserOrGroup(affectedUser);
		// The URN is set on the built entry, not through the builder.
		AuditEntry entry = (digest == null ? b : b.withDigest(digest)).build();
		entry.setAffectedVideoFileUrn(videoFileUrn);
		return entry;
	}

	/**
	 * An event reported by a dock controller's assignment station, done by the given user.
	 */
	public static AuditEntry basEventLog(Date timestamp, AuditEntry.EventType type, Device device, AuditUser user,
			AuditUser affectedUser, String text, AuditLocation location) {
		// No session: the user is set with withUser from the station's report.
		return builder(timestamp, type, null, text).withUser(user).withSafeAffectedDevice(device)
				.withAffectedUserOrGroup(affectedUser).withLocation(location).build();
	}

	public static AuditEntry videoEvent(AuditEntry.EventType type, AuditSession session, VideoFile videoFile, Device device,
			String text) {
		// The shorter overloads pass null for timestamp (now), incident, digest and location as
		// needed.
		return videoEvent(null, type, session, videoFile, null, device, text, null, null);
	}

	public static AuditEntry videoEvent(AuditEntry.EventType type, AuditSession session, VideoFile videoFile, Device device,
			String text, Digest digest, AuditLocation location) {
		return videoEvent(null, type, session, videoFile, null, device, text, digest, location);
	}

	/**
	 * An event about a video file, and the incident it came in with, if any. Without a device,
	 * the video's own device is named.
	 */
	public static AuditEntry videoEvent(Date timestamp, AuditEntry.EventType type, AuditSession session, VideoFile videoFile,
			Incident incident, Device device, String text, Digest digest, AuditLocation location) {
		// No import job.
		return videoEvent(timestamp, type, session, videoFile, incident, device, text, digest, location, null);
	}

	/**
	 * The same, naming also the import job that brought the video in, if any.
	 */
	public static AuditEntry videoEvent(Date timestamp, AuditEntry.EventType type, AuditSession session, VideoFile videoFile,
			Incident incident, Device device, String text, Digest digest, AuditLocation location, ImportJob importJob) {
		// A given device wins over the video's own device.
		Device affectedDevice = device != null ? device : (videoFile == null ? null : videoFile.getDevice());
		AuditEntryBuilder b = builder(timestamp, type, session, text).withAffectedVideo(videoFile)
				.withSafeAffectedDevice(affectedDevice).withLocation(location);
		if (incident != null) {
			b.withAffectedIncident(incident);
		}
		if (digest != null) {
			b.withDigest(digest);
		}
		if (importJob != null) {
			b.withAffectedImportJob(importJob);
		}
		return b.build();
	}

	/**
	 * An edit of a video file; the affected user is the new owner or share, if any.
	 */
	public static AuditEntry videoEditEvent(AuditEntry.EventType type, AuditSession session, VideoFile videoFile,
			AuditUser affectedUser, String text) {
		return builder(type, session, text).withAffectedVideo(videoFile).withAffectedUserOrGroup(affectedUser).build();
	}
}
