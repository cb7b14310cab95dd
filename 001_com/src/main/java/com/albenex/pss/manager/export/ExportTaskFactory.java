/*
 * Builds the set of export tasks for one export job. The profile type picks the path, and every
 * task goes into one shared ExportTaskCollection, which is prepared and returned. DVD and MP4
 * profiles turn incident clips into segment producer tasks, join or package them, then digest and
 * copy the result. Evidence, XMP, clearance and cloud-vault profiles walk clips and original files
 * through callbacks that each caller supplies, and the callbacks add copy or upload tasks. Upload
 * profiles wrap prepared artefacts in one upload task. The job is read from the helper at
 * construction, and all builder methods append to the same result, so a second createExportTasks
 * call on one instance adds to the earlier tasks.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.model.AutoFileMetadataFile;
import com.albenex.pss.manager.model.CCVaultUploadRecord;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileTemplate;
import com.albenex.pss.manager.model.ExportTitlePageTemplate;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.calipsa.RedactionProject;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;
import com.albenex.pss.rug.freemarker.FmLayout;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.StringUtil;

import freemarker.cache.FileTemplateLoader;
import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;

public class ExportTaskFactory
{
	/**
	 * File name and fixed text of the commit marker. It is written next to the export metadata
	 * file, only for a top-level incident, and only when the profile asks for it.
	 */
	private static final String COMMIT_FILE_NAME = "Commit.txt";
	private static final String COMMIT_FILE_CONTENT = "commit";

	/**
	 * Name of the confirmation file added beside the export metadata when the profile awaits
	 * confirmation. Like the commit file, only the top-level incident gets one.
	 */
	private static final String EXPORT_CONFIRMATION_FILE_NAME = "export-metadata.exportconfirmation";

	private final ExportTaskHelper helper;
	private final ExportJob job;
	/**
	 * Shared accumulator. Every create method and callback adds tasks here, and createExportTasks
	 * prepares and returns this same instance.
	 */
	private final ExportTaskCollection result = new ExportTaskCollection();

	public ExportTaskFactory(ExportTaskHelper helper)
	{
		this.helper = helper;
		// The job is read once here. The profile-type switches, the state check and most flag
		// checks below use this field.
		this.job = helper.getJob();
	}

	public ExportTaskCollection createExportTasks() throws Exception
	{
		// This check runs before the profile switch. A job already in the UPLOADING state that
		// still needs an upload gets only an upload task with a null artefact list, so no footage
		// is produced again.
		if (job.getState() == ExportJob.ExportJobState.UPLOADING && job.getRequiresUpload())
			createUploadFilesTasks(null);
		else
		{
			switch (job.getProfileType())
			{
				case VIDEO_DVD:
					createDvdExportTasks();
					break;

				case VIDEO_MP4:
					createMp4ExportTasks();
					break;

				case EVIDENCE_EXPORT:
					createEvidenceExportTasks();
					break;

				case XMP:
					createXmpExportTasks();
					break;

				case GENETEC_CLEARANCE:
					createGenetecClearanceExportTasks();
					break;

				case FILE:
					createFileExportTasks();
					break;

				case CLEARANCE_FILE:
					createGenetecClearanceFileTasks();
					break;

				case META_DATA_UPLOAD:
					createMetadataUploadExportTasks();
					break;

				case FOOTAGE_UPLOAD:
					createFootageUploadExportTasks();
					break;

				case CC_VAULT_FILE:
				case CC_EVIDENCE_FILE:
					createCCVaultAutoFileTasks();
					break;

				case CC_VAULT_INCIDENT:
					createCCVaultIncidentExportTasks();
					break;

				case CC_EVIDENCE_EVENT:
					createCCEvidenceEventExportTasks();
					break;

				case CC_EVIDENCE_METADATA_UPDATE:
					createCCEvidenceMetadataUpdateExportTasks();
					break;

				case CC_EVIDENCE_ANNOTATIONS_UPDATE:
					createCCEvidenceAnnotationsUpdateExportTasks();
					break;

				case REDACTION_COMPOSITION:
					createRedactionCompositionExportTasks();
					break;

				default:
					// An unknown profile type throws Error, not Exception, so handlers that catch
					// only Exception do not catch it.
					throw new Error("Unsupported ExportProfileType " + job.getProfileType());
			}
		}

		// prepare runs once, after every task for the job has been added.
		result.prepare();

		return result;
	}

	/**
	 * Works out the DVD or MP4 target format, records its resolution with the helper, and returns
	 * the segment tasks for the incident and its child incidents. Any other profile type throws an
	 * Error.
	 */
	public List<VideoSegmentProducerTask> getClipTitlePages() throws IOException
	{
		final TargetVideoFormat format;
		switch (job.getProfileType())
		{
			case VIDEO_DVD:
				format = computeDvdTargetVideoFormat();
				break;

			case VIDEO_MP4:
				format = computeMp4TargetVideoFormat();
				break;

			default:
				throw new Error("Unsupported ExportProfileType for Title Pages " + job.getProfileType());
		}
		helper.recordTargetResolution(format.getResolution());

		return createIncidentVideoSegmentTasks(format);
	}

	// --------------------------------------------------------------------------------------------

	//
	// Video Production Tasks
	//
	private void createDvdExportTasks() throws IOException
	{
		// DVD segments come from getClipTitlePages, which computes the DVD format and records its
		// resolution on the way.
		final List<VideoSegmentProducerTask> segments = getClipTitlePages();



		// The DVD folder structure is built from the segments first. If original footage is
		// included, dvdStructure is swapped for the extended structure, so the ISO task below
		// takes the extended one.
		final CreateDvdFileStructureTask task = new CreateDvdFileStructureTask(
			helper, segments);
		ExportTempFile dvdStructure = task.getFileStructure();

		//includeOriginalFootage functionality
		if (helper.getJob().getIncludeOriginalFootage())
		{
		    AddOriginalFootageToDvdStructureTask addOriginalFootage = new AddOriginalFootageToDvdStructureTask(helper, dvdStructure);
		    dvdStructure = addOriginalFootage.getFileStructure();
		}



		final CreateIsoFileSystemTask iso = new CreateIsoFileSystemTask(
			helper, dvdStructure);

		// Only the ISO image is digested and copied to the export directory. The folder structures
		// add no copy task here.
		digestAndCopyToOutput(iso.getOutput(), job.getOutputFilename());
	}

	/**
	 * Each media video file of the incident maps to its nearest standard aspect ratio, and one
	 * common ratio is chosen for the DVD. Non-media files do not count.
	 */
	private TargetVideoFormat computeDvdTargetVideoFormat()
	{
		final TvNorm norm = job.getTvNorm();

		final List<AspectRatio> aspectRatios = new ArrayList<>();
		for (VideoFile video : helper.getIncident().getAllVideoFiles(true))
		{
			if (video.getFileType().isMedia())
				aspectRatios.add(AspectRatio.getNearest(video));
		}

		final AspectRatio displayAspectRatio = AspectRatio.getCommon(aspectRatios);
		return TargetVideoFormat.forDvd(norm, displayAspectRatio);
	}

	private void createMp4ExportTasks() throws IOException
	{
		// The MP4 format is computed here and again inside getClipTitlePages. This value is the
		// one handed to the concatenation task.
		TargetVideoFormat format = computeMp4TargetVideoFormat();
		final List<VideoSegmentProducerTask> segments = getClipTitlePages();
		digestAndCopyToOutput(createConcatTask(segments, format), job.getOutputFilename());
	}

	private ExportTempFile createConcatTask(List<VideoSegmentProducerTask> segments, TargetVideoFormat format)
	{
        // A single segment is used as it is, with no concatenation task. For example, one clip
        // with no title pages gives one segment, and its output becomes the exported file. Lists
        // from createIncidentVideoSegmentTasks are never empty, and the evidence caller checks for
        // empty before calling.
        if (segments.size() == 1)
            return segments.get(0).getOutput();

        return new ConcatenateVideosTask(helper, segments, format)
            .getOutput();
	}

	private TargetVideoFormat computeMp4TargetVideoFormat()
	{
		// The evaluator gets an accessor provider for the export's video files and the job's
		// composite-clip flag. The resolved format comes from get().
		final Mp4TargetVideoFormatEvaluator formatEvaluator = new Mp4TargetVideoFormatEvaluator(
			helper, new ExportVideoFileAccessorProvider(helper), job.shouldExportCompositeClip());

		return formatEvaluator.get();
	}

	// --------------------------------------------------------------------------------------------

	private void createEvidenceExportTasks() throws IOException
	{
		// The top-level incident uses a templated file namer. During recursion, each child
		// incident takes its namer from that namer's namerMap.
		final EvidenceExportFileNamer fileNamer = new EvidenceExportTemplatedFileNamer(helper, helper.getIncident());

		createJsonEvidenceExportTasks(helper.getIncident(), fileNamer);
	}

	/**
	 * Each call builds a new FreeMarker Configuration with a one-entry string loader using UTF-8,
	 * so compiled templates are not cached between calls. The "content template - " prefix only
	 * keys the loader entry. Any failure is logged through the helper and rethrown as a
	 * RuntimeException that wraps the original throwable.
	 */
	private Template createMetadataTemplate(String name, String template)
	{
		try
		{
			final String templateName = "content template - " + name;
			final StringTemplateLoader loader = new StringTemplateLoader();
			loader.putTemplate(templateName, template);
			final Configuration config = new Configuration(FmLayout.FREEMARKER_VERSION);
			config.setDefaultEncoding(StandardCharsets.UTF_8.displayName());
			config.setTemplateLoader(loader);
			return config.getTemplate(templateName);
		}
		catch (Throwable e)
		{
			helper.logTemplateError(e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Handles each segment converted from one video file of a clip, before the clip's segments are
	 * joined. Passing null skips this stage.
	 */
	private interface ConvertedClipFileEvidenceTaskFactory
	{
		void createTasksForConvertedClip(IncidentVideoClip clip, VideoFile video, ExportTempFile outFile) throws IOException;
	}

	/**
	 * Handles the joined output of all converted segments of one media clip. Passing null skips
	 * this stage.
	 */
	private interface ConvertedClipEvidenceTaskFactory
	{
		void createTasksForConvertedClip(IncidentVideoClip clip, ExportTempFile outFile) throws IOException;
	}

	/**
	 * Handles one original video file. fileToUpload is the OriginalFile when there is one,
	 * otherwise the VideoFile itself.
	 */
	private interface OriginalFileEvidenceTaskFactory
	{
		void createTasksForExportOriginalFile(VideoFile videoFile, OriginalFile originalFile, DeviceFile fileToUpload) throws IOException;
	}

	/**
	 * Handles each video file of a non-media clip when converted footage is exported without
	 * original footage.
	 */
	private interface ConvertedClipforOriginalFileEvidenceTaskFactory
	{
		void createTasksForExportClipOrOriginalFile(IncidentVideoClip clip, VideoFile video, OriginalFile originalFile, DeviceFile fileToUpload) throws IOException;
	}

	private void createJsonEvidenceExportTasks(Incident incident, EvidenceExportFileNamer fileNamer)
		throws IOException
	{
		final ExportProfile profile = helper.getJob().getProfile();

        // The converted and original footage templates are required: when their profile template
        // adds a metadata file, even empty content is compiled. The export metadata template is
        // optional. Empty content gives null, which selects the JSON metadata task below.
        final Template originalFootageMetadataTemplate = getTemplateFromProfile("original footage",
            profile.getOriginalFootageTemplate(), true);
        final Template convertedFootageMetadataTemplate = getTemplateFromProfile("converted footage",
            profile.getConvertedFootageTemplate(), true);
        final Template exportMetadataTemplate = getTemplateFromProfile("export metadata",
            profile.getExportMetadataTemplate(), false);

		final ExportTaskFactoryHandlerHelper exportTaskFactoryHandlerHelper = new ExportTaskFactoryHandlerHelper(this,
			helper, result, incident, fileNamer, profile);

		// For a zipped composite export, only one composite.mp4 is made and no footage callbacks
		// run. Otherwise each clip and original file goes through the handler helper's callbacks.
		if (profile.isMultiClipToZip() && incident.hasCompositeVideoConfig() && helper.getJob().shouldExportCompositeClip())
		{
		    createCompositeFootage(fileNamer, profile, "composite.mp4");
		}
		else
		{
			createEvidenceExportFootage(incident, fileNamer,
				(clip, video, segment) -> exportTaskFactoryHandlerHelper.getConvertedVideoHandler(convertedFootageMetadataTemplate, clip, video, segment),
				(clip, segment) -> exportTaskFactoryHandlerHelper.getConvertedClipHandler(convertedFootageMetadataTemplate, clip, segment),
				(videoFile, originalFile, deviceFile) -> exportTaskFactoryHandlerHelper.getOriginalVideoFileHandler(originalFootageMetadataTemplate, videoFile, originalFile),
				(clip, videoFile, originalFile, deviceFile) -> exportTaskFactoryHandlerHelper.getConvertedClipForOriginalFileHandler(convertedFootageMetadataTemplate, clip, deviceFile));
		}

		// NMEA sidecar files are made for every offsite service type except EVIDENCE_COM and
		// AUROR.
		if (profile.getOffsiteServiceType() != OffsiteServiceType.EVIDENCE_COM && profile.getOffsiteServiceType() != OffsiteServiceType.AUROR)
		{
			createNmeaFileTasks(incident, fileNamer);
		}

		// Each child incident runs through this same method with its own namer, so it gets its own
		// footage, NMEA and metadata tasks. The confirmation and commit files below are kept to
		// the parent by the isChildIncident checks.
		for (Incident child : incident.getChildIncidents())
			createJsonEvidenceExportTasks(child, fileNamer.namerMap.get(child));

		// The condition reduces to: metadata file enabled, metadata level valid for this parent or
		// child, and either no zip packaging or the profile includes metadata in the zip. The zip
		// test here passes includeChildIncident=true, so a child incident inside a zipped export
		// also counts as zipped.
		if (profile.getExportMetadataTemplate().addMetadataFile && profile.getMetadataLevel().isValidFor(incident.isChildIncident())
			&& (!shouldCreateMultiClipToZip(incident, profile, true) ||
			(shouldCreateMultiClipToZip(incident, profile, true) && profile.isIncludeMetadataInMultiClipToZip())))
		{
			// A null export template means JSON metadata. Otherwise the custom template is
			// rendered with null clip and video arguments and written under the namer's export
			// metadata filename.
			if (exportMetadataTemplate == null)
			{
			    final ExportTempFile metadataFile = new CreateJsonMetadataTask(helper, incident, fileNamer).getOutput();
	            result.addTask(new CopyArtefactToExportDirTask(helper, metadataFile, fileNamer
	                .getExportMetadataFilename(), ExportFileType.TEXT));
			}
			else
			{
			    final String filename = fileNamer.getExportMetadataFilename();
			    final ExportTempFile metadataFile = new CreateCustomMetadataTask(helper, incident, null, null,
                        exportMetadataTemplate, fileNamer, filename).getOutput();
                result.addTask(new CopyArtefactToExportDirTask(helper, metadataFile, filename, ExportFileType.TEXT));
			}
		}

		// This zip test passes includeChildIncident=false, so only the top-level incident adds a
		// zip task. The zip still needs an output directory and more than one exported clip.
		if (shouldCreateMultiClipToZip(incident, profile, false))
        {
		    addMultiClipToZipTask(incident, fileNamer, profile);
        }

        // These aren't relative to the incident, so we only add them to the top level (parent) incident
        if (profile.getAwaitConfirmation() && !incident.isChildIncident())
        {
        	// The confirmation file goes in the same directory as the export metadata file, and
        	// its bytes come from the helper.
        	final String exportMetadataFilePath = pathFor(EXPORT_CONFIRMATION_FILE_NAME, fileNamer);
            result.addTask(new CopyBytesToExportDirTask(helper, exportMetadataFilePath, helper.createMetadataContentForTask(incident)));
        }

        if (profile.isIncludeCommitFile() && !incident.isChildIncident())
        {
        	final String commitFilePath = pathFor(COMMIT_FILE_NAME, fileNamer);
            // The commit file holds the fixed text encoded as UTF-8 bytes.
            result.addTask(new CopyBytesToExportDirTask(helper, commitFilePath, COMMIT_FILE_CONTENT.getBytes(StandardCharsets.UTF_8)));
        }
	}

	/**
	 * All conditions must hold: zip mode on, the incident is top-level or children are allowed, an
	 * output directory is set, and more than one clip is exported. Example: zip mode, an output
	 * directory and three media clips give true for the parent. A child gives false when
	 * includeChildIncident is false. getExportedClipCount may open a read-only database context,
	 * so each call here can query the database.
	 */
	private boolean shouldCreateMultiClipToZip(Incident incident, ExportProfile profile, boolean includeChildIncident)
    {
        return profile.isMultiClipToZip() && (includeChildIncident || !incident.isChildIncident())
            && StringUtil.isNotEmpty(profile.getOutputDirectory()) && getExportedClipCount() > 1;
    }

    private void createCompositeFootage(EvidenceExportFileNamer fileNamer, ExportProfile profile,
        String filename) throws IOException
    {
        // The composite uses the MP4 target format and the same segment builder as the MP4 export,
        // including child incidents and the empty-export title page.
        final TargetVideoFormat format = computeMp4TargetVideoFormat();
        final List<VideoSegmentProducerTask> segments = createIncidentVideoSegmentTasks(format);
        final ExportTempFile artefact = createConcatTask(segments, format);

        final String compositeFilename;
        // With the converted footage template naming files and no metadata file added, the name is
        // used bare. Otherwise it is prefixed with the incident folder name, for example "Case1/"
        // + "composite.mp4".
        if (shouldUseNonRelativePath(profile.getConvertedFootageTemplate()))
        {
            compositeFilename = filename;
        }
        else
        {
            // Place the composite clip inside the incident folder.
            compositeFilename = fileNamer.getIncidentFolderName() + filename;
        }
        result.addTask(new CopyArtefactToExportDirTask(helper, artefact,
            compositeFilename, ExportFileType.MEDIA));
    }

    /**
     * The zip is named export-<job signature>.zip by default. If the export metadata filename has
     * a parent directory, the zip takes that directory's name inside it, for example
     * "Case1/meta.json" gives "Case1/Case1.zip". Both the zipped directory and the zip path sit
     * under the profile output directory.
     */
    void addMultiClipToZipTask(Incident incident, EvidenceExportFileNamer fileNamer,
        ExportProfile profile) throws IOException
    {
        String zipFilePath = String.format("export-%s.zip", job.getSignature());
        final Path dir = Paths.get(fileNamer.getExportMetadataFilename()).getParent();

        if (dir != null)
            zipFilePath = Paths.get(dir.toString(), dir.getFileName().toString() + ".zip").toString();

        result.addTask(new CreateZipExportDirTask(helper, Paths.get(profile.getOutputDirectory()),
            Paths.get(profile.getOutputDirectory(), zipFilePath)));

        // A temporary template reuses the profile's metadata filename template with the zip
        // content template. addMetadataFile is forced to true, so getTemplateFromProfile compiles
        // it unless the content is empty, in which case it returns null.
        final ExportProfileTemplate template = new ExportProfileTemplate();
        template.addMetadataFile = true;
        template.metadataFilenameTemplate = profile.getExportMetadataTemplate().metadataFilenameTemplate;
        template.metadataContentTemplate = profile.getMultiClipToZipTemplate();
        final Template metadataTemplate = getTemplateFromProfile("zip metadata", template, false);
        final String filename = fileNamer.getExportMetadataFilename();
        final ExportTempFile metadataFile = new CreateCustomMetadataTask(helper, incident, null, null,
            metadataTemplate, fileNamer, filename).getOutput();
        result.addTask(new CopyArtefactToExportDirTask(helper, metadataFile, filename, ExportFileType.TEXT));
    }

    /**
     * Puts a file beside the export metadata file. Example: metadata "Case1/meta.json" and
     * "Commit.txt" give "Case1/Commit.txt". With no parent directory, the bare filename is
     * returned.
     */
    private static String pathFor(String filename, EvidenceExportFileNamer fileNamer) throws IOException
    {
        final Path dir = Paths.get(fileNamer.getExportMetadataFilename()).getParent();
        return Objects.isNull(dir) ? filename : Paths.get(dir.toString(), filename).toString();
    }

    /**
     * True only when the converted footage template names the files and the export metadata
     * template adds no metadata file. Composite footage then skips the incident folder prefix.
     */
    boolean shouldUseNonRelativePath(ExportProfileTemplate convertedFootageTemplate)
    {
        return convertedFootageTemplate.useTemplateForFilename
            && !helper.getJob().getProfile().getExportMetadataTemplate().addMetadataFile;
    }

	/**
	 * Returns null whenever addMetadataFile is false, whatever required says. When it is true, an
	 * optional template with empty content also gives null, and a required one is always compiled.
	 */
	private Template getTemplateFromProfile(String templateName,
		ExportProfileTemplate exportProfileTemplate, boolean required)
	{
        if (exportProfileTemplate.addMetadataFile)
        {
    		return !required && StringUtil.isEmpty(exportProfileTemplate.metadataContentTemplate) ? null
    			: createMetadataTemplate(templateName, exportProfileTemplate.metadataContentTemplate);
        }
        else
        {
            return null;
        }
	}

    /**
     * Returns null when there is no title page config or its text is empty, otherwise a compiled
     * "title page" template.
     */
    private Template getTitlePageTemplateFromProfile(ExportTitlePageTemplate exportTitlePageTemplate)
    {
        return exportTitlePageTemplate != null
            && !StringUtil.isEmpty(exportTitlePageTemplate.titlePageTemplate)
                ? createMetadataTemplate("title page", exportTitlePageTemplate.titlePageTemplate)
                : null;
    }

	// --------------------------------------------------------------------------------------------

	//
	// XMP Export Tasks
	//
	private void createXmpExportTasks() throws IOException
	{
		final XmpExportFileNamer fileNamer = new XmpExportFileNamer(
			helper);

		// Construct the xmp clip metadata template.
		final Configuration clipFMConfig = new Configuration(FmLayout.FREEMARKER_VERSION);
		// The XMP clip template is loaded by file name from the export template directory in the
		// init settings. Unlike createMetadataTemplate, a loading failure here is thrown as the
		// IOException itself.
		clipFMConfig.setTemplateLoader(new FileTemplateLoader(new File(helper
			.getInitSettings().getExportTemplateDirectory())));
		final Template template = clipFMConfig.getTemplate(helper.getInitSettings()
			.getXmpExportClipMetadataTemplateFileName());

		// Create the tasks
		createEvidenceExportFootage(helper.getIncident(), fileNamer, null,
			(clip, segments) ->
			{
				final String videoFileName = fileNamer.getExportConvertedClipName(clip);
				this.result.addTask(new CopyArtefactToExportDirTask(helper, segments,
					videoFileName, ExportFileType.MEDIA, ExportArtefactMetadata.fromClip(clip)));

				// The .xmp sidecar takes the clip's file name with its extension replaced, for
				// example "clip1.mp4" gives "clip1.xmp". A name with no dot makes lastIndexOf
				// return -1, and substring then throws.
				final String xmpFileName = videoFileName.substring(0, videoFileName.lastIndexOf('.')) + ".xmp";
				final ExportTempFile xmpFile = new CreateXmpMetadataTask(helper, clip, template)
					.getOutput();
				this.result.addTask(new CopyArtefactToExportDirTask(helper, xmpFile, xmpFileName,
					ExportFileType.TEXT));
			},
			(videoFile, originalFile, fileToUpload) ->
			{
				// Original files are copied straight from file space under a name registered with
				// the namer, with metadata taken from both the video and its original file.
				this.result.addTask(new CopyFileSpaceObjectToExportDirTask(
					helper, fileToUpload,
					fileNamer.addExportOriginalFileName(videoFile, originalFile),
					ExportArtefactMetadata.fromVideo(videoFile, originalFile)));
			}, null);
	}

	// --------------------------------------------------------------------------------------------

	//
	// GENETEC CLEARANCE EXPORT TASKS
	//
	private void createGenetecClearanceExportTasks() throws IOException
	{
		// Needs the clearance feature. Without it, an Error is thrown before any task is built.
		if (!PssOptionalFeature.hasClearance())
			throw new Error("Unlicensed ExportProfile " + job.getProfile());

		// Unlike evidence exports, a plain EvidenceExportFileNamer is used for the top-level
		// incident only.
		final EvidenceExportFileNamer fileNamer = new EvidenceExportFileNamer(helper.getIncident());

		// Export files are grouped by device and keyed by target filename. A repeated name on the
		// same device replaces the earlier entry. The map is filled by the callbacks and then
		// given to one upload task.
		final Map<Device, Map<String, GenetecClearanceUploadTask.ExportFile>> deviceVideos = new HashMap<>();
		createEvidenceExportFootage(helper.getIncident(), fileNamer, null,
			(clip, segments) ->
			{
				final String targetName = fileNamer.getExportConvertedClipName(clip);
				final Map<String, GenetecClearanceUploadTask.ExportFile> videos = deviceVideos.computeIfAbsent(
					clip.getDevice(), m -> new HashMap<>());
				// A converted clip has no VideoFile. Its artefact is the joined segment output,
				// plus a location file built from the clip start time.
				final GenetecClearanceUploadTask.ExportFile exportFile = new GenetecClearanceUploadTask.ExportFile(
					null, segments, targetName, clip.getStartTimeStamp(), clip.getEndTimeStamp(),
					new CreateClipClearanceLocationFileTask(helper, clip.getStartTimeStamp(), clip)
						.getOutput());
				videos.put(targetName, exportFile);
			},
			(videoFile, originalFile, fileToUpload) ->
			{
				final String targetFileName = fileNamer.getExportOriginalFileName(videoFile, null);
				final Map<String, GenetecClearanceUploadTask.ExportFile> videos = deviceVideos.computeIfAbsent(
					videoFile.getDevice(), m -> new HashMap<>());
				// An original file is passed as the VideoFile itself with no artefact. Its
				// location file comes from the video start time.
				final GenetecClearanceUploadTask.ExportFile exportFile = new GenetecClearanceUploadTask.ExportFile(
					videoFile, null, targetFileName, videoFile.getStartTimeStamp(),
					videoFile.getEndTimeStamp(),
					new CreateVideoClearanceLocationFileTask(helper, videoFile.getStartTimeStamp(),
						videoFile).getOutput());
				videos.put(targetFileName, exportFile);
			}, null);

		this.result.addTask(new GenetecClearanceUploadTask(helper, deviceVideos));
	}

	// --------------------------------------------------------------------------------------------

	//
	// File EXPORT TASKS
	//
	private void createFileExportTasks() throws Exception
	{
		// Without a video on the helper, no tasks are added.
		if(helper.getVideo() != null)
		{
			addAutoExportFileTasks(helper.getVideo());
		}
	}

	// --------------------------------------------------------------------------------------------

	private void createGenetecClearanceFileTasks()
	{
		// Either the clearance or the streaming feature must be licensed.
		if (!PssOptionalFeature.hasClearance() && !PssOptionalFeature.hasStreaming())
		{
			throw new Error("Unlicensed ExportProfile " + job.getProfile());
		}

		// Audio must be transcoded unless it is AAC. Video must be transcoded when its codec is 0
		// or is not H.264, MPEG-4 or H.265.
		final VideoFile videoFile = helper.getVideo();

		boolean requiresAudioTranscode = false;
		boolean requiresVideoTranscode = false;

		if(videoFile.getAudioCodec() != Codec.AAC_ID)
		{
			requiresAudioTranscode = true;
		}

		if(videoFile.getVideoCodec() == 0
			|| videoFile.getVideoCodec() != Codec.H264_ID && videoFile.getVideoCodec() != Codec.MPEG4_ID && videoFile.getVideoCodec() != Codec.H265_ID)
		{
			requiresVideoTranscode = true;
		}

		ExportTempFile exportArtefact = null;
		VideoFile exportVideoFile = null;
		// Exactly one of exportVideoFile and exportArtefact is set. Example: an .mp4 with H.264
		// and AAC is uploaded as it is. The same streams in another container are recontained to
		// MP4 with both transcode flags false.
		if (!requiresAudioTranscode && !requiresVideoTranscode
			&& PssFileType.fromFileName(videoFile.getName()) == PssFileType.MP4)
		{
			exportVideoFile = videoFile;
		}
		else
		{
			final RecontainVideoTask rvt = new RecontainVideoTask(helper, videoFile, "new.mp4",
				requiresAudioTranscode, requiresVideoTranscode);
			exportArtefact = rvt.getOutput();
		}

		final GenetecClearanceUploadTask.ExportFile exportFile = new GenetecClearanceUploadTask.ExportFile(exportVideoFile, exportArtefact,
			videoFile.getName(), videoFile.getStartTimeStamp(), videoFile.getEndTimeStamp(), null);

		this.result.addTask(new GenetecClearanceUploadTask(helper, videoFile.getDevice(),
			videoFile.getUrn(), exportFile));
	}

	// --------------------------------------------------------------------------------------------

	private void createMetadataUploadExportTasks()
	{
		// The incremental replication metadata is the only artefact in this upload.
		final CreateIncrementalReplicationMetadataTask t = new CreateIncrementalReplicationMetadataTask(helper);
		createUploadFilesTasks(CollectionUtil.list(t.getOutput()));
	}

	private void createFootageUploadExportTasks()
	{
		// makeOutput must run before getOutputFiles and getSingleFile are read. The temporary copy
		// of the original is added only when the video has an OriginalFile.
		final CopyVideoToTempFolderTask copyVideo = new CopyVideoToTempFolderTask(helper, helper.getVideo());
		copyVideo.makeOutput();
		final ArrayList<ExportTempFile> exportFiles = new ArrayList<>(copyVideo.getOutputFiles());
		CopyDeviceFileToTempFolderTask copyOriginal = null;

		OriginalFile originalFile = helper.getOriginalFile(helper.getVideo());
		if (originalFile != null)
		{
			copyOriginal = new CopyDeviceFileToTempFolderTask(helper, originalFile);
			copyOriginal.makeOutput();
			exportFiles.addAll(copyOriginal.getOutputFiles());
		}

		// The metadata task gets the temporary copies, the asset-to-temp-file map and both source
		// records. The copy of the original and the original itself are null when there is no
		// original.
		final CreateVideoFileReplicationMetadataTask t = new CreateVideoFileReplicationMetadataTask(helper,
			copyVideo.getSingleFile(), copyVideo.getAssetFileToTmpFileMap(), helper.getVideo(),
			copyOriginal == null ? null : copyOriginal.getSingleFile(), originalFile);
		exportFiles.add(t.getOutput());

		createUploadFilesTasks(exportFiles);
	}

	/**
	 * The list may be null, as on the UPLOADING path. It is passed unchanged to a single upload
	 * task.
	 */
	private void createUploadFilesTasks(ArrayList<ExportTempFile> uploadArtefacts)
	{
		this.result.addTask(new VdsUploadArtefactsTask(helper, uploadArtefacts));
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * Produces version of both the original and converted files.
	 */
	private void createEvidenceExportFootage(Incident incident, EvidenceExportFileNamer fileNamer,
		ConvertedClipFileEvidenceTaskFactory convertedVideoHandler,
		ConvertedClipEvidenceTaskFactory convertedClipHandler,
		OriginalFileEvidenceTaskFactory originalVideoFileHandler,
		ConvertedClipforOriginalFileEvidenceTaskFactory convertedClipForOriginalFileHandler) throws IOException
	{
        // Clips with rendered redactions will be replaced instead
	    List<IncidentVideoClip> clipsWithRedactedOriginalsRemoved = helper.filterOutClipsThatHaveRedactions(incident);

		for (IncidentVideoClip incidentClip : clipsWithRedactedOriginalsRemoved)
		{
		    // Converted footage is made only for AV_STREAM and STILL_IMAGE clips. Other categories
		    // fall through without tasks.
		    if (helper.getJob().getIncludeConvertedFootage())
		    {
    			switch (incidentClip.getCategory())
    			{
    				case AV_STREAM:
    				case STILL_IMAGE:
    				{
    					final VideoFileClipBuffer clip = new VideoFileClipBuffer(incidentClip);
    					final List<VideoSegmentProducerTask> clipSegments = new ArrayList<>();
    					// The format is set again for each clip file that passes the filter, so
    					// the last one is used to join the clip's segments. It stays null if no
    					// file passes, and then the clip handler is skipped.
    					TargetVideoFormat format = null;
    					for (VideoFileClipBuffer.ClipBufferFile file : clip.getClipFiles())
    					{
    						final VideoFile video = file.getVideoFile();
    						// Pieces shorter than 0.1 are skipped unless the video is a still.
    						if (video.isStill() || file.getDuration() >= 0.1)
    						{
    						    final EvidenceExportConvertedTargetVideoFormatEvaluator targetFormatEvaluator =
    						        new EvidenceExportConvertedTargetVideoFormatEvaluator(helper,
    						            new ExportVideoFileAccessorProvider(helper), incidentClip, video);
    						    format = targetFormatEvaluator.get();
    						    helper.recordTargetResolution(format.getResolution());

    						    // The extension is set for each file, so the namer keeps the
    						    // extension of the last evaluated format for the clip.
    						    fileNamer.setIncidentClipExtension(incidentClip, format.getFileExtension());

    							// forceEmit is true, so any positive duration gives a segment,
    							// even one at or below 0.1.
    							final VideoSegmentProducerTask segment = transcodeVideoSegment(
    								format, clip, file, true);
    							if (segment != null)
    							{
    							    if (convertedVideoHandler != null)
    							        convertedVideoHandler.createTasksForConvertedClip(incidentClip, video, segment.getOutput());
    							    clipSegments.add(segment);
    							}
    						}
    					}

    					if (convertedClipHandler != null && !clipSegments.isEmpty() && format != null)
    					{
    					    final ExportTempFile concat = createConcatTask(clipSegments, format);
    					    convertedClipHandler.createTasksForConvertedClip(incidentClip, concat);
    					}
    					break;
    				}
    				default:
    					break;
    			}
               }
		}

		// Each VideoFile is handled once across all clips, through the HashSet, and multi-file
		// videos are skipped. This pass uses filterOutRenderedRedactions instead of the filter
		// used for converted footage.
		if (originalVideoFileHandler != null && helper.getJob().getIncludeOriginalFootage())
		{
			final HashSet<VideoFile> vfs = new HashSet<>();
			List<IncidentVideoClip> clipsWithoutRenderedRedactions = helper.filterOutRenderedRedactions(incident.getId(), incident.getClips());
			for (IncidentVideoClip incidentClip : clipsWithoutRenderedRedactions)
			{
				for (VideoFile vf : incidentClip.getVideoFiles())
				{
					if (!vf.isMultiFile())
					{
			    	    OriginalFile originalFile = helper.getOriginalFile(vf);
			    	    if (vfs.add(vf))
			    	        originalVideoFileHandler.createTasksForExportOriginalFile(vf, originalFile, originalFile == null ? vf : originalFile);
					}
				}
			}
		}

		// If we are including converted footage AND original footage, no need to export converted clips.  It will make duplicates
		if (convertedClipForOriginalFileHandler != null && !helper.getJob().getIncludeOriginalFootage()
			&& helper.getJob().getIncludeConvertedFootage())
		{
			// Only non-media clips are used here. Their extension is taken from each file's
			// original name, for example ".pdf" from "report.pdf". Duplicate video files across
			// clips are handled once.
			final HashSet<VideoFile> vfs = new HashSet<>();
			List<IncidentVideoClip> clipsWithoutRenderedRedactions = helper.filterOutRenderedRedactions(incident.getId(), incident.getClips());
			for (IncidentVideoClip incidentClip : clipsWithoutRenderedRedactions)
			{
				if (incidentClip.getCategory().isMedia())
					continue;

				for (VideoFile vf : incidentClip.getVideoFiles())
				{
					fileNamer.setIncidentClipExtension(incidentClip, "." + FileUtil.getSuffix(vf.getOriginalName(), '.'));

					final OriginalFile originalFile = helper.getOriginalFile(vf);
					if (vfs.add(vf))
						convertedClipForOriginalFileHandler.createTasksForExportClipOrOriginalFile(incidentClip, vf, originalFile, originalFile == null ? vf : originalFile);
				}
			}
		}
	}

	// --------------------------------------------------------------------------------------------

	// Creates clip production tasks for an incident.
	private List<VideoSegmentProducerTask> createIncidentVideoSegmentTasks(
		TargetVideoFormat format)
	{
		// Segments keep incident order: the top-level incident first, then each child incident in
		// the order getChildIncidents returns.
		List<VideoSegmentProducerTask> segments = new ArrayList<>(createIncidentVideoSegmentTasks(format, helper.getIncident()));
		for (Incident child : helper.getIncident().getChildIncidents())
		{
			segments.addAll(createIncidentVideoSegmentTasks(format, child));
		}

		// When nothing produced a segment, a single "no footage" title page is added, so callers
		// always get at least one segment.
		if (segments.isEmpty())
		{
			segments.add(new CreateExportClipTitlePageTask(helper, null, job.getCreatedBy(), job.getJobCreationTimeStamp(), helper.getUiBundle().getString(
                UiBundle.Key.ExportContainsNoFootage), null, format, false, getTitlePageTemplateFromProfile(helper.getJob().getProfile().getExportTitlePageTemplate())));
		}

		return segments;
	}

	// Creates clip production tasks for a single incident.
	private List<VideoSegmentProducerTask> createIncidentVideoSegmentTasks(
		TargetVideoFormat format, Incident incident)
	{
		final List<VideoSegmentProducerTask> segments = new ArrayList<>();

		// Per-clip segments are made when the incident has no composite config, or when the job
		// also wants separate clips alongside the composite. Each media clip's title page, if
		// enabled, comes before its segments.
		if (!incident.hasCompositeVideoConfig()
			|| job.shouldExportNonCompositeClipsIfCompositePresent())
		{
		    final List<IncidentVideoClip> clips = helper.filterOutClipsThatHaveRedactions(incident);
			for (IncidentVideoClip incidentClip : clips)
			{
				if (incidentClip.getCategory().isMedia())
				{
					if (job.includeTitlePages())
						segments.add(createTitlePage(incidentClip, format));

					segments.addAll(createClipVideoSegments(incidentClip, format));
				}
			}
		}

		if (incident.hasCompositeVideoConfig() && job.shouldExportCompositeClip())
		{
			// The composite layout uses the same redaction filter and the source device of each
			// clip. It is split into several parts, each rendered as its own composite segment
			// task.
			final NupLayoutInfo nupLayout = new NupLayoutInfo(incident, format, helper.getInitSettings(),
			    helper::filterOutClipsThatHaveRedactions, helper::getSourceDeviceForClip);
			for (NupLayoutInfo nupBit : nupLayout.splitIntoBitsSmallEnoughThatTheyWontDetonateFfmpeg(format))
			{
				segments.add(new CreateCompositeVideoSegmentTask(helper, nupBit, format,
					job.getWatermarkText()));
			}
		}

		return segments;
	}

	private void digestAndCopyToOutput(ExportTempFile artefact, String fileName)
	{
		// The digest task is added before the copy task, with the same artefact and file name.
		result.addTask(new DigestArtefactTask(helper, artefact, fileName));
		result.addTask(new CopyArtefactToExportDirTask(helper, artefact, fileName,
			ExportFileType.MEDIA));
	}

	private List<VideoSegmentProducerTask> createClipVideoSegments(
		IncidentVideoClip incidentClip, TargetVideoFormat format)
	{
		final List<VideoSegmentProducerTask> result = new ArrayList<>();
		final VideoFileClipBuffer clip = new VideoFileClipBuffer(incidentClip);

		final List<VideoFileClipBuffer.ClipBufferFile> clipFiles = clip.getClipFiles();
		for (VideoFileClipBuffer.ClipBufferFile file : clipFiles)
		{
			// forceEmit holds only for single-file clips. Example: a 0.05 piece is dropped when
			// the clip has three files, but kept when it is the clip's only file.
			final VideoSegmentProducerTask segment = transcodeVideoSegment(format, clip, file,
				clipFiles.size() == 1);
			if (segment != null)
				result.add(segment);
		}

		return result;
	}

	/**
	 * Creates a VideoSegmentProducerTask that will create the video segment for the given ClipBufferFile.
	 * If the duration is no longer than 100ms, no task is created, unless forceEmit is set and the
	 * duration is positive, or the target is an image.
	 * @param forceEmit - if true, we will emit any segment with a positive duration
	 */
	private VideoSegmentProducerTask transcodeVideoSegment(TargetVideoFormat format,
		VideoFileClipBuffer clip, VideoFileClipBuffer.ClipBufferFile file, boolean forceEmit)
	{
		final VideoFile video = file.getVideoFile();
		double duration = getClipFileExportDuration(file, format);

		// Image targets always emit, because their duration is 0. Otherwise, e.g. 0.1 exactly
		// emits only with forceEmit, 0.2 always emits, and 0 never does.
		if (duration > 0.1 || (duration > 0 && forceEmit)
			|| format.getMediaType() == VideoFileMediaType.IMAGE)
			return new TranscodeVideoSegmentTask(helper,
				new ExportVideoFileSpec(video, helper.getOriginalFile(video), file.getStartOffset(), duration, clip.getAnnotationIterator(file), clip.getVideoStreamIndex(), clip.getAudioStreamIndex()),
				format, job.getWatermarkText());

		return null;
	}

	private VideoSegmentProducerTask createTitlePage(IncidentVideoClip incidentClip,
		TargetVideoFormat format)
	{
		// The header lists the clip's video IDs, and the clip's notes appear as the body.
		return new CreateExportClipTitlePageTask(helper, incidentClip, job.getCreatedBy(),
			job.getJobCreationTimeStamp(), getTitlePageHeaderForClip(incidentClip),
			incidentClip.getNotes(), format, false, getTitlePageTemplateFromProfile(helper.getJob().getProfile().getExportTitlePageTemplate()));
	}

	private void createNmeaFileTasks(Incident incident, EvidenceExportFileNamer fileNamer) throws IOException
	{
    	// nmea files
    	if ( job.getIncludeConvertedFootage())
    	{
    		// One nmea file per clip of the incident
    		for(IncidentVideoClip clip : incident.getClips())
    		{
    			this.result.addTask(new CopyArtefactToExportDirTask(helper,
    					new CreateClipNmeaFileTask(helper, clip).getOutput(), fileNamer.getIncidentFolderName() + fileNamer.getExportConvertedClipName(clip, ".nmea"),
    						true, ExportFileType.MEDIA));
    		}
    	}

    	if (job.getIncludeOriginalFootage())
    	{
    		//Get each incident.allvideofiles and construct a nmea file for each
    		for(VideoFile vf : incident.getAllVideoFiles(false))
    		{
    			this.result.addTask(new CopyArtefactToExportDirTask(helper,
        				new CreateVideoNmeaFileTask(helper, vf).getOutput(), fileNamer.getIncidentFolderName() + fileNamer.getExportOriginalFileName(vf, null, ".nmea"),
        					true, ExportFileType.MEDIA));
    		}
    	}

    }

    /**
     * Image targets give 0. Stills use the configured still duration in milliseconds divided by
     * 1000, e.g. 5000 gives 5.0. A video whose duration is 0 gives 0, so it is dropped unless the
     * target is an image. Otherwise the clip piece's own duration is used.
     */
    private double getClipFileExportDuration(VideoFileClipBuffer.ClipBufferFile file, TargetVideoFormat format)
	{
		if (format.getMediaType() == VideoFileMediaType.IMAGE)
			return 0.0;

		final VideoFile video = file.getVideoFile();
		if (video.isStill())
			return helper.getInitSettings().getExportStillDurationMs() / 1000.0;

		if (video.getDuration() == 0)
			return 0;

		return file.getDuration();
	}

	// --------------------------------------------------------------------------------------------

	private String getTitlePageHeaderForClip(IncidentVideoClip incidentClip)
	{
		// A sorted copy is used, so the clip's own list is left unchanged. Up to three IDs are
		// listed. With four or more, the first two are followed by "...", e.g. 5 files give two ID
		// lines and "...", and 3 files give three ID lines.
		final ArrayList<VideoFile> videoFiles = new ArrayList<>(incidentClip.getVideoFiles());
		videoFiles.sort(VideoFile.indexComparator);

		final List<String> notes = new ArrayList<>();
		if (videoFiles.size() > 0)
			notes.add("Video ID : " + videoFiles.get(0).getUrn());
		if (videoFiles.size() > 1)
			notes.add("Video ID : " + videoFiles.get(1).getUrn());
		if (videoFiles.size() > 3)
			notes.add("...");
		else if (videoFiles.size() > 2)
			notes.add("Video ID : " + videoFiles.get(2).getUrn());

		return StringUtil.join(notes, "\n");
	}

	// --------------------------------------------------------------------------------------------

	/**
	 * @return the next number greater than or equal to {@code value} that is a multiple of {@code multiple}
	 */
	static int roundUpToMultiple(int value, int multiple)
	{
		// Example: (10, 4) gives 13, then 13 - 1 = 12, and (12, 4) gives 15 - 3 = 12. multiple
		// must be positive, and values within multiple-1 of Integer.MAX_VALUE overflow in the
		// addition.
		value += (multiple - 1);
		return (value - (value % multiple));
	}

	/**
	 * @return the output resolution for a clip/still after applying the given transform to its display size
	 */
	static Dimension getSquarePixelVideoOutputResolution(VideoFile video,
		SimpleTransformMatrix transform)
	{
		// The transform is applied to the display size, not the stored frame size.
		final Dimension videoResolution = video.getDisplaySize();

		return transform.apply(videoResolution);
	}

	private void addAutoExportFileTasks(final VideoFile video) throws Exception
	{
		// Both path and name come from templates rendered against the video. A validation error
		// becomes an Exception whose message is the server bundle text, formatted with arguments
		// when there are any.
		final String path = ExportTemplateHelper.parseTemplate(helper, video,
			helper.getAutoExportOutputPathTemplate(), "auto export path");
		String name = ExportTemplateHelper.parseTemplate(helper, video,
			helper.getAutoExportOutputNameTemplate(), "auto export file name");

		final FileExport.ValidationError error = FileExport.validatePath(path, name);
		if (error != null)
		{
			// A problem validating one of the fields. Fail the export and give the
			// error to the user.
			if (error.arguments != null && error.arguments.length > 0)
				throw new Exception(
					helper.getLogic().getServerBundle().formatString(error.error, error.arguments));
			else
				throw new Exception(helper.getLogic().getServerBundle().getString(error.error));
		}

		final FileExportType exportType = helper.getInitSettings().getExportOriginalType();

		// Example: VERBATIM with "cam1.avi" gives "avi", and any other type gives "mp4". The
		// extension is added only when the name's extension differs, ignoring case, so "clip"
		// becomes "clip.mp4" and "clip.MP4" stays as it is.
		final String fileExtension = getFileExtension(exportType, video);

		if (!StringUtil.areEqualIgnoringCase(FilenameUtils.getExtension(name), fileExtension))
			name += "." + fileExtension;

		final File outFile = new File(path, name);

		// If the video file extension is not the same as the name file extension
		// we recontain (or transcode) the video into the name file extension.
		final boolean mustRecontain = !StringUtil.areEqualIgnoringCase(
			FilenameUtils.getExtension(video.getName()), FilenameUtils.getExtension(name));
		final boolean mustTranscodeAudio = exportType == FileExportType.MP4_AAC
			? video.getAudioCodec() != Codec.AAC_ID : false;

		if (!mustRecontain && !mustTranscodeAudio)
			result.addTask(new CopyToArbitraryLocationTask(helper, video, outFile));
		else
		{
			RecontainVideoTask rvt = new RecontainVideoTask(helper, video, name,
				mustTranscodeAudio,
				false);
			result.addTask(new DigestArtefactTask(helper, rvt.getOutput(), name));
			result.addTask(new CopyToArbitraryLocationTask(helper, rvt.getOutput(), outFile));
		}

		//check for the metadata export flag
		final AutoFileMetadataFile metadata = helper.getLogic().getSettings().autoFileMetadataFile();
		if (metadata.enableAutoFileMetadataFile)
		{
			// An "mp4" or ".mp4" suffix is refused, so the metadata file cannot share the video's name.
			if (StringUtil.areEqualIgnoringCase(metadata.metadataFileSuffix, "mp4")
				|| StringUtil.areEqualIgnoringCase(metadata.metadataFileSuffix, ".mp4"))
				throw new Exception("Cannot have mp4 as a " + "metadata suffix ");

			// The sidecar takes the final file name without its extension plus the suffix, with a
			// dot added if missing. Example: "clip.mp4" and "json" give "clip.json" in the same
			// directory.
			String fileName = FilenameUtils.removeExtension(name);

			if (StringUtil.startsWithOneOf(metadata.metadataFileSuffix, "."))
				fileName += (metadata.metadataFileSuffix);
			else
				fileName += ("." + metadata.metadataFileSuffix);

			final File metaOutFile = new File(path, fileName);

			final Template autoFileMetadataTemplate = createMetadataTemplate("auto file",
				metadata.fileMetadataTemplate);
			final ExportTempFile exportTempFile = new CreateAutoFileMetadataTask(helper, video,
				autoFileMetadataTemplate, fileName, path).getOutput();
			result.addTask(new CopyToArbitraryLocationTask(helper, exportTempFile, metaOutFile));
		}
	}

	/**
	 * VERBATIM keeps the source file's extension, and every other export type, including MP4_AAC,
	 * gives "mp4".
	 */
	protected String getFileExtension(FileExportType exportType, VideoFile video)
	{
		final String fileExtension;
		switch (exportType)
		{
			case VERBATIM:
				fileExtension = FilenameUtils.getExtension(video.getName());
				break;
			case MP4_AAC:
			default:
				fileExtension = "mp4";
				break;
		}
		return fileExtension;
	}

	void createCCVaultAutoFileTasks()
	{
		final VideoFile videoFile = helper.getVideo();
		final CCVaultUploadRecord incidentUploadRecord = getUploadRecord();

		// Nothing is uploaded when the upload record already lists the video's name as completed.
		// Multi-file videos use the multi-file task, and other videos go through the single-file
		// task with their URN.
		if (!incidentUploadRecord.isCompleted(videoFile.getName()))
		{
			final CCVaultUploadTask.ExportFile exportFile = new CCVaultUploadTask.ExportFile(videoFile, null,
				videoFile.getName(), videoFile.getStartTimeStamp(), videoFile.getEndTimeStamp(),
				null);

			if (videoFile.isMultiFile())
				result.addTask(new CCEvidenceMultiFileUploadTask(helper).initialise(videoFile));
			else
				result.addTask(new CCVaultUploadTask(helper).initialise(videoFile.getDevice(),
					videoFile.getUrn(), exportFile, null));
		}
	}

    void createCCVaultIncidentExportTasks() throws IOException
	{
		Incident incident = helper.getIncident();
		createCCVaultExportTasksForIncident(incident);

		for (Incident childIncident : incident.getChildIncidents())
		{
			// Each child is reloaded with its joins in a read-only context, which is closed before
			// any tasks are created from it.
			try (final PssHibernateThreadContext ctxt = helper.getLogic().getReadOnlyContext())
			{
				childIncident = ctxt.db.incidents.getWithJoins(childIncident.getId());
			}
			createCCVaultExportTasksForIncident(childIncident);
		}
	}

	void createCCVaultExportTasksForIncident(Incident incident) throws IOException
	{
	    final EvidenceExportFileNamer fileNamer = new EvidenceExportFileNamer(incident);
	    // The upload record is stored on the job, so the parent and every child check against the
	    // same set of completed names.
	    final CCVaultUploadRecord uploadRecord = getUploadRecord();

		createEvidenceExportFootage(incident, fileNamer,
				null,
					(clip, segment) ->  // Export converted clip
					{
						// Single File per Clip setting only applies to generated clips
						if (helper.getJob().getEvidenceExportSingleFilePerClip())
						{
							// The incident signature is added to the clip filename before the
							// completed check, so the check and the upload use the same name.
							final String filename = FileUtil.appendToFilename(fileNamer.addExportConvertedClipName(clip), "." + incident.getSignature());
							if (uploadRecord.isCompleted(filename))
								return;

							final CCVaultUploadTask.ExportFile exportFile = new CCVaultUploadTask.ExportFile(
								clip.getVideoFiles() == null || clip.getVideoFiles().isEmpty() ? null : clip.getVideoFiles().get(0),
								segment,
								filename,
								clip.getStartTimeStamp(), clip.getEndTimeStamp(), null);

							// The clip's first video file is attached, or null when it has none.
							// An empty URN is passed because the upload is a generated clip.
							result.addTask(new CCVaultUploadTask(helper).initialise(clip.getDevice(), "", exportFile, null));
						}
					},
				(vf, originalFile, fileToUpload) -> // Original footage
					{
						// Originals get the same signature suffix and completed check. The
						// VideoFile itself is the upload source, with no artefact.
						final String filename = FileUtil.appendToFilename(fileNamer.addExportOriginalFileName(vf, originalFile), "." + incident.getSignature());
						if (uploadRecord.isCompleted(filename))
							return;

						final ExportTempFile artefact = null;
						final CCVaultUploadTask.ExportFile exportFile = new CCVaultUploadTask.ExportFile(vf, artefact, filename, vf.getStartTimeStamp(), vf.getEndTimeStamp(), null);
						result.addTask(new CCVaultUploadTask(helper).initialise(vf.getDevice(), vf.getUrn(), exportFile, null));
					},
				 null);
	}

	/**
	 * Created on first use and stored on the job, so later calls return the same record and
	 * completed names build up across the job.
	 */
	CCVaultUploadRecord getUploadRecord()
	{
		CCVaultUploadRecord uploadRecord = helper.getJob().getCcVaultIncidentUploadRecord();
		if (uploadRecord == null)
		{
			uploadRecord = new CCVaultUploadRecord();
			helper.getJob().setCcVaultIncidentUploadRecord(uploadRecord);
		}
		return uploadRecord;
	}

	/**
	 * The event upload, metadata update and annotations update profiles each add one initialised
	 * task.
	 */
	void createCCEvidenceEventExportTasks()
	{
		this.result.addTask(new CCEvidenceEventUploadTask(helper).initialise());
	}

	void createCCEvidenceMetadataUpdateExportTasks()
	{
		this.result.addTask(new CCEvidenceMetadataUpdateTask(helper).initialise());
	}

	void createCCEvidenceAnnotationsUpdateExportTasks()
	{
		this.result.addTask(new CCEvidenceAnnotationsUpdateTask(helper).initialise());
	}

	void createRedactionCompositionExportTasks()
	{
		final ExportJob exportJob = helper.getJob();
		RedactionProject project = null;
		// The redaction project is found by export job id in a read-only context. If none is
		// found, an Error naming the job signature is thrown.
		try (PssHibernateThreadContext ctxt = helper.getLogic().getReadOnlyContext())
		{
			project = ctxt.db.redactionProjects.findByExportJobId(exportJob.getId());
		}

		if (project != null)
		{
			this.result.addTask(new ConcatenateAndClipForRedactionTask(helper, project));
		}
		else
		{
			throw new Error("Redaction project not found for export job " + exportJob.getSignature());
		}
	}

	/**
	 * Counts only the job's top-level incident. Examples: an exported composite gives 1, selected
	 * clip ids [7, 9] give 2, and otherwise the incident is reloaded and its media-category clips
	 * are counted with no redaction filter. No incident gives 0.
	 */
	int getExportedClipCount()
	{
		if (job.getIncident() == null)
		{
			return 0;
		}
		else if (job.getIncident().hasCompositeVideoConfig() && job.shouldExportCompositeClip())
		{
			// Composite counts as one, so it doesn't matter what's in the incident
			return 1;
		}
		else if (job.getSelectedClipIds() != null)
		{
			// It's not a composite export but this is still the correct
			// calculation for the case where they have selected clips
			return job.getSelectedClipIds().length;
		}
		else
		{
			int count = 0;
			Incident incident;
			try (PssHibernateThreadContext ctxt = helper.getLogic().getReadOnlyContext())
			{
				incident = ctxt.db.incidents.getWithJoins(job.getIncident().getId());
			}
			for (IncidentVideoClip clip : incident.getClips())
			{
				if (clip.getCategory().isMedia())
				{
					count++;
				}
			}
			return count;
		}
	}
}
