package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.StringUtil;

import java.time.format.DateTimeFormatter;

/**
 * Automatic export of a single downloaded file: the job that exports it, the check of the path and
 * name that its templates give, and the fields those templates can use.
 */
public final class FileExport {

	/**
	 * Date and time as they go into export file names, e.g. 20240131-235959.
	 */
	public static final DateTimeFormatter DATE_TIME_DF = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

	/**
	 * Characters that no file name may hold on any of the platforms the server runs on.
	 */
	private static final String ILLEGAL_NAME_CHARS = "<>:\"|?*";

	/**
	 * A failed check: the message key, and its arguments when it has any.
	 */
	public static class ValidationError {
		public final UiBundle.Key error;
		/**
		 * Empty when the key takes no arguments; otherwise the checked name first and, for illegal
		 * characters, the characters found after it.
		 */
		public final Object[] arguments;

		ValidationError(UiBundle.Key error, Object... arguments) {
			this.error = error;
			this.arguments = arguments;
		}
	}

	/**
	 * A value that the auto export path and name templates can use.
	 */
	public enum FileExportField {
		/**
		 * The name is how a template refers to the field and the example shows what it may give.
		 * The serial number's name is a dotted path, unlike the others.
		 */
		SERIAL_NUMBER("export.videoFile.device.serialNumber", "Serial number of the recording device", "A1B2C3"),
		RECORDING_DATE_TIME("recordingDateTime", "Start of the recording", "20240131-235959"),
		OPERATOR("operator", "Operator of the recording, or unknown", "jsmith"),
		TIME("time", "Time of the export", "2024-01-31T23:59:59+01:00");

		private final String name;
		private final String description;
		private final String example;

		FileExportField(String name, String description, String example) {
			this.name = name;
			this.description = description;
			this.example = example;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getExample() {
			return example;
		}
	}

	private FileExport() {
	}

	/**
	 * Checks the directory and the file name that an automatic export writes to. Returns null when
	 * both are usable: the path and the name must not be empty, and the name must be a plain file
	 * name, with no directory separator and none of the characters that file systems refuse.
	 */
	public static ValidationError validatePath(String path, String name) {
		// A path made only of blanks counts as empty.
		if (StringUtil.isEmpty(StringUtil.trimToEmpty(path))) {
			return new ValidationError(UiBundle.Key.ExportValidationErrorPathEmpty);
		}
		if (StringUtil.isEmpty(StringUtil.trimToEmpty(name))) {
			return new ValidationError(UiBundle.Key.ExportValidationErrorNameEmpty);
		}
		// Either separator is refused on every platform, so a name can never put the file in
		// another directory.
		if (name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) {
			return new ValidationError(UiBundle.Key.ExportValidationErrorFileSeparator, name);
		}
		StringBuilder illegal = new StringBuilder();
		for (char c : name.toCharArray()) {
			// Characters below a space (control characters) are illegal too. Each offending
			// character is listed once, in the order first met, so "a?b?c|" gives "?|".
			if ((c < ' ' || ILLEGAL_NAME_CHARS.indexOf(c) >= 0) && illegal.indexOf(String.valueOf(c)) < 0) {
				illegal.append(c);
			}
		}
		if (illegal.length() > 0) {
			return new ValidationError(UiBundle.Key.ExportValidationErrorIllegalChars, name, illegal.toString());
		}
		// Null means both checks passed.
		return null;
	}

	/**
	 * The job for the automatic export mode of the settings: a file export, a clearance file or a
	 * middleware file.
	 */
	public static ExportJob createAutoFileExportJob(Logic logic, VideoFile videoFile, Settings.AutoExportMode mode) {
		final ExportProfileType type;
		// Only these three modes have a profile type; any other mode throws.
		switch (mode) {
			case FILE_EXPORT:
				type = ExportProfileType.FILE;
				break;
			case CLEARANCE_EXPORT:
				type = ExportProfileType.CLEARANCE_FILE;
				break;
			case MIDDLEWARE_EXPORT:
				type = ExportProfileType.MIDDLEWARE_FILE;
				break;
			default:
				throw new IllegalArgumentException("No automatic export for mode " + mode);
		}
		return createAutoFileExportJob(logic, videoFile, type);
	}

	/**
	 * A new automatic job that exports the one video file with the profile of the given type. It is
	 * not yet stored: the caller adds it to the export logic.
	 */
	public static ExportJob createAutoFileExportJob(Logic logic, VideoFile videoFile, ExportProfileType type) {
		final ExportProfile profile;
		// The context only serves the profile lookup and is closed before the job is built.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			profile = ctxt.db.exportProfiles.getForType(type);
		}
		if (profile == null) {
			// An Error rather than an exception, so callers that catch Exception do not absorb it.
			throw new Error("ExportProfile " + type + " unavailable");
		}

		// The job takes the video file's owner, and its name is built from the file name, e.g.
		// "Auto export: clip.mp4".
		ExportJob job = new ExportJob(profile, null, "Auto export: " + videoFile.getName(), "", null, videoFile.getOwner());
		job.setVideoFile(videoFile);
		// Marks the job as automatic, as opposed to one started by a user.
		job.setAutomatic(true);
		return job;
	}
}
