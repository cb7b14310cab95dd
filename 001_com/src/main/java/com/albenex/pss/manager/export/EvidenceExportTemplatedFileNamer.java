/*
 * Builds the names and relative paths of exported files by rendering FreeMarker templates from the
 * export job's profile, and falls back to the parent namer's naming when a template is switched
 * off or empty. Each render builds a fresh data map holding a clip model, a cached export data
 * model, the current time, two random UUIDs and position indices. The output is trimmed and
 * sanitised before use. Base names for converted and original footage are stored per clip/video
 * pair, so later calls reuse the first result, while metadata names are rendered again on every
 * call. The constructor builds a namer for each child incident, and child folder names come from
 * those namers.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.export.xmp.ExportDataModel;
import com.albenex.pss.manager.export.xmp.XMPDataModel;
import com.albenex.pss.manager.model.ExportProfileTemplate;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.rug.freemarker.FmLayout;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class EvidenceExportTemplatedFileNamer extends EvidenceExportFileNamer {
	private static final Log LOG = Log.makeLog();
	/**
	 * Held per instance because SimpleDateFormat keeps mutable state; it formats the template's
	 * time value with a numeric zone offset such as +0000.
	 */
	private final DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

	private final ExportTaskHelper helper;
	private final ExportProfileTemplate exportMetadataTemplate;
	private final ExportProfileTemplate convertedFootageTemplate;
	private final ExportProfileTemplate originalFootageTemplate;

	/**
	 * Keyed on template name, text, clip and video, so repeat renders of the same template for the
	 * same target reuse one ExportDataModel.
	 */
	private final Map<DataModelKey, ExportDataModel> dataModelCache = new HashMap<>();
	/**
	 * Holds converted base names without extensions; clip names and transcription names share the
	 * (clip, null) entry, so a clip's PDF gets the same base name as the clip.
	 */
	private final Map<ClipKey, String> convertedFootageFilenames = new HashMap<>();
	private final Map<ClipKey, String> originalFootageFileNames = new HashMap<>();

	/**
	 * Recurses through the incident tree, since each child namer builds namers for its own
	 * children; the helper's redaction filter is handed to the parent class.
	 */
	public EvidenceExportTemplatedFileNamer(ExportTaskHelper helper, Incident incident) {
		super(incident, helper::filterOutClipsThatHaveRedactions);
		this.helper = helper;
		this.exportMetadataTemplate = helper.getJob().getProfile().getExportMetadataTemplate();
		this.originalFootageTemplate = helper.getJob().getProfile().getOriginalFootageTemplate();
		this.convertedFootageTemplate = helper.getJob().getProfile().getConvertedFootageTemplate();

		if (incident != null) {
			for (Incident inc : incident.getChildIncidents()) {
				namerMap.put(inc, new EvidenceExportTemplatedFileNamer(helper, inc));
			}
		}
	}

	@Override
	public String getExportConvertedClipName(IncidentVideoClip jobSeg) throws IOException {
		return getExportConvertedClipName(jobSeg, null);
	}

	@Override
	public String getExportConvertedClipName(IncidentVideoClip jobSeg, String withExtension) throws IOException {
		// The base name is rendered once per clip and cached, and the extension is added on each
		// call: a cached base "cam1" gives "cam1.mp4" by default or "cam1.srt" when ".srt" is
		// passed.
		if (convertedFootageTemplate.useTemplateForFilename) {
			ClipKey key = new ClipKey(jobSeg, null);
			String filename = convertedFootageFilenames.get(key);
			if (filename == null) {
				filename = generateFilenameFromTemplate("converted footage filename", convertedFootageTemplate.filenameTemplate, jobSeg, null);
				convertedFootageFilenames.put(key, filename);
			}
			return filename != null ? filename + (withExtension != null ? withExtension : clipExtensions.get(jobSeg)) : null;
		} else {
			return super.getExportConvertedClipName(jobSeg, withExtension);
		}
	}

	@Override
	public String getExportConvertedFileName(IncidentVideoClip jobSeg, VideoFile vf) throws IOException {
		if (convertedFootageTemplate.useTemplateForFilename) {
			// Keyed on both clip and video, so each video file of a clip gets its own cached base
			// name.
			ClipKey key = new ClipKey(jobSeg, vf);
			String filename = convertedFootageFilenames.get(key);
			if (filename == null) {
				filename = generateFilenameFromTemplate("converted footage filename", convertedFootageTemplate.filenameTemplate, jobSeg, vf);
				convertedFootageFilenames.put(key, filename);
			}
			return filename != null ? filename + clipExtensions.get(jobSeg) : null;
		} else {
			return super.getExportConvertedFileName(jobSeg, vf);
		}
	}

	@Override
	public String getExportConvertedMetadataFileName(IncidentVideoClip jobSeg) throws IOException {
		// Used only when a metadata file is enabled and its template is non-empty; the result is
		// not cached and is rendered again on each call.
		if (convertedFootageTemplate.addMetadataFile && StringUtil.isNotEmpty(convertedFootageTemplate.metadataFilenameTemplate)) {
			return generateFilenameFromTemplate("converted metadata filename", convertedFootageTemplate.metadataFilenameTemplate, jobSeg, null);
		} else {
			return super.getExportConvertedMetadataFileName(jobSeg);
		}
	}

	@Override
	public String getExportConvertedMetadataFileName(IncidentVideoClip jobSeg, VideoFile vf) throws IOException {
		if (convertedFootageTemplate.addMetadataFile && StringUtil.isNotEmpty(convertedFootageTemplate.metadataFilenameTemplate)) {
			return generateFilenameFromTemplate("converted metadata filename", convertedFootageTemplate.metadataFilenameTemplate, jobSeg, vf);
		} else {
			return super.getExportConvertedMetadataFileName(jobSeg, vf);
		}
	}

	@Override
	public String getExportTranscriptionFilename(IncidentVideoClip jobSeg) throws IOException {
		// Reads and writes the same (clip, null) entry as getExportConvertedClipName, so whichever
		// runs first fixes the base name for both.
		if (convertedFootageTemplate.useTemplateForFilename) {
			ClipKey key = new ClipKey(jobSeg, null);
			String filename = convertedFootageFilenames.get(key);
			if (filename == null) {
				filename = generateFilenameFromTemplate("transcription pdf filename", convertedFootageTemplate.filenameTemplate, jobSeg, null);
				convertedFootageFilenames.put(key, filename);
			}
			return filename != null ? filename + ".pdf" : null;
		} else {
			return getSegmentClipBaseFileName(jobSeg) + ".pdf";
		}
	}

	@Override
	public String getExportTranscriptionFilename(IncidentVideoClip jobSeg, VideoFile vf) throws IOException {
		if (convertedFootageTemplate.useTemplateForFilename) {
			ClipKey key = new ClipKey(jobSeg, vf);
			String filename = convertedFootageFilenames.get(key);
			if (filename == null) {
				filename = generateFilenameFromTemplate("transcription pdf filename", convertedFootageTemplate.filenameTemplate, jobSeg, vf);
				convertedFootageFilenames.put(key, filename);
			}
			return filename != null ? filename + ".pdf" : null;
		} else {
			// The suffix is the video's position in the clip's list, so the second video gives
			// "base-1.pdf"; a video not in the list gives "-1".
			int vidIndex = jobSeg.getVideoFiles().indexOf(vf);
			return getSegmentClipBaseFileName(jobSeg) + "-" + vidIndex + ".pdf";
		}
	}

	@Override
	public String getExportOriginalFileName(VideoFile vf, OriginalFile of) throws IOException {
		return getExportOriginalFileName(vf, of, null);
	}

	@Override
	public String getExportOriginalFileName(VideoFile vf, OriginalFile of, String withExtension) throws IOException {
		if (originalFootageTemplate.useTemplateForFilename) {
			// Originals are keyed only by video file, with no clip; the default extension is "."
			// plus the suffix FileUtil.getSuffix takes from the original name.
			ClipKey key = new ClipKey(null, vf);
			String filename = originalFootageFileNames.get(key);
			if (filename == null) {
				filename = generateFilenameFromTemplate("original footage filename", originalFootageTemplate.filenameTemplate, null, vf);
				originalFootageFileNames.put(key, filename);
			}
			return filename != null ? filename + (withExtension != null ? withExtension : "." + FileUtil.getSuffix(vf.getOriginalName(), '.')) : null;
		} else {
			return super.getExportOriginalFileName(vf, of, withExtension);
		}
	}

	@Override
	public String getExportOriginalMetadataFileName(VideoFile vf, OriginalFile of) throws IOException {
		if (originalFootageTemplate.addMetadataFile && StringUtil.isNotEmpty(originalFootageTemplate.metadataFilenameTemplate)) {
			return generateFilenameFromTemplate("original metadata filename", originalFootageTemplate.metadataFilenameTemplate, null, vf);
		} else {
			return super.getExportOriginalMetadataFileName(vf, of);
		}
	}

	@Override
	public String getExportMetadataFilename() throws IOException {
		if (exportMetadataTemplate != null && exportMetadataTemplate.addMetadataFile && StringUtil.isNotEmpty(exportMetadataTemplate.metadataFilenameTemplate)) {
			return generateFilenameFromTemplate("export metadata filename", exportMetadataTemplate.metadataFilenameTemplate, null, null);
		} else {
			// Inside an incident collection this yields a per-child folder, e.g. childIndex 2
			// gives "incident2/metadata.json"; it still goes through rendering and sanitising.
			final String pathTemplate = "<#if export.incident.isWithinIncidentCollection()>incident${export.incident.childIndex}/</#if>metadata.json";
			return generateFilenameFromTemplate("export metadata filename (metadata.json)", pathTemplate, null, null);
		}
	}

	@Override
	public String getChildIncidentFolderName(Incident child) throws IOException {
		// Delegates to the child's own namer from the constructor so the child's template decides
		// its folder; a child missing from namerMap falls back to the parent class.
		EvidenceExportFileNamer fileNamer = namerMap.get(child);
		if (fileNamer != null) {
			return fileNamer.getIncidentFolderName();
		}
		return super.getChildIncidentFolderName(child);
	}

	@Override
	public String getIncidentFolderName() throws IOException {
		if (exportMetadataTemplate != null && exportMetadataTemplate.addMetadataFile && StringUtil.isNotEmpty(exportMetadataTemplate.metadataFilenameTemplate)) {
			String path = generateFilenameFromTemplate("export metadata filename (incident folder)", exportMetadataTemplate.metadataFilenameTemplate, null, null);
			// The folder is the rendered metadata path's parent plus "/", so "case/42/meta.json"
			// gives "case/42/"; a bare file name gives "".
			return new File(path).getParentFile() != null ? new File(path).getParent() + "/" : "";
		} else {
			return super.getIncidentFolderName();
		}
	}

	/**
	 * Renders templateText with these variables: model, export, time, documentID, instanceID,
	 * index and videoIndex. A new FreeMarker Configuration with a one-entry string loader is made
	 * per call. Any failure is reported to the helper, logged and rethrown as IOException.
	 */
	String generateFilenameFromTemplate(String name, String templateText, IncidentVideoClip jobSeg, VideoFile videoFile) throws IOException {
		try {
			Map<String, Object> data = new HashMap<>();
			// The clip model is rebuilt on every call, unlike the export model below.
			XMPDataModel model = new XMPDataModel(helper, incident, jobSeg);
			data.put("model", model);

			DataModelKey key = new DataModelKey(name, templateText, jobSeg, videoFile);
			ExportDataModel exportDataModel = dataModelCache.get(key);
			if (exportDataModel == null) {
				// The model receives this namer, so its naming rules are the ones in effect during
				// rendering.
				exportDataModel = new ExportDataModel(helper, incident, jobSeg, videoFile, this, null, null);
				dataModelCache.put(key, exportDataModel);
			}
			data.put("export", exportDataModel);
			// time, documentID and instanceID change on every render, so templates that use them
			// give a new name each time except where a base name is already cached.
			data.put("time", isoFormat.format(DateUtil.getNow()));
			data.put("documentID", UUID.randomUUID().toString());
			data.put("instanceID", UUID.randomUUID().toString());
			// The clip's position in the incident's clips; it is 0 both when there is no clip and
			// for the first clip.
			data.put("index", jobSeg != null ? incident.getClips().indexOf(jobSeg) : 0);
			// videoIndex is defined only when clip and video are both present; a template that
			// uses it without a guard fails in FreeMarker and surfaces as IOException.
			if (jobSeg != null && videoFile != null) {
				data.put("videoIndex", jobSeg.getVideoFiles().indexOf(videoFile));
			}

			Configuration config = new Configuration(FmLayout.FREEMARKER_VERSION);
			StringWriter writer = new StringWriter();
			String templateName = "template - " + name;
			StringTemplateLoader loader = new StringTemplateLoader();
			loader.putTemplate(templateName, templateText);
			config.setTemplateLoader(loader);
			Template template = config.getTemplate(templateName);
			template.process(data, writer);
			// Trimming first removes whitespace and newlines left by template directives before
			// the path is sanitised.
			return ExportFilenameSanitiser.sanitiseFilePath(writer.toString().trim());
		} catch (Exception e) {
			helper.logFilenameTemplateError(e.getMessage());
			LOG.error(e, "Error processing filename template");
			throw new IOException(e);
		}
	}

	@Override
	public String getRelativePathToExportMetadata(String filePath) throws IOException {
		if (exportMetadataTemplate != null && exportMetadataTemplate.addMetadataFile && StringUtil.isNotEmpty(exportMetadataTemplate.metadataFilenameTemplate)) {
			// The result is relative to the metadata file's folder: metadata "case/meta.json" with
			// file "case/video/a.mp4" gives "video/a.mp4", and file "other/a.mp4" gives
			// "../other/a.mp4".
			Path templateParentPath = Paths.get(generateFilenameFromTemplate("export metadata filename", exportMetadataTemplate.metadataFilenameTemplate, null, null)).getParent();
			if (templateParentPath == null) {
				// An empty path stands in for a missing parent so relativize works on bare file
				// names, e.g. "meta.json" with "a.mp4" gives "a.mp4".
				templateParentPath = Paths.get("");
			}
			Path file = Paths.get(filePath);
			Path fileParentPath = file.getParent();
			if (fileParentPath == null) {
				fileParentPath = Paths.get("");
			}
			return Paths.get(templateParentPath.relativize(fileParentPath).toString(),
					file.getFileName().toString()).toString();
		} else {
			return super.getRelativePathToExportMetadata(filePath);
		}
	}

	/**
	 * Record equals and hashCode cover all four components, and null clip or video values are
	 * allowed.
	 */
	public record DataModelKey(String name, String templateText, IncidentVideoClip jobSeg,
	                           VideoFile videoFile) {
	}

	/**
	 * Clip-level entries use (clip, null) and original footage uses (null, video).
	 */
	public record ClipKey(IncidentVideoClip jobSeg, VideoFile videoFile) {
	}
}
