/*
 * Implements the import service: it turns an import source directory, plus any zip archives and
 * referenced files, into a tree of AssetResource objects, then carries that tree through the rest
 * of the import. The tree is built by processDir and processEntry, which call each other
 * recursively and classify each file against the profile's glob filters. Later stages walk the
 * tree and rely on flags set earlier: extractMetadata, mapReferences, computeRequiredConversion
 * (probe tasks), then reserveSpace, importFiles, updateMetadata, processTimestamp and postProcess.
 * Asynchronous scheduler tasks report back through ResultHandler callbacks, and the caller waits
 * on a CountDownLatch sized to the number of tasks. Per-import state lives in the ImportManager,
 * ImportJob and AssetResource objects passed in, and each media file's state moves from QUEUED to
 * IMPORTED to COMPLETED, or to FAILED.
 */
package com.albenex.pss.importer;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.metadata.Metadata;
import com.albenex.pss.importer.metadata.MetadataLoader;
import com.albenex.pss.importer.metadata.MetadataLoaderFactory;
import com.albenex.pss.importer.model.AssetDir;
import com.albenex.pss.importer.model.AssetResource;
import com.albenex.pss.importer.model.AssetZip;
import com.albenex.pss.importer.model.ConversionInfoAdto;
import com.albenex.pss.importer.model.FileTypeMatch;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.model.ImportTemp;
import com.albenex.pss.importer.model.VttEntry;
import com.albenex.pss.importer.opswat.OpswatConfigValidateResult;
import com.albenex.pss.importer.opswat.OpswatScanner;
import com.albenex.pss.importer.profile.FileFilterAdto;
import com.albenex.pss.importer.profile.ImportProfileAdto;
import com.albenex.pss.importer.task.DownloadPipeResourceDetailsAdto;
import com.albenex.pss.importer.task.ProbeResourceDetailsAdto;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.customFields.CustomFieldCoercer;
import com.albenex.pss.manager.logic.customFields.CustomFieldCoercerOptions;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.logic.download.WatchguardEventFileAnalyser;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreDir;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.monitor.ImportFailWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimestampService;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import freemarker.template.Template;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.StringBuilderWriter;

/**
 * Stateless per import apart from its four fields; every stage receives the ImportManager and
 * resources it works on, so one instance serves many imports.
 */
public class ImportServiceImpl implements ImportService {
	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	/**
	 * Set only when this node is the active grid node, so it stays null elsewhere; shutdown checks
	 * for that before stopping it.
	 */
	private OpswatScanner opswatScanner;
	private final UiBundle.Accessor ui;
	/**
	 * Parses the JSON stored under "import-vtt-entries" into VttEntry lists, both for GPS fixes
	 * and for transcription captions.
	 */
	private final Gson gson = MetadataGsonBuilder.createSimpleGson();

	public ImportServiceImpl(Logic logic) {
		this.logic = logic;
		// Start the Antivirus logic only on the active node
		if (logic.gridLogic().isActiveNode()) {
			this.opswatScanner = createOpswatScanner();
		}
		this.ui = logic.getServerBundle();
	}

	/**
	 * Package-visible and non-final, so a subclass can supply a different scanner; the constructor
	 * is its only caller.
	 */
	OpswatScanner createOpswatScanner() {
		return new OpswatScanner(logic);
	}

	@Override
	public void shutdown() {
		if (opswatScanner != null) {
			opswatScanner.shutdown();
		}
	}

	/**
	 *
	 * Retrieve the list of files for the user specified Profile.
	 *
	 * This will return an AssetResource object for the root path specified in the
	 * Profile. Matching entries are recursively placed into the root objects
	 * hierarchy within the returned structure.
	 *
	 * @return AssetResource object representing the entire file hierarchy of the
	 *         matching files
	 */
	@Override
	public AssetResource filesForProfile(Path sourceDir, ImportProfile profile, ImportManager importManager) throws Throwable {
		// Runs before any tree is built, so a missing path or a plain file fails at once with a
		// localized IllegalArgumentException.
		validateSourceDir(sourceDir);

		// The root has no parent; everything found below sourceDir, and any referenced files, ends
		// up in its children.
		AssetResource root = new AssetDir(null, sourceDir);

		// Step 1 : Get the list of file type matches for the source directory
		List<FileTypeMatch> matchers = getFileTypeMatches(sourceDir, profile);

		// Step 2 : Process the source directory
		processDir(root, matchers, importManager);

		// filesByReference is a nullable Boolean, so it is tested for null before unboxing; null
		// counts as false.
		if (profile.getProfile().filesByReference != null && profile.getProfile().filesByReference) {
			// We should process all the references specified in the filemapping
			AssetResource refRoot = root;

			// In a multi-asset profile the referenced files are grouped under a second AssetDir
			// with the same path, flagged as both the multi-asset root and importable, so they can
			// later be imported as one asset.
			if (profile.getProfile().isMultiAsset()) {
				// special case: create new root for the multi-file asset folder
				refRoot = new AssetDir(root, sourceDir);
				refRoot.setMultiAssetRoot(true);
				refRoot.setShouldImport(true);
				root.getChildren().add(refRoot);
			}

			if (importManager.getFileMapping() != null) {
				// Only mapping entries that carry a referencePath point at files outside the
				// source directory; every other entry was already found by processDir.
				List<ImportSession.ImportFile> refs = importManager.getFileMapping().values().stream().filter(file -> file.referencePath != null).toList();

				boolean initRefRoot = false;
				for (ImportSession.ImportFile ref : refs) {
					// When a recovery move has taken place the file is read from its new location
					// instead of the original reference path.
					Path path = Paths.get(ref.recoveryMovedToPath != null ? ref.recoveryMovedToPath : ref.referencePath);
					LOG.info("Examining referenced file: %s", path);

					// The alias is passed so processEntry can find the mapping entry under the
					// alias when the file name on disk is not the key.
					AssetResource resource = processEntry(refRoot, matchers, importManager, path, ref.alias);

					if (refRoot.isMultiAssetRoot()) {
						// The first referenced file supplies the group's name, source device,
						// filespace, device and recording identifier; later files only add to the
						// size.
						if (!initRefRoot) {
							initRefRoot = true;
							// The group is named from the event id with a ".wge" suffix, and the
							// same name is stored as the import filename.
							String filename = ref.eventId + ".wge";
							refRoot.setFilename(filename);
							refRoot.getMetadata().putIfNotNull("import-import-filename", filename);
							refRoot.setSource(resource.getSource());
							refRoot.getMetadata().putIfNotNull("import-reference-filespace", resource.getMetadata().getString("import-reference-filespace", false));
							refRoot.getMetadata().putIfNotNull("import-reference-device", resource.getMetadata().getString("import-reference-device", false));
							refRoot.getMetadata().putIfNotNull("import-recording-identifier", resource.getMetadata().getString("import-recording-identifier", false));
						}
						// Keeps a running total on the group: if the root already holds 100 and
						// this file holds 250, the root's size is rewritten as the text "350".
						long size = resource.getMetadata().getLong("import-file-size", false);
						refRoot.getMetadata().put("import-file-size", Variant.text(String.valueOf(size + refRoot.getMetadata().getLong("import-file-size", false))));
					}
				}
			}
		}

		return root;
	}

	void validateSourceDir(Path sourceDir) {
		// Rejects both a missing path and a path that exists but is not a directory.
		if (!Files.exists(sourceDir) || !Files.isDirectory(sourceDir)) {
			throw new IllegalArgumentException(ui.formatString(UiBundle.Key.AssetImportErrorSourceDirNotValid, sourceDir));
		}
	}

	/**
	 * This method is used to get an File Type filter for the profile paramaters
	 * provided by the user.
	 *
	 * When no pattern is specified (the majority of cases in which only a file type
	 * is provided), the glob filter of the PssFileType is used.
	 *
	 */
	private List<FileTypeMatch> getFileTypeMatches(Path sourcePath, ImportProfile profile) {
		// Matchers are built from the path's own FileSystem, so the same method works for the
		// default file system and for an opened zip root.
		FileSystem fs = sourcePath.getFileSystem();

		// A profile with no filters yields an empty list, and processMatch then treats every file
		// as matching.
		final List<FileFilterAdto> fileTypes = profile.getProfile().filters == null ? Collections.<FileFilterAdto>emptyList() : profile.getProfile().filters;
		List<FileTypeMatch> matchers = new ArrayList<>(fileTypes.size());
		try {
			fileTypes.forEach(fileType -> {
				String pattern = fileType.pattern;
				// An explicit pattern takes precedence over the file type's glob; a filter with
				// neither fails the whole scan.
				if (pattern == null) {
					if (fileType.type == null) {
						throw new IllegalArgumentException(ui.getString(UiBundle.Key.AssetImportErrorFileTypeRequirements));
					} else {
						pattern = fileType.type.getFilter();
					}
				}

				// Patterns are lowercased and processMatch lowercases file names, so matching
				// ignores case: "*.MP4" becomes "glob:*.mp4", which matches "Clip.Mp4" once that
				// is lowered to "clip.mp4".
				PathMatcher matcher = fs.getPathMatcher("glob:" + pattern.toLowerCase());
				// The exclude glob is optional and is lowercased in the same way as the include
				// pattern.
				PathMatcher excludeMatcher = (fileType.excludePattern != null) ? fs.getPathMatcher("glob:" + fileType.excludePattern.toLowerCase()) : null;
				matchers.add(new FileTypeMatch(fileType, matcher, excludeMatcher));
			});

		} catch (Throwable e) {
			// The failure is logged here, then rethrown unchanged to the caller.
			LOG.error(e, "Failed while building matchers list");
			throw e;
		}
		return matchers;
	}

	/**
	 * This method loops through entries in a parent directory to find entries
	 * matching the file type filters provided by the profile, and archive files
	 * such as zip files to be include for scanning
	 *
	 */
	void processDir(AssetResource parent, List<FileTypeMatch> parentMatchers, ImportManager importManager) throws Throwable {
		// The stream is closed by try-with-resources; each entry goes through processEntry, which
		// calls back into processDir for directories and zips, so the tree is built depth first.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(parent.getPath())) {
			for (Path entry : stream) {
				processEntry(parent, parentMatchers, importManager, entry, null);
			}
		} catch (Throwable e) {
			// The failing directory is logged at every level of the recursion before the same
			// exception moves up.
			LOG.error(e, "Failed while processing import directory '%s'", parent.getPath());
			throw e;
		}
	}

	/**
	 * This method processes individual entries found in the parent directory,
	 * applying the correct matchers based on file type, and adding these entries to
	 * the root AssetResource.
	 *
	 */
	AssetResource processEntry(AssetResource parent, List<FileTypeMatch> parentMatchers, ImportManager importManager, Path entry, String alias)
			throws Throwable {
		// Starts with the parent's matchers; a zip entry swaps in matchers built for the zip's own
		// file system.
		List<FileTypeMatch> matchers = parentMatchers;
		boolean isZip = false;
		Path entryRef = entry;
		Long lastModified = null;
		boolean isReferenced = false;
		ImportSession.ImportFile importFile = null;

		// The mapping is keyed by file name, with the alias as a second key; without a mapping
		// every file is treated as a plain local file.
		if (importManager.getFileMapping() != null) {
			importFile = importManager.getFileMapping().get(entry.getFileName().toString());
			if (importFile == null && alias != null) {
				importFile = importManager.getFileMapping().get(alias);
			}
			if (importFile != null) {
				if (importFile.originalName != null) {
					// entryRef carries the original name in the same directory and is used for
					// naming and zip detection, while entry is still the path that is actually
					// read.
					entryRef = Paths.get(entry.getParent().toString(), importFile.originalName);
				}

				// A last-modified time from the mapping takes precedence over the file system time
				// read further down.
				lastModified = importFile.lastModified;
				// A file counts as referenced only when its mapping has a non-empty referencePath
				// and the profile's nullable filesByReference is true.
				isReferenced = StringUtil.isNotEmpty(importFile.referencePath) && importManager.getImportProfile().getProfile().filesByReference != null
						&& importManager.getImportProfile().getProfile().filesByReference;
			}
		}

		// A ".zip" entry is opened as a container only when zipIsAsset is unset or false and the
		// parent is not already inside a zip; a zip nested inside a zip is treated as an ordinary
		// file.
		if (entryRef.toString().endsWith(".zip")
				&& (importManager.getImportProfile().getProfile().zipIsAsset == null || !importManager.getImportProfile().getProfile().zipIsAsset)
				&& !parent.isInZipContainer()) {
			// Parent was not a zip container and this entry looks like a zip file and
			// zipIsAsset is false.
			isZip = true;
		}

		AssetResource resource = null;
		// The directory test uses the real path, not entryRef, because entryRef may name a file
		// that does not exist on disk.
		if (Files.isDirectory(entry)) {
			resource = new AssetDir(parent, entryRef);
		} else if (isZip) {
			// The "jar:" scheme makes the JDK open the archive through its zip file system
			// provider.
			URI uri = URI.create("jar:" + entry.toUri().toString());
			FileSystem fileSystem = null;
			try {
				fileSystem = FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap());
			} catch (IOException e) {
				// The IOException is rethrown with a localized message that names the file and the
				// underlying cause.
				throw new IOException(ui.formatString(UiBundle.Key.AssetImportErrorUnableToOpenZipFile, entryRef.getFileName(), e.getMessage()), e);
			}
			resource = new AssetZip(parent, entry, fileSystem.getPath("/"), entryRef.getFileName().toString());
			// The file system stays open because processDir below and the later stages read
			// through its root; it is handed to the import manager instead of being closed here.
			importManager.addFileSystem(fileSystem);

			// everything which comes out of this point needs to match file types etc...
			matchers = getFileTypeMatches(resource.getPath(), importManager.getImportProfile());
		} else {
			// The alias, when given, becomes the displayed file name, but the file type is always
			// derived from entryRef's name.
			String filename = alias != null ? alias : entryRef.getFileName().toString();
			resource = new AssetResource(parent, entry, filename, PssFileType.fromFileName(entryRef.getFileName().toString()), false, Files.size(entry));
			if (lastModified == null) {
				lastModified = Files.getLastModifiedTime(entry).toMillis();
			}
			resource.setReferencedResource(isReferenced);
			// Stored as a timestamp; applyFixedMetadata uses it as the start time when no
			// "import-start-time" is present.
			resource.getMetadata().put("import-file-time", Variant.timestamp(Date.from(Instant.ofEpochMilli(lastModified))));
			resource.getMetadata().put("import-signature", importManager.getImportJob(false).getSignature());

			// Reference details are copied only for referenced resources; optional values are
			// added only when non-empty, so later lookups can test for their presence.
			if (importFile != null && resource.isReferencedResource()) {
				resource.getMetadata().put("import-reference-path", importFile.referencePath);
				resource.getMetadata().put("import-reference-filespace", importFile.targetFileSpacePath);
				if (StringUtil.isNotEmpty(importFile.deviceId)) {
					resource.getMetadata().put("import-reference-device", importFile.deviceId);
				}
				if (StringUtil.isNotEmpty(importFile.recordingId)) {
					resource.getMetadata().put("import-recording-identifier", importFile.recordingId);
				}
				if (StringUtil.isNotEmpty(importFile.recoveryMovedToPath)) {
					resource.getMetadata().put("import-reference-recovery-path", importFile.recoveryMovedToPath);
				}
				if (StringUtil.isNotEmpty(importFile.recoveryImportJobSignature)) {
					resource.getMetadata().put("import-reference-recovery-signature", importFile.recoveryImportJobSignature);
				}
				if (StringUtil.isNotEmpty(importFile.subFolder)) {
					resource.getMetadata().put("import-reference-subfolder-path", importFile.subFolder);
				}
			}

			// Check whether this file should be imported
			if (resource.isMultiFileAsset()) {
				resource.setFileType(PssFileType.UNKNOWN);
				resource.setShouldProcess(true);
			} else {
				processMatch(resource, matchers);
			}
			// Runs after matching, so an already recovered file is switched back to not processed
			// even when a filter matched it.
			maybeSkipCompletedRecoveryFile(resource);

			// Files that are processed but are metadata (such as sidecars) stay in the tree for
			// metadata loading and are not imported themselves.
			if (resource.shouldProcess() && !resource.isMetadata()) {
				resource.setShouldImport(true);

				// A referenced file takes its source device from the mapping's device id, creating
				// the device when the database has none.
				if (resource.isReferencedResource()) {
					String deviceId = resource.getMetadata().getString("import-reference-device", false);
					if (StringUtil.isNotEmpty(deviceId)) {
						Device device;
						// The read-only context is closed before configureDevice runs, so the
						// device is created outside it.
						try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
							device = ctxt.db.devices.find(deviceId);
						}
						if (device == null) {
							// The device id is used both as the identifier and as the name, with 0
							// and isMonitor false.
							DeviceMetadata deviceMetadata = new DeviceMetadata(deviceId, deviceId, 0, false /* isMonitor */);
							device = logic.configureDevice(deviceMetadata);
						}

						// If configureDevice also returns null, the resource keeps no source, and
						// reserveSpace then falls back to the job's device.
						if (device != null) {
							resource.setSource(device);
						}
					}
				}
			}
		}

		// Directories and zips are filled in before being added to their parent, so a parent's
		// children are complete when it is attached.
		if (resource.isDir()) {
			processDir(resource, matchers, importManager);
		}

		// Every entry is added, including directories, non-matching files and metadata files; the
		// returned resource is used by filesForProfile for referenced files.
		parent.getChildren().add(resource);
		return resource;
	}

	/**
	 * This function will classify an individual AssetResource which was matched by
	 * the Profile settings to the specific file type to later decide what actions
	 * to take on these types of files
	 *
	 * The matchers list can either contains provided filters and/or excludes
	 * filters
	 *
	 * The loop lowers all the case for the filename and then checking for any
	 * matches with the exclude filters immediately returning without setting the
	 * the should_process flag if one is found
	 *
	 * Another loop will loop through the filters and if any matches are found it
	 * sets the should_process flag to true
	 *
	 * Please note: if no filters are specified the should process flag is set to
	 * true as well
	 *
	 */
	void processMatch(AssetResource resource, List<FileTypeMatch> matchers) throws IOException {
		// With no filters every file is processed, and the loops below do nothing because the list
		// is empty.
		if (matchers.isEmpty()) {
			resource.setShouldProcess(true);
		}

		// Lowercased to match the lowercased globs built in getFileTypeMatches.
		String lowerFilename = resource.getFilename().toLowerCase();

		// All excludes are checked before any include, so an exclude on one filter vetoes a match
		// from another: with filter A "*.mp4" and filter B excluding "*_tmp.mp4", "x_tmp.mp4" is
		// never processed.
		for (FileTypeMatch match : matchers) {
			if (match.excludeMatcher != null && match.excludeMatcher.matches(Paths.get(lowerFilename))) {
				// Immediately return if it matches an exclude filter
				return;
			}
		}

		// The first matching filter wins and the loop stops, so the order of the profile's filters
		// decides which type and filter are attached.
		for (FileTypeMatch match : matchers) {
			if (match.matcher != null && match.matcher.matches(Paths.get(lowerFilename))) {
				resource.setShouldProcess(true);

				if (match.fileFilter != null) {
					// An explicit type takes priority; otherwise forceExtension picks the type
					// through a dummy name, so "mp4" is resolved as "x.mp4".
					if (match.fileFilter.type != null) {
						resource.setFileType(match.fileFilter.type);
					} else if (match.fileFilter.forceExtension != null) {
						resource.setFileType(PssFileType.fromFileName("x." + match.fileFilter.forceExtension));
					}
					// The filter is kept on the resource for later forced extensions, stream
					// dispositions and sidecar patterns.
					resource.setFileFilter(match.fileFilter);
				}
				break;
			}
		}
	}

	/**
	 * Examines file to see if a given asset needs to be converted before importing.
	 * If required, the conversion info is stored on the resource and applied
	 * later.
	 */
	private void computeAssetConversion(AssetResource resource, ImportManager importManager, ResultHandler<Void> result) {
		// The forced extension is read up front and captured by the probe callback below.
		String newExtension = resource.getFileFilter() != null ? resource.getFileFilter().forceExtension : null;
		// Probing only happens when the resource asks for it and is not a DASHZIP; everything else
		// just gets the forced extension, if any, and succeeds at once.
		if (resource.shouldProbeFileType() && resource.getFileType() != PssFileType.DASHZIP) {
			// Add a probe task to the import scheduler
			logic.importLogic().getImportTaskScheduler().addImportProbeTask(importManager.getImportJob(true), ProbeResourceDetailsAdto.from(resource),
					conversionResult -> {

						// The probe's failure and success paths both report to result, which
						// counts down the latch in computeRequiredConversion.
						if (conversionResult.failed()) {
							// Failed to probe, but there's nothing we can do at this point.
							// We need to bail on the whole import operation.
							result.handle(AsyncResult.failedResult(conversionResult.cause()));
						} else {
							final MediaFileConversionInfo conversion = conversionResult.result();
							// User-forced audio or video dispositions overwrite the probe's values
							// before checkConversion reads the conversion.
							applyForceAudioOrVideoTranscodeIfRequired(resource, conversion);
							try {
								checkConversion(resource, importManager, newExtension, conversion);
								result.handle(AsyncResult.succeededResult());
							} catch (IOException e) {
								result.handle(AsyncResult.failedResult(e));
							}
						}
					});
		} else {
			setNewExtension(resource, newExtension);
			result.handle(AsyncResult.succeededResult());
		}
	}

	private void checkConversion(AssetResource resource, ImportManager importManager, String newExtension, MediaFileConversionInfo conversion)
			throws IOException {
		// Work out the correct extension for an asset.
		// In general, if a conversion is required then the conversion code is
		// authoritative.
		if (conversion != null) {
			// Use the suffix suggested by the conversion when it maps to a different file
			// type than the forced or current extension.
			if (conversion.newFileExtension != null) {
				// The current extension is the forced one when present, otherwise the file's own
				// suffix.
				String existingExtension = newExtension != null ? newExtension : FileUtil.getSuffix(resource.getFilename(), '.');
				// Extensions are compared by the PssFileType they map to, not as text, so the
				// conversion's suffix is used only when it changes the file type.
				if ((PssFileType.fromFileName("x." + existingExtension) != PssFileType.fromFileName("x." + conversion.newFileExtension))) {
					newExtension = conversion.newFileExtension;
				}
			}

			// When conversion is needed, the untouched source is first added as an "original"
			// child asset, and only then is the resource marked CONVERTED and given the conversion
			// info.
			if (conversion.isConversionRequired()) {
				// Keep the original file as a separate asset next to the converted one.
				createOriginalFileAsset(resource, importManager);
				resource.setImportedResourceType(AssetResource.ImportedResourceType.CONVERTED);
				resource.setMediaConversion(conversion);
				// Gives a converted file an extension even when neither a forced extension nor a
				// type change supplied one.
				if (newExtension == null)
					newExtension = conversion.newFileExtension;
			}
		} else {
			// Conversion Info is null - this is an error but we need to carry on so just
			// pick an extension here
			newExtension = "bin";
		}

		setNewExtension(resource, newExtension);
	}

	private void setNewExtension(AssetResource resource, String newExtension) {
		// A null extension leaves both the file name and the type as they are.
		if (newExtension != null) { // Only apply if there is something to apply, otherwise keep the extension
			// A random UUID keeps renamed files distinct: "clip.mov" with "mp4" becomes
			// "clip-<uuid>.mp4", and the type is re-derived from the new name.
			String filename = FileUtil.stripFileSuffix(resource.getFilename()) + "-" + UUID.randomUUID().toString() + "." + newExtension;
			resource.setFilename(filename);
			resource.setFileType(PssFileType.fromFileName(filename));
		}
	}

	/**
	 * Given an existing asset metadata, will create an additional "Original" file
	 * resource, and store it in the import resource. This can then be imported into
	 * the system at a later stage.
	 *
	 * @throws IOException
	 */
	private void createOriginalFileAsset(AssetResource resource, ImportManager importManager) throws IOException {
		// The original shares the converted resource's path and name but is typed DIGEST_ONLY and
		// added as its child, so the source file is stored as-is next to the converted one.
		Path path = resource.getPath();
		String filename = resource.getFilename();
		AssetResource originalAsset = new AssetResource(resource, path, filename, PssFileType.DIGEST_ONLY, false, Files.size(path));
		originalAsset.setImportedResourceType(AssetResource.ImportedResourceType.ORIGINAL);
		originalAsset.setShouldImport(true);
		// The original carries the same import signature as its parent.
		originalAsset.getMetadata().put("import-signature", importManager.getImportJob(false).getSignature());
		originalAsset.setReferencedResource(resource.isReferencedResource());

		// Reference details are copied only for referenced parents, and optional ones only when
		// present, so the original resolves to the same filespace, device and recovery data.
		if (resource.isReferencedResource()) {
			originalAsset.getMetadata().put("import-reference-path", resource.getMetadata().getString("import-reference-path", false));
			originalAsset.getMetadata().put("import-reference-filespace",
					resource.getMetadata().getString("import-reference-filespace", false));
			if (resource.getMetadata().get("import-reference-device", false) != null) {
				originalAsset.getMetadata().put("import-reference-device", resource.getMetadata().getString("import-reference-device", false));
			}
			if (resource.getMetadata().get("import-recording-identifier", false) != null) {
				originalAsset.getMetadata().put("import-recording-identifier",
						resource.getMetadata().getString("import-recording-identifier", false));
			}
			if (resource.getMetadata().get("import-reference-recovery-path", false) != null) {
				originalAsset.getMetadata().put("import-reference-recovery-path",
						resource.getMetadata().getString("import-reference-recovery-path", false));
			}
			if (resource.getMetadata().get("import-reference-recovery-signature", false) != null) {
				originalAsset.getMetadata().put("import-reference-recovery-signature",
						resource.getMetadata().getString("import-reference-recovery-signature", false));
			}
			originalAsset.setSource(resource.getSource());
		}

		// The original becomes a child of the converted resource; createVideoAndMediaFiles later
		// reaches the converted file through getParent.
		resource.addChildResource(originalAsset);
	}

	/**
	 * Initialise the ImportJob which is saved to the Datastore and returned.
	 */
	@Override
	public ImportJob initialiseImport(String sourceDir, ImportProfile profile, PssUserOrGroup pssUser, String signature, boolean automatic,
			AuditSession auditSession, ImportTemp importTemp) throws Throwable {
		ImportJob importJob;
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
			// Process the user
			PssUserOrGroup importOwner = validateUser(profile, pssUser);

			importJob = new ImportJob(sourceDir, importOwner);
			importJob.setSignature(signature);
			importJob.setProfile(profile);
			importJob.setProfileName(profile.getName());
			importJob.setAutomatic(automatic);
			// The job must be saved before the audit entry that refers to it is written.
			ctxt.db.importJobs.save(importJob);

			LOG.info("Created asset import : %s", signature);
			logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedImportJob(importJob), AuditTemplateType.ASSET_IMPORT_CREATE);

			// Links the temporary import storage to the new job so that cleanup can find it
			// through the job.
			if (importTemp != null) {
				importTemp.setImportJob(importJob);
			}
			// Job creation, audit entry and temp link are committed together.
			ctxt.commit();
		}
		return importJob;
	}

	@Override
	public void startProcessing(ImportJob importJob) {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			// The caller's job object is changed and then persisted with update in a fresh
			// context.
			importJob.setState(ImportJob.ImportJobState.PROCESSING);
			ctxt.db.importJobs.update(importJob);
			ctxt.commit();
		}
	}

	/**
	 * Creates the media file records for all resources and then reserves storage
	 * space for the resources selected for import. Stops at the first failed
	 * reservation.
	 */
	@Override
	public void reserveSpace(ImportJob importJob, List<AssetResource> resources, Device source, ImportManager importManager,
			ImportProgressHelper progress) throws Throwable {
		// Holds the reservation failure so it can be rethrown after the job has been saved.
		Throwable lastError = null;
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
			// A null profileKeysOnly counts as false; the value is passed on as the
			// trustedSourcesOnly flag for metadata lookups.
			final boolean trustedSourcesOnly = importJob.getProfile().getProfile().profileKeysOnly != null ? importJob.getProfile().getProfile().profileKeysOnly
					: false;
			for (AssetResource resource : resources) {
				if (resource.shouldImport()) {
					Device resourceSource = source;
					// Referenced resources and multi-asset roots bring their own source device;
					// others use the device passed in.
					if ((resource.isReferencedResource() || resource.isMultiAssetRoot()) && resource.getSource() != null) {
						resourceSource = resource.getSource();
					}

					// CreateVideo Files initialized the media files but does not yet reserve the
					// space
					createVideoAndMediaFiles(importJob, importJob.getSignature(), resourceSource, ctxt, importJob.getOwner(), resource, trustedSourcesOnly,
							importManager);
				} else {
					// The file has not been preselected for importing
					String importFilename = resource.getMetadata().getString("import-import-filename", trustedSourcesOnly);
					// Files not selected get a size-0 media file marked NOT_IMPORTED, so they
					// still appear in the job's list with their reason.
					ImportMediaFile importMediaFile = new ImportMediaFile(importFilename, 0);
					importMediaFile.setState(ImportMediaFile.ImportMediaFileState.NOT_IMPORTED);

					if (resource.isReferencedResource()) {
						importMediaFile.setReferencedSourcePath(resource.getMetadata().getString("import-reference-path", false));
					}
					// Add antivirus result and message to the import media file
					if (PssOptionalFeature.hasAntivirus() && logic.getSettings().getAntivirusPolicySettings().opswatEnabled) {
						if (resource.getAntivirusMessage() != null) {
							importMediaFile.setErrorMessage(resource.getAntivirusMessage());
						}
						importMediaFile.setAntivirusResult(resource.getAntivirusResult());
					}
					// Directories get a media file on the resource but are not added to the job's
					// list.
					if (!resource.isDir()) {
						importJob.getMediaFiles().add(importMediaFile);
					}
					resource.setMediaFile(importMediaFile);
				}
			}
			// All media file records from the loop are committed in one transaction before any
			// space is reserved.
			ctxt.db.importJobs.update(importJob);
			ctxt.commit();
		}

		// Reserve space on object
		List<AssetResource> resourcesForImport = getResourcesForImporting(resources, false /* includeRecoveryResources */);
		progress.setTotalCount(resourcesForImport.size());

		int count = 0;
		for (AssetResource resource : resourcesForImport) {
			try {
				count++;

				// Plain files reserve space directly; a multi-asset root reserves one file whose
				// result becomes its video file; parts of a multi-file asset reserve nothing of
				// their own.
				if (!resource.isMultiFileAsset() && !resource.isMultiAssetRoot()) {
					reserveSpaceForDeviceFile(resource);
				} else if (resource.isMultiAssetRoot()) {
					DeviceFile newDeviceFile = reserveSpaceForDeviceFile(resource);
					// The cast relies on the root's device file being a VideoFile, which
					// createVideoAndMediaFiles sets for multi-asset roots.
					resource.getMediaFile().setVideoFile((VideoFile) newDeviceFile);
				} else {
					LOG.info("Skipping space reservation for multi-file asset: %s", resource.getMediaFile().getName());
				}

				importManager.reportProgress(progress, count);
			} catch (Throwable e) {
				lastError = e;
				LOG.error(e, "Error reserving space for %s", resource.getMediaFile().getName());
				resource.getMediaFile().setErrorMessage(ui.getString(UiBundle.Key.AssetImportErrorFailedToReserveSpace));
				resource.getMediaFile().setState(ImportMediaFile.ImportMediaFileState.FAILED);

				// If this is automatic import, we should record the failed space reservation
				if (importManager.isAutomatic()) {
					importJob.setFailedSpaceReservation(true);
					importJob.setLastFailedTimeStamp(DateUtil.getNow());
				}
				// Stops at the first failed reservation; later resources are left without reserved
				// space.
				break;
			}
		}

		// The failure marks and job flags are saved in a separate transaction before the error is
		// rethrown.
		if (lastError != null) {
			// This was an unrecoverable failure
			try (PssHibernateThreadContext ctxt = logic.getContext()) {
				ctxt.db.importJobs.update(importJob);
				ctxt.commit();
			}

			throw lastError;
		}
	}

	/**
	 * Import extra metadata into the datastore which are not relevant to media file
	 *
	 * For example, Geofix metadata
	 */
	void processExtraMetadata(AssetResource resource, ImportManager importManager, PssHibernateThreadContext ctxt) {
		// Originals of converted assets carry no extra metadata of their own.
		if (!resource.isOriginalCopyOfConvertedAsset()) {
			Device device = resource.getSource();
			if (device == null) {
				// Device cannot be null, which means there is no point on adding extra
				// metadatas
				return;
			}
			// GPS fixes come only from the VTT entries stored by metadata loading; any failure
			// here, including bad JSON, is swallowed.
			Variant vttData = resource.getMetadata().get("import-vtt-entries", false);
			if (vttData != null) {
				// Process VTT entries
				try {
					List<VttEntry> vttEntries = gson.fromJson(vttData.getText(), new TypeToken<List<VttEntry>>() {
					}.getType());
					if (vttEntries != null && !vttEntries.isEmpty()) {
						List<GeoFixEntry> geoFixEntries = new ArrayList<>();
						// Each entry's time is the video's start time plus its offset in seconds:
						// an entry starting at 12.5 lands 12,500 ms after the start.
						Date startTime = resource.getMediaFile().getVideoFile().getStartTimeStamp();
						for (VttEntry entry : vttEntries) {
							String gpsCoordinates = entry.data.get("gpsCoordinates");
							if (StringUtil.isNotEmpty(gpsCoordinates)) {
								try {
									String speedUnit = entry.data.get("speedUnit");
									String patrolSpeed = entry.data.get("patrolSpeed");

									Double speed = null;
									// Speed is added only when both value and unit are present; an
									// invalid value or unit leaves it null without dropping the
									// fix.
									if (!StringUtil.isEmpty(patrolSpeed) && !StringUtil.isEmpty(speedUnit)) {
										try {
											speed = calculateGeoFixSpeed(patrolSpeed, speedUnit);
										} catch (Throwable e) {
											// Do nothing
										}
									}

									GeoFix location = parseGpsCoordinates(gpsCoordinates, speed);
									final GeoFixEntry geoFixEntry = new GeoFixEntry(GeoFixEntry.GeoLocationSource.IMPORT, device,
											resource.getMediaFile().getVideoFile().getOperator(), DateUtil.plusMillis(startTime, (long) (entry.startTime * 1000)),
											location);
									geoFixEntries.add(geoFixEntry);
								} catch (Throwable e) {
									// A bad coordinate string skips just that entry.
									continue; // There was a problem parsing GPS Entries but we ignore as metadata
												// import shouldn't fail because of missing/invalid GPS data
								}
							}

						}
						if (!geoFixEntries.isEmpty()) {
							// The first and last fixes, in list order, give the time range passed
							// to mergeEntries.
							Date start = geoFixEntries.get(0).getTimeStamp();
							Date end = geoFixEntries.get(geoFixEntries.size() - 1).getTimeStamp();

							ctxt.db.geoFixEntries.mergeEntries(device, start, end, geoFixEntries);
						}
					}
				} catch (Throwable e) {
					// Do nothing, invalid JSON and we don't want to fail the import because of it
				}
			}
		}

	}

	/**
	 * Converts to metres per second: 36 KPH becomes about 10.0 and 10 MPH becomes 4.4704. Units
	 * are matched ignoring case.
	 */
	Double calculateGeoFixSpeed(String speed, String speedUnit) {
		try {
			double speedValue = Double.parseDouble(speed);
			double speedInMetersPerSecond;
			if ("KPH".equalsIgnoreCase(speedUnit)) {
				speedInMetersPerSecond = speedValue * 0.27777777777778;
			} else if ("MPH".equalsIgnoreCase(speedUnit)) {
				speedInMetersPerSecond = speedValue * 0.44704;
			} else {
				// This IllegalArgumentException is not a NumberFormatException, so it passes the
				// catch below unchanged.
				throw new IllegalArgumentException("Invalid speed unit. KPH or MPH expected.");
			}
			return speedInMetersPerSecond;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid speed value. Numeric value expected.");
		}
	}

	GeoFix parseGpsCoordinates(String gpsCoordinates, Double speed) {
		if (gpsCoordinates == null || gpsCoordinates.isEmpty()) {
			throw new IllegalArgumentException("GPS coordinates cannot be null or empty");
		}

		// Expects exactly one space between latitude and longitude: "N51.5 W0.12" gives 51.5 and
		// -0.12, while a double space produces three parts and is rejected.
		String[] parts = gpsCoordinates.split(" ");
		if (parts.length != 2) {
			throw new IllegalArgumentException("GPS coordinates must be in the format 'Nxx.xx Wxx.xx'");
		}

		double lat = parseCoordinate(parts[0]);
		double lng = parseCoordinate(parts[1]);

		// The GeoFix gets the parsed latitude, longitude and optional speed, with null as its last
		// argument.
		return new GeoFix(lat, lng, speed, null);
	}

	double parseCoordinate(String coordinate) {
		// At least a direction letter and one character of number are needed.
		if (coordinate.length() < 2) {
			throw new IllegalArgumentException("Invalid coordinate: " + coordinate);
		}

		// The direction must be an upper-case N, S, E or W; a lower-case letter is rejected.
		char direction = coordinate.charAt(0);
		if (direction != 'N' && direction != 'S' && direction != 'E' && direction != 'W') {
			throw new IllegalArgumentException("Invalid direction in coordinate: " + coordinate);
		}

		try {
			double value = Double.parseDouble(coordinate.substring(1));
			// South and west are returned as negative values, so "S33.9" gives -33.9.
			return (direction == 'N' || direction == 'E') ? value : -value;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid numeric value in coordinate: " + coordinate, e);
		}
	}

	/**
	 * Reserves space for the device file of the resource. Referenced resources and
	 * multi-file asset roots use the filespace named in their metadata.
	 */
	DeviceFile reserveSpaceForDeviceFile(AssetResource resource) throws Throwable {
		// The device file was set up earlier by createVideoAndMediaFiles; the amount to reserve is
		// the "import-file-size" metadata.
		DeviceFile deviceFile = resource.getDeviceFile();
		FileSpace destFileSpace = null;

		// Only referenced resources and multi-asset roots pin a filespace; all other resources
		// pass null.
		if (resource.isReferencedResource() || resource.isMultiAssetRoot()) {
			String fileSpacePath = resource.getMetadata().getString("import-reference-filespace", false);
			// An empty filespace path, or one that matches no filespace, leaves the destination as
			// null.
			if (StringUtil.isNotEmpty(fileSpacePath)) {
				destFileSpace = logic.getSettings().getFileSpaceCollection().getFileSpaceWithPath(fileSpacePath);
			}
		}
		return logic.reserveSpaceForDeviceFile(deviceFile, resource.getMetadata().getLong("import-file-size", false), null, destFileSpace);
	}

	/**
	 * Imports the files of the given ImportJob. Each resource selected for import
	 * is handed to the import task scheduler and this method waits until all of
	 * them have finished.
	 *
	 * The import of multi-file asset will be done separately after a barrier for
	 * files that were selected for import.
	 *
	 */
	@Override
	public void importFiles(ImportJob importJob, List<AssetResource> resources, Device device, ImportManager importManager, ImportProgressHelper progress)
			throws Throwable {

		// Checked before any task is queued.
		if (importJob.getOwner() == null) {
			throw new IllegalArgumentException(ui.getString(UiBundle.Key.AssetImportErrorUnableToDetermineOwner));
		}

		// Recovery resources are included here, unlike in reserveSpace.
		List<AssetResource> resourcesForImport = getResourcesForImporting(resources, true /* includeRecoveryResources */);
		progress.setTotalCount(resourcesForImport.size());
		importManager.reportProgress(progress, 0);
		// The multi-asset root is left out of the latch because it can only be analysed after all
		// its parts have been imported; if several are present, the last one is kept.
		int latchCount = resourcesForImport.size();
		AssetResource multiAssetRoot = null;

		for (AssetResource resource : resourcesForImport) {
			if (resource.isMultiAssetRoot()) {
				multiAssetRoot = resource;
				latchCount--;
			}
		}

		CountDownLatch latch = importManager.getTasksLatch(latchCount);
		List<String> errors = new ArrayList<>();
		AtomicInteger count = new AtomicInteger();
		for (AssetResource resource : resourcesForImport) {
			if (!resource.isMultiAssetRoot()) {
				try {
					// Each task's callback records a failure, advances progress and counts down
					// once, so the latch reaches zero when every queued file has reported.
					importVideoFile(importJob, device, resource, importManager, result -> {
						if (result.failed()) {
							errors.add(result.cause().getMessage());
						}
						importManager.reportProgress(progress, count.incrementAndGet());
						latch.countDown();
					});
				} catch (UiBundle.Exception e) {
					errors.add(e.getMessage());
					latch.countDown();
				}
			}
		}

		// The completion file is handled while the import tasks are still running, before the
		// wait.
		processImportConfirmation(resources, importManager);

		try {
			latch.await();

			if (multiAssetRoot != null) {
				// The multi-file analysis runs only when every part imported without error;
				// otherwise the root is failed with the first error.
				if (errors.isEmpty()) {
					importMultiFileVideo(multiAssetRoot, errors);
				} else {
					multiAssetRoot.getMediaFile().setState(ImportMediaFile.ImportMediaFileState.FAILED);
					multiAssetRoot.getMediaFile().setErrorMessage(errors.get(0));
				}
				// The root is counted in progress too, so the count reaches the total set above.
				importManager.reportProgress(progress, count.incrementAndGet());
			}

		} catch (Throwable e) {
			// A shutdown during the wait gets its own localized message; any other failure is
			// reported as an interrupted import, and the interrupt flag is restored.
			errors.add(e instanceof CountDownLatchWithShutdown.ShutdownException ? ui.getString(UiBundle.Key.AssetImportErrorShutdownDuringImport)
					: ui.formatString(UiBundle.Key.AssetImportErrorImportInterrupted, e.getMessage()));
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
		}

		// Only the first collected error is thrown, as an ImportError; the others are dropped.
		if (!errors.isEmpty()) {
			String message = errors.get(0);
			LOG.error("Error importing file : %s", message);
			throw new ImportManager.ImportError(message);
		}
	}

	void importMultiFileVideo(AssetResource multiAssetRoot, List<String> errors) {

		// The root's store directory is held exclusively while the analyser reads the imported
		// parts listed in the root's asset files.
		try (ExclusiveFileStoreDir dir = logic.fileStorageLogic().getExclusiveStoreDir(multiAssetRoot.getMediaFile().getVideoFile())) {
			WatchguardEventFileAnalyser analyser = WatchguardEventFileAnalyser.create(logic, null /* LocalProgressReporter */);
			VideoDownloadInfo info = analyser.analyseMultiFileVideo(dir, null, multiAssetRoot.getAssetFiles(), null, null, null, null, null, false);

			// The analysis result is stored on the root and it is marked IMPORTED, so
			// updateMetadata will process it.
			multiAssetRoot.setInfo(info);
			multiAssetRoot.getMediaFile().setState(ImportMediaFile.ImportMediaFileState.IMPORTED);
		} catch (Throwable e) {
			// Analysis errors go into the shared list, which importFiles checks straight after
			// this call.
			errors.add(e.getMessage());
		}

	}

	void processImportConfirmation(List<AssetResource> resources, ImportManager importManager) {
		// Only the first file whose extension is "exportcompletion", ignoring case, is used; its
		// "exportSignature" and "url" metadata are passed on.
		AssetResource resource = resources.stream().filter(r -> StringUtil.areEqualIgnoringCase(FilenameUtils.getExtension(r.getFilename()), "exportcompletion"))
				.findFirst().orElse(null);

		if (resource != null) {
			try {
				Metadata metadata = resource.getMetadata();
				logic.exportLogic().processImportConfirmation(metadata.getString("exportSignature", false), metadata.getString("url", false),
						importManager.getAuditSession());
			} catch (Throwable e) {
				// A failed confirmation is logged and does not fail the import.
				LOG.error(e, "Unexpected error processing import confirmation");
			}
		}

	}

	List<AssetResource> getResourcesForImporting(List<AssetResource> resources, boolean includeRecoveryResources) {
		List<AssetResource> list = new ArrayList<>();

		for (AssetResource resource : resources) {
			// A resource qualifies when it is selected, passed antivirus, is still QUEUED, and,
			// when recovery is excluded, is not recovery data.
			if (resource.shouldImport() && !resource.isAntivirusFailed()
					&& resource.getMediaFile().getState() == ImportMediaFile.ImportMediaFileState.QUEUED && (includeRecoveryResources || !resource.isRecoveryData())) {
				list.add(resource);
			}
		}

		return list;
	}

	@Override
	public void applyUuidsToImportedMedia(List<AssetResource> resources) throws IOException {
		// Resources with no entry in the mapping keep their media UUID unchanged.
		Map<AssetResource, UUID> uuidMappings = AutoImportDelegate.formUuidMappingForImportAssetResources(resources);

		resources.stream().filter(asset -> uuidMappings.containsKey(asset)).forEach(asset -> setAssetMediaUuid(uuidMappings.get(asset), asset));
	}

	private void setAssetMediaUuid(UUID id, AssetResource asset) {
		// Each UUID is written in its own transaction, so one failure leaves earlier updates
		// committed.
		try (PssHibernateThreadContext context = logic.getContext()) {
			VideoFile videoFile = context.db.videoFiles.get(asset.getMediaFile().getVideoFile());
			videoFile.setMediaUuid(id);
			context.db.videoFiles.update(videoFile);
			context.commit();
		}
	}

	/**
	 * Once all the files have been imported, this function is ran to update the
	 * asset metadata such as restriction, operator, start and end time using the
	 * specified metadata in the nested AssetResources, and to import the incidents.
	 *
	 */
	@Override
	public void updateMetadata(ImportJob importJob, List<AssetResource> resources, ImportManager importManager) {
		// All metadata and incident changes share one transaction, committed only after the job
		// has moved to COMPLETING.
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
			// Field sets are loaded once and reused for every asset and incident.
			CustomFieldSet customAssetFields = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
			CustomFieldSet customIncidentFields = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);

			// Update metadata
			for (AssetResource resource : resources) {
				// Only resources the pipe marked IMPORTED are updated; failed and recovery
				// resources (already COMPLETED) are skipped.
				if (resource.shouldImport() && resource.getMediaFile().getState() == ImportMediaFile.ImportMediaFileState.IMPORTED) {
					// Plain assets get full metadata plus GPS fixes; a multi-file part is only
					// flagged as valid content and completed.
					if (!resource.isMultiFileAsset()) {
						updateAssetMetadata(importJob, ctxt, resource, resource.getInfo(), customAssetFields, importManager);

						processExtraMetadata(resource, importManager, ctxt);
					} else {
						// just update the asset metadata for multi-file asset
						AssetFile assetFile = resource.getMediaFile().getAssetFile();
						if (assetFile != null) {
							assetFile.setContentOkay(true);
						}

						resource.getMediaFile().setState(ImportMediaFile.ImportMediaFileState.COMPLETED);
					}
				}
			}

			// Import incidents
			if (!importManager.getIncidents().isEmpty()) {

				// Incidents need an owner, so the whole update fails when the job has none.
				if (importJob.getOwner() == null) {
					throw new IllegalArgumentException(ui.getString(UiBundle.Key.AssetImportErrorOwnerMustBeDefined));
				}

				boolean trustedSourcesOnly = importJob.getProfile().getProfile().profileKeysOnly != null ? importJob.getProfile().getProfile().profileKeysOnly
						: false;

				for (AssetResource incidentResource : importManager.getIncidents()) {
					Incident incident = incidentResource.getIncident();
					incident.setBasestation(Basestation.LOCAL);
					incident.setOwner(importJob.getOwner());

					// rehydrate created time stamp if specified
					Variant createdTimeStamp = incidentResource.getMetadata().get("createdTimeStamp", false);
					if (createdTimeStamp != null && createdTimeStamp.getTimestamp() != null) {
						incident.setCreationTimeStamp(createdTimeStamp.getTimestamp());
					}

					applyCustomMetadata(incident, incidentResource, customIncidentFields, trustedSourcesOnly, importManager);

					// Every child contributes its video clips, and any incident it carries is
					// nested under this one.
					for (AssetResource childResource : incidentResource.getChildren()) {
						for (IncidentVideoClip clip : childResource.getIncidentVideoClips()) {
							processIncidentVideoClip(incident, childResource, clip, importManager);
						}

						Incident childIncident = childResource.getIncident();
						if (childIncident != null) {
							incident.getChildIncidents().add(childIncident);
						}
					}

					ctxt.db.incidents.save(incident);
					// The audit text lists the incident's log reference and its clips joined with
					// commas.
					logic.log(
							AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_IMPORT, importManager.getAuditSession(), incident,
									"Incident imported (" + incident.getLogReference() + "). " + StringUtil.join(incident.getClips(), ","),
									null /* deviceFile */, importJob));
				}
			}

			// The job moves to COMPLETING here; postProcess later sets COMPLETED.
			importJob.setState(ImportJob.ImportJobState.COMPLETING);
			ctxt.db.importJobs.update(importJob);
			ctxt.commit();
		}

		// Events are fired only after the transaction has closed.
		fireVideoFileEvents(resources);
	}

	void processIncidentVideoClip(Incident incident, AssetResource resource, IncidentVideoClip clip, ImportManager importManager) {
		VideoFile video = null;
		if (resource.getMediaFile() != null) {
			video = resource.getMediaFile().getVideoFile();
		}

		// A clip cannot be attached without an imported video, so this fails the whole metadata
		// update.
		if (video == null) {
			throw new IllegalArgumentException(ui.formatString(UiBundle.Key.AssetImportErrorIncidentMissingAsset, resource.getFilename()));
		}

		clip.getVideoFiles().add(video);

		// Captions are built only when the profile has a transcription template and the clip's
		// resource has VTT entries.
		if (StringUtil.isNotEmpty(importManager.getImportProfile().getProfile().transcriptionTemplate)) {
			Variant vttData = resource.getMetadata().get("import-vtt-entries", false);
			if (vttData != null) {
				// Process VTT entries
				try {
					List<VttEntry> vttEntries = gson.fromJson(vttData.getText(), new TypeToken<List<VttEntry>>() {
					}.getType());
					if (vttEntries != null && !vttEntries.isEmpty()) {
						// The template is compiled for each clip; a compile failure returns null
						// and the clip gets no captions.
						Template template = createTranscriptionTemplate(importManager.getImportProfile().getProfile().transcriptionTemplate);

						if (template != null) {
							final AnnotationConfig config = buildAnnotationsForTranscription(template, vttEntries);
							// An empty annotation array leaves the clip's annotation config
							// untouched.
							if (config != null && config.annotations != null && config.annotations.length > 0) {
								clip.setAnnotationConfig(config.toJson());
							}
						}
					}
				} catch (Throwable e) {
					// Do nothing, invalid JSON and we don't want to fail the import because of it
				}

			}
		}
		incident.getClips().add(clip);
	}

	AnnotationConfig buildAnnotationsForTranscription(Template template, List<VttEntry> vttEntries) {
		// Entries are kept only when they have a non-zero length and a start strictly after the
		// previous kept start: starts 1.0, 1.0, 0.5, 2.0 keep only 1.0 and 2.0.
		double lastStartTime = -1;
		final AnnotationConfig config = new AnnotationConfig();
		config.fullScreenRedaction = AnnotationConfig.RedactionEffect.CLEAR;
		config.fullScreenBrightness = AnnotationConfig.AnnotationBrightness.NOOP;
		config.transform = SimpleTransformMatrix.IDENT;
		config.showCaptions = true;

		List<AnnotationConfig.Annotation> annotations = new ArrayList<>();

		for (VttEntry entry : vttEntries) {
			if (entry.startTime == entry.endTime || entry.startTime <= lastStartTime) {
				continue;
			} else {
				// The start is recorded before rendering, so an entry whose text renders empty or
				// fails still blocks later entries with the same or an earlier start.
				lastStartTime = entry.startTime;
				try (StringBuilderWriter writer = new StringBuilderWriter()) {
					Map<String, Object> data = new HashMap<>();
					// The template sees the entry's key-value data under the name "data".
					data.put("data", entry.data);
					template.process(data, writer);
					String transcription = writer.toString();

					// Empty renders are dropped, so an entry only yields a caption if the template
					// produces text.
					if (!transcription.isEmpty()) {
						AnnotationConfig.Annotation annotation = new AnnotationConfig.Annotation();
						annotation.type = AnnotationConfig.AnnotationType.CAPTION;
						annotation.shape = AnnotationConfig.AnnotationShape.RECTANGLE;
						annotation.redactionEffect = AnnotationConfig.RedactionEffect.NOOP;
						annotation.brightness = AnnotationConfig.AnnotationBrightness.NOOP;
						annotation.text = transcription;
						annotation.fontSize = 0.077;
						annotation.fontColour = "white";

						AnnotationConfig.AnnotationKeyFrame startFrame = new AnnotationConfig.AnnotationKeyFrame();
						startFrame.time = entry.startTime;
						// Both key frames use the same full-width box with a vertical offset of
						// 0.90 and zero height, so the caption stays put between the entry's start
						// and end.
						startFrame.bounds = new Rectangle2D.Double(0, 0.90, 1.0, 0);
						startFrame.isEased = true;

						AnnotationConfig.AnnotationKeyFrame endFrame = new AnnotationConfig.AnnotationKeyFrame();
						endFrame.time = entry.endTime;
						endFrame.bounds = new Rectangle2D.Double(0, 0.90, 1.0, 0);
						endFrame.isEased = true;
						// The end frame is terminal, so the caption runs from startFrame to
						// endFrame.
						endFrame.isTerminal = true;

						annotation.keyFrames = new AnnotationConfig.AnnotationKeyFrame[] { startFrame, endFrame };

						annotations.add(annotation);
					}
				} catch (Throwable e) {
					LOG.error(e, "Failed to create annotation for transcription");
				}
			}
		}

		// May be an empty array; processIncidentVideoClip checks the length before storing it.
		config.annotations = annotations.toArray(new AnnotationConfig.Annotation[0]);
		return config;
	}

	Template createTranscriptionTemplate(String template) {
		try {
			return TemplateUtil.createMetadataTemplate("Transcription Template", template);
		} catch (Throwable e) {
			// Returns null instead of throwing, and callers then skip transcription.
			LOG.error(e, "Failed to create transcription template");
			return null;
		}

	}

	void fireVideoFileEvents(List<AssetResource> resources) {
		List<VideoFile> assets = new ArrayList<>();
		for (AssetResource resource : resources) {
			// Only finished primary assets raise update events; originals, recovery data and
			// multi-file parts are left out.
			if (resource.shouldImport() && resource.getMediaFile().getState() == ImportMediaFile.ImportMediaFileState.COMPLETED && !resource.isOriginalCopyOfConvertedAsset()
					&& !resource.isRecoveryData() && !resource.isMultiFileAsset()) {
				assets.add(resource.getMediaFile().getVideoFile());
			}
		}

		try {
			if (!assets.isEmpty()) {
				logic.videoLogic().fireUpdateEventsForVideos(assets);
			}
		} catch (Throwable e) {
			LOG.error(e, "Problem firing events for imported videos.");
		}
	}

	void importVideoFile(ImportJob importJob, Device device, AssetResource resource, ImportManager importManager, ResultHandler<Void> result)
			throws Throwable {
		// For referenced files the filespace is checked first; when that check fails it has
		// already reported to result, so nothing is queued.
		if (resource.isReferencedResource() && !processReferencedResource(resource, result)) {
			return;
		}

		// Recovery data goes through its own pipe task; other files are queued with their device
		// as the source.
		if (resource.isRecoveryData()) {
			processRecoveryData(importJob, resource, importManager, result);
		} else {

			logic.importLogic().getImportTaskScheduler().addImportPipeTask(importManager.getImportJob(true), importManager.getAuditSession(),
					DownloadPipeResourceDetailsAdto.from(resource, device, null, importManager.getAuditSession()), pipeResult -> {
						try {
							if (pipeResult.failed()) {
								// Rethrowing the task failure sends it to the shared catch below.
								throw pipeResult.cause();
							}

							DownloadPipeState state = pipeResult.result();

							// make sure we correctly capture downloaded data
							resource.setInfo(state.getVideoInfo());
							resource.getMediaFile().setState(ImportMediaFile.ImportMediaFileState.IMPORTED);
							resource.getMediaFile().setConversionInfo(new ConversionInfoAdto(resource.getMediaConversion()));

							// When the bytes actually stored differ from the estimate, the media
							// file, metadata and asset are corrected: an estimate of 1,108,192
							// padded for conversion with 1,000,500 written becomes 1,000,500.
							if (resource.getMediaFile().getSize() != state.getBytesWrittenToStorage()) {
								resource.getMediaFile().setSize(state.getBytesWrittenToStorage());
								resource.getMetadata().put("import-file-size", state.getBytesWrittenToStorage());
								logic.updateAssetAfterImport(resource.getDeviceFile(), state.getBytesWrittenToStorage());
							}

							result.handle(AsyncResult.succeededResult());
						} catch (Throwable e) {

							LOG.error(e, "Import %s failed", resource.getFilename());

							// The file is always marked FAILED, but the task reports a failure
							// only when the profile says a single file failure should fail the
							// import.
							resource.getMediaFile().setState(ImportMediaFile.ImportMediaFileState.FAILED);
							resource.getMediaFile().setErrorMessage(e.getLocalizedMessage());

							if (importJob.getProfile().getProfile().shouldFailOnFileFailure()) {
								result.handle(AsyncResult.failedResult(e));
							} else {
								result.handle(AsyncResult.succeededResult());
							}

						}
					});

		}
	}

	/**
	 * Returns true only when the filespace exists, is not deleted and is not being evacuated; on
	 * false the failure has already been reported to result.
	 */
	boolean processReferencedResource(AssetResource resource, ResultHandler<Void> result) {
		try {
			String fileSpacePath = resource.getMetadata().getString("import-reference-filespace", false);
			FileSpace fs = logic.getSettings().getFileSpaceCollection().getFileSpaceWithPath(fileSpacePath);

			if (fs == null || fs.isDeleted()) {
				result.handle(AsyncResult.failedResult(new IOException(ui.getString(UiBundle.Key.AssetImportErrorFilespaceMissing))));
				return false;
			} else if (!fs.isEvacuate()) {
				return true;
			} else {
				// FileSpace is being evacuated, and will fail to import files
				result.handle(AsyncResult.failedResult(new IOException(ui.getString(UiBundle.Key.AssetImportErrorFilespaceEvacuating))));
				return false;
			}
		} catch (Throwable e) {
			// Any lookup error, such as missing filespace metadata, is reported as an IOException
			// carrying the original message.
			result.handle(AsyncResult.failedResult(new IOException(e.getMessage())));
			return false;
		}
	}

	void processRecoveryData(ImportJob importJob, AssetResource resource, ImportManager importManager, ResultHandler<Void> result) throws IOException {
		try {
			// The recovery metadata is built and validated before queueing, so invalid data fails
			// without a task being scheduled.
			final PssRecoveryMetadataAdto recoveryMetadata = PssRecoveryMetadataAdto.from(resource.getMetadata());
			recoveryMetadata.checkValid();

			logic.importLogic().getImportTaskScheduler().addImportPipeTask(importManager.getImportJob(true), importManager.getAuditSession(),
					DownloadPipeResourceDetailsAdto.from(resource, null, recoveryMetadata, importManager.getAuditSession()), pipeResult -> {
						try {
							if (pipeResult.failed()) {
								throw pipeResult.cause();
							}

							// Recovery goes straight to COMPLETED, skipping IMPORTED, so
							// updateMetadata does not process it again.
							resource.getMediaFile().setState(ImportMediaFile.ImportMediaFileState.COMPLETED);
							result.handle(AsyncResult.succeededResult());
						} catch (Throwable e1) {
							completeProcessRecoveryDataWithError(resource, importJob, e1, result);
						}
					});
		} catch (Throwable e) {
			// Errors before queueing and errors in the callback are handled the same way.
			completeProcessRecoveryDataWithError(resource, importJob, e, result);
		}

	}

	void completeProcessRecoveryDataWithError(AssetResource resource, ImportJob importJob, Throwable e, ResultHandler<Void> result) {
		LOG.error(e, "Error running recovery import");

		resource.getMediaFile().setState(ImportMediaFile.ImportMediaFileState.FAILED);
		resource.getMediaFile().setErrorMessage(ui.formatString(UiBundle.Key.AssetImportErrorProcessingRecoveryMedia, e.getMessage()));

		// As with normal files, the failure reaches result only when the profile fails on file
		// failure; otherwise the file stays FAILED and the import continues.
		if (importJob.getProfile().getProfile().shouldFailOnFileFailure()) {
			result.handle(AsyncResult.failedResult(new IOException(ui.getString(UiBundle.Key.AssetImportErrorFailedRecoveredMedia))));
		} else {
			result.handle(AsyncResult.succeededResult());
		}
	}

	void updateAssetMetadata(ImportJob importJob, PssHibernateThreadContext ctxt, AssetResource resource, VideoDownloadInfo info,
			CustomFieldSet customAssetFields, ImportManager importManager) {
		// Kept outside the branches so the audit entry can include whichever digest was added.
		FileDigest videoFileDigest = null;
		try {
			VideoFile videoFile;
			// Don't update metadata for original copies of converted assets, or recovery
			// data
			if (!resource.isOriginalCopyOfConvertedAsset() && !resource.isRecoveryData()) {
				VideoFile asset = ctxt.db.videoFiles.get(resource.getMediaFile().getVideoFile());
				videoFile = asset;

				// Apply metadata from properties and custom fields
				applyAssetMetadata(asset, resource, ctxt, customAssetFields,
						importJob.getProfile().getProfile().profileKeysOnly != null && importJob.getProfile().getProfile().profileKeysOnly, importManager);

				// Checked after the metadata has been applied; a missing pipe result fails this
				// resource.
				if (info == null) {
					throw new IllegalStateException(
							ui.formatString(UiBundle.Key.AssetImportErrorUnexpectedNullInfoResource, resource.getFilename(), resource.getFileType()));
				}
				resource.getMediaFile().setVideoFile(asset);

				// An end time is worked out only when the asset has none: start plus duration
				// divided by 90, as milliseconds, so a duration of 900,000 adds 10,000 ms.
				Date endTimeStamp = (asset.getEndTimeStamp() != null) ? null
						: DateUtil.plusMillis(asset.getStartTimeStamp() != null ? asset.getStartTimeStamp() : info.getStartTime(), info.getDuration() / 90);

				// The digest from the pipe is stored as a DOWNLOAD digest; processTimestamp reads
				// it later.
				videoFileDigest = new FileDigest(FileDigest.WhenCreated.DOWNLOAD, DigestController.DEFAULT_DIGEST_TYPE, info.getFileDigest());
				asset.addDigest(videoFileDigest);

				int videoCodec = info.getVideoCodec();
				int audioCodec = info.getAudioCodec();
				VideoDar dar = info.getVideoDar();
				Dimension frameSize = new Dimension(info.getFrameWidth(), info.getFrameHeight());

				MediaFileConversionInfo conversion = resource.getMediaConversion();
				// After a conversion the asset records the source file's codec, frame size and
				// aspect ratio, not the converted file's, and only for streams present in the
				// output (codec not 0).
				if (conversion != null) {
					if (videoCodec != 0) {
						if (conversion.originalVideoCodec != null) {
							videoCodec = conversion.originalVideoCodec.dbValue();
						}
						if (conversion.originalVideoSize != null) {
							frameSize = conversion.originalVideoSize;
						}
						if (conversion.originalDar != null) {
							dar = conversion.originalDar;
						}
					}
					if (conversion.originalAudioCodec != null && audioCodec != 0) {
						audioCodec = conversion.originalAudioCodec.dbValue();
					}
				}
				// The pipe's start time is used only when metadata did not already set one.
				asset.updateTimes(null, (asset.getStartTimeStamp() == null) ? info.getStartTime() : null, endTimeStamp, false, info.getDuration());
				asset.update(null /* digest */, null /* incomplete */, info.getEndOfRecording(), null /* serial */, null /* vin */, null /* fileUuid */,
						null /* path */, DateUtil.getNow() /* downloadTime */, null /* actualFrameRate */, frameSize.width, frameSize.height, dar,
						info.getTicksPerFrame(), info.getTransform(), videoCodec, audioCodec, info.getFrameRateResult(), info.getAudioCheckResult(),
						null /* audioDiff */, null/* driver */, null /* level */, info.getPrerecordTransition(), null /* password */);

				if (info.getAssetInfo() != null) {
					asset.setAssetInfo(info.getAssetInfo());
				}
				asset.setContentOkay(true);
				asset.setContentLocal(true);
			} else {
				// This branch runs for originals of converted assets; the digest is attached to
				// the converted video as DOWNLOAD_ORIGINAL, which processTimestamp uses for
				// converted files.
				OriginalFile asset = ctxt.db.originalFiles.get(resource.getMediaFile().getOriginalFile());
				videoFile = asset.getConvertedFile();
				if (info != null) {
					resource.getMediaFile().setOriginalFile(asset);
					videoFileDigest = new FileDigest(FileDigest.WhenCreated.DOWNLOAD_ORIGINAL, DigestController.DEFAULT_DIGEST_TYPE, info.getFileDigest());
					asset.getConvertedFile().addDigest(videoFileDigest);

				}
				asset.setContentOkay(true);
			}
			// Only reached when nothing above threw; the catch below marks the file FAILED
			// instead.
			resource.getMediaFile().setState(ImportMediaFile.ImportMediaFileState.COMPLETED);

			final String message = getAuditMessageFromResource(resource, importManager.getImportProfile());
			logic.log(AuditLog.videoEvent(DateUtil.getNow(), AuditEntry.EventType.ASSET_IMPORTED, importManager.getAuditSession(), videoFile,
					importManager.incidentForResource(resource), importManager.getSourceDevice(), message,
					videoFileDigest != null ? new Digest(DigestController.DEFAULT_DIGEST_TYPE, videoFileDigest.getDigestBytes()) : null, null, importJob));

			// Automatic shares are created only for primary assets that have an owner.
			if (!resource.isOriginalCopyOfConvertedAsset() && videoFile.getOwner() != null) {
				logic.videoLogic().createAutomaticVideoSharesForNew(videoFile, importManager.getAuditSession());
			}
		} catch (Throwable e) {
			LOG.error(e, "Error updating asset metadata for '%s'", resource.getFilename());

			resource.getMediaFile().setState(ImportMediaFile.ImportMediaFileState.FAILED);
			resource.getMediaFile().setErrorMessage(e.getLocalizedMessage());

			// The error is rethrown only when the profile fails on file failure; otherwise the
			// loop in updateMetadata moves on with this file marked FAILED.
			if (importJob.getProfile().getProfile().shouldFailOnFileFailure()) {
				throw e;
			}
		}
	}

	/**
	 * Builds a message such as "Imported converted asset clip.mp4 (Profile)"; a linked original
	 * file takes precedence over the converted flag.
	 */
	private static String getAuditMessageFromResource(AssetResource resource, ImportProfile profile) {
		StringBuilder sb = new StringBuilder();

		final ImportMediaFile imf = resource.getMediaFile();
		final OriginalFile of = imf.getOriginalFile();
		if (of != null) {
			sb.append("Imported original of converted asset");
		} else if (resource.isConverted()) {
			sb.append("Imported converted asset");
		} else {
			sb.append("Imported asset");
		}

		sb.append(" ").append(imf.getName());
		sb.append(" (").append(profile.getName()).append(")");

		return sb.toString();
	}

	/**
	 *
	 * Applies the saved metadata of the AssetResource to the VideoFile, after
	 * checking that all mandatory properties are present.
	 *
	 */
	void applyAssetMetadata(VideoFile asset, AssetResource resource, PssHibernateThreadContext ctxt, CustomFieldSet customAssetFields,
			boolean trustedSourcesOnly, ImportManager importManager) {

		// Copy metadata from the download info into the resource metadata
		if (resource.getInfo() != null) {
			// The download info is copied in first, so mandatory keys can be met by values from
			// the media itself.
			extractInfoMetadata(resource);
		}

		// Validate mandatory properties
		for (String key : resource.getMandatoryProperties()) {
			final String mappedKey = mappedKey(resource, key);

			Variant variant = null;
			if (mappedKey != null) {
				variant = resource.getMetadata().get(mappedKey, false);
			}
			if (variant == null) {
				variant = resource.getMetadata().get(key, trustedSourcesOnly);
			}
			if (variant == null) {
				variant = importManager.getFromUserMetadataFields(mappedKey, key);
			}

			if (variant == null) {
				throw new IllegalArgumentException(ui.formatString(UiBundle.Key.AssetImportErrorRequiredPropertyMissing, key, resource.getFilename()));
			}
		}

		// Apply fixed metadata
		applyFixedMetadata(asset, resource, ctxt, trustedSourcesOnly, importManager);
		// Apply custom metadata
		applyCustomMetadata(asset, resource, customAssetFields, trustedSourcesOnly, importManager);
	}

	/**
	 * Copy the start time and additional information of the download info into the
	 * resource metadata.
	 */
	void extractInfoMetadata(AssetResource resource) {
		// The start time is copied only when the media reported one.
		VideoDownloadInfo info = resource.getInfo();

		if (info.getStartTime() != null) {
			resource.getMetadata().put("import-start-time", Variant.timestamp(info.getStartTime()));
		}

		// The additional information goes into a separate metadata layer created under the name
		// "additional-info".
		Metadata metadata = resource.createMetadata(Paths.get("additional-info"), false /* processExternalFiles */);
		Map<String, Variant> additionalInformation = resource.getInfo().getAdditionalInformation();
		if (additionalInformation != null) {
			additionalInformation.forEach(metadata::put);
		}
	}

	/**
	 * Reverse lookup in the key map of the resource: returns the metadata key that
	 * is mapped to the given property, or null if there is none.
	 *
	 */
	String mappedKey(AssetResource resource, String actualKey) {
		// Key maps go from source key to property, so this returns the first source key whose
		// value is the property: with {"Officer" -> "import-operator"}, asking for
		// "import-operator" returns "Officer".
		if (resource.getKeyMap() != null) {
			for (Map.Entry<String, String> entry : resource.getKeyMap().entrySet()) {
				if (StringUtil.areEqual(actualKey, entry.getValue())) {
					return entry.getKey();
				}
			}
		}

		return null;
	}

	/**
	 * Looks through customFields in the asset and reconciles with stored metaData
	 * Metadata can be overidden by the user's global metadata.
	 *
	 */
	void applyCustomMetadata(CustomFieldHolder customFieldHolder, AssetResource resource, CustomFieldSet customFields, boolean trustedSourcesOnly,
			ImportManager importManager) {
		final Metadata resourceMetadata = resource.getMetadata();
		// Only visible, user-defined fields are filled; fields with no value anywhere are left
		// untouched.
		for (CustomField customField : customFields.getVisibleUserDefinedFields()) {
			Variant data = null;
			// Check if a mapping key for the field name exists
			final String mapped = mappedKey(resource, customField.getName());
			// A value under the mapped key is read without the trusted-sources restriction; the
			// plain field name respects it.
			if (mapped != null) {
				data = resourceMetadata.get(mapped, false);
			}

			if (data == null) {
				// Next check if the field name matches a contained metadata field
				data = resourceMetadata.get(customField.getName(), trustedSourcesOnly);
			}

			// Check if a global metadata value was set
			if (data == null) {
				data = importManager.getFromUserMetadataFields(mapped, customField.getName());
			}

			if (data != null) {
				// Every value is coerced to the field's type before it is stored.
				data = coerceVariantToField(customField, data, importManager);
				customFieldHolder.getProperties().put(customField, data);
			}
		}
	}

	Variant coerceVariantToField(CustomField fieldDef, Variant data, ImportManager importManager) {
		// Coercion keeps missing values and uses the import's time zone and the server locale.
		CustomFieldCoercerOptions options = new CustomFieldCoercerOptions().setKeepMissingValues(true).setZoneId(importManager.getZoneId());
		CustomFieldCoercer fieldCoercer = new CustomFieldCoercer(options);
		return fieldCoercer.coerceFromVariant(data, fieldDef, CFLocale.fromServerLocale(logic.getSettings().getServerLocale()));
	}

	void applyFixedMetadata(VideoFile asset, AssetResource resource, PssHibernateThreadContext ctxt, boolean trustedSourcesOnly,
			ImportManager importManager) {
		final PssUserOrGroup operator = applyFixedOperatorMetadata(resource, ctxt, trustedSourcesOnly, importManager);
		// The start time falls back to the file time recorded during the scan.
		Date startTime = applyFixedTimeMetadata(resource, "import-start-time", trustedSourcesOnly, importManager);
		// add file time, if start time is not specified
		if (startTime == null) {
			startTime = applyFixedTimeMetadata(resource, "import-file-time", trustedSourcesOnly, importManager);
		}
		final Date endTime = applyFixedTimeMetadata(resource, "import-end-time", trustedSourcesOnly, importManager);
		// Restriction can only be switched on here, never off.
		applyFixedRestrictedMetadata(asset, resource, trustedSourcesOnly);

		if (operator != null) {
			asset.setOperator(operator);
		}
		// The start time is passed twice and marked manual; no duration is given.
		if (startTime != null || endTime != null) {
			asset.updateTimes(startTime, startTime, endTime, true /* manual */, null /* durationMs */);
		}
	}

	/**
	 * Marks the asset as restricted if the (mapped) restricted property of the
	 * resource is true.
	 *
	 */
	private void applyFixedRestrictedMetadata(VideoFile asset, AssetResource resource, boolean trustedSourcesOnly) {
		// check to see if restricted was to be true
		Variant restricted = null;
		// The mapped key, when present, is read without the trusted-sources restriction.
		final String metaRestrictedKey = mappedKey(resource, "import-restricted"); // get any mapped restriction
																					// key
		if (metaRestrictedKey != null) {
			restricted = resource.getMetadata().get(metaRestrictedKey, false);
		}
		if (restricted == null) {
			// just take the most nested entry
			restricted = resource.getMetadata().get("import-restricted", trustedSourcesOnly);
		}
		if (restricted != null) {
			// The text is parsed as a boolean: true restricts, false changes nothing, and an
			// unparseable value fails only when restriction is mandatory.
			Boolean isRestricted = Variant.asBool(restricted.getText()).getBool();
			// finally! process restriction
			if (isRestricted != null && isRestricted) {
				asset.setRestricted(true);
			}
			// The mandatory check uses the mapped key name when one exists, otherwise
			// "import-restricted"; it is only reached when some value was found.
			if (isRestricted == null && resource.getMandatoryProperties()
					.contains(metaRestrictedKey != null ? metaRestrictedKey : "import-restricted")) {
				throw new IllegalArgumentException(ui.formatString(UiBundle.Key.AssetImportErrorUnableToProcessRequiredProperty,
						(metaRestrictedKey != null) ? metaRestrictedKey : "import-restricted"));
			}
		}
	}

	Date applyFixedTimeMetadata(AssetResource resource, String property, boolean trustedSourcesOnly, ImportManager importManager) {
		Instant dateTime = null;
		Variant dateTimeValue = null;
		final String metaDateTimeKey = mappedKey(resource, property);
		if (metaDateTimeKey != null) {
			dateTimeValue = resource.getMetadata().get(metaDateTimeKey, false);
		}
		if (dateTimeValue == null) {
			// just take the most nested entry
			dateTimeValue = resource.getMetadata().get(property, trustedSourcesOnly);
		}
		if (dateTimeValue != null) {
			// A timestamp value is used directly; text is parsed in the import's time zone.
			if (dateTimeValue.getTimestamp() != null) {
				dateTime = dateTimeValue.getTimestamp().toInstant();
			} else {
				dateTime = DateUtil.parseDateTime(dateTimeValue.getText(), importManager.getZoneId());
			}
		}
		// A missing or unparseable time fails only when the property, or its mapped key, is
		// mandatory; otherwise null is returned.
		if (dateTime == null && resource.getMandatoryProperties().contains(metaDateTimeKey != null ? metaDateTimeKey : property)) {
			throw new IllegalArgumentException(ui.formatString(UiBundle.Key.AssetImportErrorInvalidProperyDateTimeFormat,
					(metaDateTimeKey != null) ? metaDateTimeKey : property));
		}
		return (dateTime != null) ? Date.from(dateTime) : null;
	}

	/**
	 * Looks up the operator named by the (mapped) operator property of the
	 * resource, falling back to the logged in user.
	 */
	PssUserOrGroup applyFixedOperatorMetadata(AssetResource resource, PssHibernateThreadContext ctxt, boolean trustedSourcesOnly,
			ImportManager importManager) {
		PssUserOrGroup operator = null;
		Variant operatorValue = null;
		final String metaOperatorKey = mappedKey(resource, "import-operator");
		if (metaOperatorKey != null) {
			operatorValue = resource.getMetadata().get(metaOperatorKey, false);
		}
		if (operatorValue == null) {
			// just take the most nested entry
			operatorValue = resource.getMetadata().get("import-operator", trustedSourcesOnly);
		}
		if (operatorValue != null) {
			// A named operator is looked up by user name; a name that matches nobody gives null
			// rather than falling back.
			operator = ctxt.db.pssUsers.findUserByName(operatorValue.getText(), false);
		} else {
			// With no operator value at all, the logged-in user becomes the operator.
			operator = importManager.getLoggedInAs();
		}

		// A null operator is an error only when the operator property is mandatory.
		if (operator == null && resource.getMandatoryProperties().contains(metaOperatorKey != null ? metaOperatorKey : "import-operator")) {
			throw new IllegalArgumentException(ui.formatString(UiBundle.Key.AssetImportErrorNoOperatorRequiredProperty,
					(metaOperatorKey != null ? metaOperatorKey : "import-operator")));
		}
		return operator;
	}

	void createVideoAndMediaFiles(ImportJob importJob, String signature, Device source, PssHibernateThreadContext ctxt, PssUserOrGroup importOwner,
			AssetResource resource, boolean trustedSourcesOnly, ImportManager importManager) {
		// The import filename names the media file; the original and current names fall back to it
		// when empty.
		String importFilename = resource.getMetadata().getString("import-import-filename", trustedSourcesOnly);

		String originalFilename = resource.getMetadata().getString("import-original-filename", trustedSourcesOnly);

		// Check to see if an original filename is stored
		if (StringUtil.isEmpty(originalFilename)) {
			// Fall back to import file name
			originalFilename = importFilename;
		}

		String currentFilename = resource.getMetadata().getString("import-filename", trustedSourcesOnly);
		if (StringUtil.isEmpty(currentFilename)) {
			// Fall back to import file name
			currentFilename = importFilename;
		}

		// Add the ImportJob signature and an index to make the filename somewhat
		// unique. Should also be searchable.
		String filename = FileUtil.appendToFilename(FileUtil.sanitizeFilename(currentFilename), "_" + signature + "_" + importManager.getNextIndex());

		// Multi-file parts keep their plain sanitised name, under their sub-folder when they have
		// one, with no signature or index.
		if (resource.isMultiFileAsset()) {
			String subFolder = resource.getMetadata().getString("import-reference-subfolder-path", trustedSourcesOnly);
			filename = StringUtil.isNotEmpty(subFolder) ? FileUtil.sanitizeFilename(subFolder) + "/" + FileUtil.sanitizeFilename(currentFilename)
					: FileUtil.sanitizeFilename(currentFilename);
		}

		// The final name is written back so later stages use the same name.
		resource.getMetadata().put("import-filename", filename);

		long fileSize = resource.getMetadata().getLong("import-file-size", trustedSourcesOnly);
		// Allow extra space for files that will be converted
		if (resource.isConverted()) {
			// Converted files get 10% plus 8192 bytes extra: 1,000,000 bytes becomes 1,108,192.
			fileSize = (long) (fileSize * 1.1 + 8192);
		}

		ImportMediaFile importMediaFile = new ImportMediaFile(importFilename, fileSize);
		importJob.getMediaFiles().add(importMediaFile);
		resource.setMediaFile(importMediaFile);
		// The reference path is kept so cleanupImports can forget instead of delete.
		if (resource.isReferencedResource()) {
			importMediaFile.setReferencedSourcePath(resource.getMetadata().getString("import-reference-path", false));
		}

		final String antivirusMessage = resource.getAntivirusMessage();
		if (antivirusMessage != null) {
			importMediaFile.setAntivirusResult(resource.getAntivirusResult());
			importMediaFile.setErrorMessage(antivirusMessage);
			// A failed scan marks the media file FAILED, so reservation and import skip it.
			if (resource.getAntivirusResult() == ImportMediaFile.AntivirusResult.FAILED) {
				importMediaFile.setState(ImportMediaFile.ImportMediaFileState.FAILED);
			}
		}

		// Antivirus-failed resources get no video, original or asset records.
		if (!resource.isAntivirusFailed()) {
			boolean shouldFailImport = false;
			if (PssOptionalFeature.hasAntivirus() && logic.getSettings().getAntivirusPolicySettings().opswatEnabled) {
				importMediaFile.setAntivirusResult(resource.getAntivirusResult());
			}
			try {
				// Recovery data and multi-file resources create no plain video or original record.
				if (!resource.isRecoveryData() && !resource.isMultiFileAsset() && !resource.isMultiAssetRoot()) {
					// Process video files
					if (!resource.isOriginalCopyOfConvertedAsset()) {
						// An existing record with the same device and name is reused: a deleted or
						// incomplete one is revived, while a complete and live one fails hard
						// whatever the profile says.
						VideoFile videoOrMediaFile = ctxt.db.videoFiles.find(source, filename, true, false);
						boolean newVideo = false;
						if (videoOrMediaFile == null) {
							UUID recordingIdentifier = null;
							if (resource.getMetadata().get("import-recording-identifier", false) != null) {
								try {
									recordingIdentifier = UUID
											.fromString(resource.getMetadata().get("import-recording-identifier", false).getText());
								} catch (Throwable e) {
									LOG.error("Invalid recording identifier for %s", filename);
								}
							}
							videoOrMediaFile = new VideoFile(source, filename, originalFilename, DateUtil.getNow(), null, null,
									false, recordingIdentifier, 0, 0, importOwner);
							newVideo = true;
						} else if (videoOrMediaFile.getDeletionTimeStamp() == null && videoOrMediaFile.isFileSpaceObjectComplete()) {
							// An existing, imported and not deleted video file - we should skip this import
							shouldFailImport = true;
							throw new IllegalArgumentException(ui.formatString(UiBundle.Key.AssetImportErrorExistingVideoResurrectFail, filename));
						}
						// Both new and revived records start undeleted, with content not yet valid
						// or local; updateAssetMetadata sets those flags once the file has
						// arrived.
						videoOrMediaFile.setDownloadTimeStamp(DateUtil.getNow());
						videoOrMediaFile.setDeletionTimeStamp(null);
						videoOrMediaFile.setContentOkay(false);
						videoOrMediaFile.setContentLocal(false);
						if (newVideo) {
							ctxt.db.videoFiles.save(videoOrMediaFile);
						}
						importMediaFile.setVideoFile(videoOrMediaFile);
						// Log the earlier antivirus audit entry now that we have the VideoFile object
						logEarlierAntivirusEventIfRequired(resource, videoOrMediaFile);
					} else {
						// Process converted file
						VideoFile convertedVideo = resource.getParent().getMediaFile().getVideoFile();
						boolean newFile = false;
						if (convertedVideo != null) {
							OriginalFile original = ctxt.db.originalFiles.find(source, filename, true);
							if (original == null) {
								original = new OriginalFile(convertedVideo, filename, source);
								newFile = true;
							} else if (original.getDeletionTimeStamp() == null && original.isFileSpaceObjectComplete()) {
								// An existing, imported and not deleted original file - we should skip this
								// import
								shouldFailImport = true;
								throw new IllegalArgumentException(ui.formatString(UiBundle.Key.AssetImportErrorExistingOriginalVideoResurrectFail, filename));
							}
							original.setDeletionTimeStamp(null);
							// Downloading an original file so set audio stream index
							MediaFileConversionInfo mc = resource.getParent().getMediaConversion();
							if (mc != null) {
								original.setAudioStreamIndex(mc.audioStreamIndex);
							}
							if (newFile) {
								ctxt.db.originalFiles.save(original);
							}
							importMediaFile.setOriginalFile(original);
							// Log the earlier antivirus audit entry now that we have the VideoFile object
							logEarlierAntivirusEventIfRequired(resource, convertedVideo);
						}
					}
				}

				if (resource.isMultiAssetRoot()) {
					// The root's video file is flagged multi-file, and its file set is kept on the
					// resource for the analysis in importMultiFileVideo.
					VideoFile videoFile = logic.videoLogic().saveOrGetVideoFileForLocalFileName(source, filename, true);
					videoFile.setMultiFile(true);
					importMediaFile.setVideoFile(videoFile);
					resource.setAssetFiles(videoFile.getFiles());
				}

				if (resource.isMultiFileAsset()) {
					VideoFile rootVideo = null;
					AssetResource rootResource = resource.getMultiAssetRoot();
					if (rootResource != null) {
						rootVideo = rootResource.getMediaFile().getVideoFile();
					}

					// Parts need the root's video file; without it the part fails with an
					// exception.
					if (rootVideo != null) {
						VideoFile videoFile = ctxt.db.videoFiles.get(rootVideo);
						Set<AssetFile> assets = videoFile.getFiles();
						final String finalFilename = filename;
						AssetFile existingAsset = assets.stream().filter(a -> a.getName().equals(finalFilename)).findFirst().orElse(null);

						// A part whose name is already in the root's files creates no new
						// AssetFile, and its media file then has no asset file.
						if (existingAsset == null) {
							AssetFile assetFile = new AssetFile(rootVideo, filename, fileSize);
							assets.add(assetFile);
							ctxt.db.assetFiles.save(assetFile);

							importMediaFile.setAssetFile(assetFile);
						}

					} else {
						throw new IllegalArgumentException("Unable to find root video for multi-file asset");
					}
				}
			} catch (Throwable e) {
				LOG.error(e, "Problem creating video and media files.");
				importMediaFile.setErrorMessage(e.getLocalizedMessage());
				importMediaFile.setState(ImportMediaFile.ImportMediaFileState.FAILED);
				// Duplicate-asset errors always propagate; other errors propagate only when the
				// profile fails on file failure, otherwise the file just stays FAILED.
				if (shouldFailImport || importJob.getProfile().getProfile().shouldFailOnFileFailure()) {
					throw e;
				}
			}
		}
	}

	private void logEarlierAntivirusEventIfRequired(AssetResource resource, VideoFile affectedVideoFile) {
		// The audit entry built during the scan is written only now, because it needs the affected
		// video file.
		final AuditEntry antivirusAudit = resource.getAntivirusAuditEntry();
		if (antivirusAudit != null) {
			antivirusAudit.setAffectedVideoFile(affectedVideoFile);
			logic.log(antivirusAudit);
		}
	}

	@Override
	public void cleanupImports(ImportManager importManager) {
		final ImportJob importJob = importManager.getImportJob(false);
		final ImportTemp importTemp = importManager.getImportTemp();
		cleanupImports(importTemp, importJob, importManager);
	}

	/**
	 * Temp storage is cleaned first and its errors are logged only, so the job's files are still
	 * handled.
	 */
	public void cleanupImports(ImportTemp importTemp, ImportJob importJob, ImportManager importManager) {
		if (importTemp != null) {
			try {
				logic.importLogic().cleanupTempStorage(importTemp);
			} catch (Throwable e) {
				LOG.error(e, "Problem cleaning up import temp storage %s", importTemp.getSignature());
			}
		}

		if (importJob == null) {
			return;
		}

		// A FAILED job cleans up every media file; otherwise only files that did not complete but
		// already have records are cleaned.
		final boolean shouldDelete = (importJob.getState() == ImportJob.ImportJobState.FAILED);
		// Check all the import media files and unreserve any space
		final List<DeviceFile> videosForDeletion = new ArrayList<>();
		final List<DeviceFile> videosToForget = new ArrayList<>();
		for (ImportMediaFile mediaFile : importJob.getMediaFiles()) {
			try {
				DeviceFile videoFile = mediaFile.getVideoFile();
				DeviceFile originalFile = mediaFile.getOriginalFile();

				if (shouldDelete
						|| (mediaFile.getState() != ImportMediaFile.ImportMediaFileState.COMPLETED && (videoFile != null || originalFile != null))) {
					if (videoFile != null) {
						// A referenced file without an imported original is forgotten rather than
						// deleted; an original is deleted unless the file was referenced.
						if (mediaFile.getReferencedSourcePath() != null && originalFile == null) {
							// Referenced files without an imported original are forgotten rather than
							// deleted
							videosToForget.add(videoFile);
						} else {
							videosForDeletion.add(videoFile);
						}

					}
					if (originalFile != null) {
						if (mediaFile.getReferencedSourcePath() == null) {
							videosForDeletion.add(originalFile);
						} else {
							videosToForget.add(originalFile);
						}
					}

					// Links are cleared so the job no longer points at records being removed.
					mediaFile.setVideoFile(null);
					mediaFile.setOriginalFile(null);

				}
			} catch (Throwable e) {
				LOG.error(e, "Error deleting/unreserving space for %s", mediaFile.getName());
			}
		}

		if (!videosToForget.isEmpty()) {
			// deleteDeviceFiles returns the files it could not handle; anything returned is logged
			// as an error for the job.
			if (!logic.deleteDeviceFiles(videosToForget, AuditSession.SYSTEM, true /* forget */).isEmpty()) {
				LOG.error("Error deleting assets for import: %s", importJob.getSignature());
			}
		}

		if (!videosForDeletion.isEmpty()) {
			if (!logic.deleteDeviceFiles(videosForDeletion, AuditSession.SYSTEM, false /* forget */).isEmpty()) {
				LOG.error("Error deleting assets for import: %s", importJob.getSignature());
			}
		}
	}

	@Override
	public PssUserOrGroup validateUser(ImportProfile profile, PssUserOrGroup pssUser) {
		PssUserOrGroup importOwner = null;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			String owner = profile.getProfile().owner;
			// A profile owner that matches no user falls back to the given user without an error.
			if (owner != null) {
				importOwner = ctxt.db.pssUsers.findUserByName(owner, false);
			}

			if (importOwner == null) {
				importOwner = pssUser;
			}
		}
		return importOwner;
	}

	@Override
	public void antivirusScan(AssetResource resource, ImportManager importManager) throws Throwable {
		opswatScanner.scan(resource, importManager);
	}

	@Override
	public OpswatConfigValidateResult validateOpswat() {
		return opswatScanner.validate();
	}

	@Override
	public OpswatScanner.OpswatConnectionStateInfo getOpswatConnectionState() {
		return opswatScanner.getConnectionState();
	}

	/**
	 * Extracts metadata for a single file. This can be additional metadata
	 * contained in a sidecar file or the metadata contained in the wrapping video
	 * format.
	 *
	 * During this phase, files that are referenced in other files are also
	 * extracted. This could involve reading zip files as well as additional sidecar
	 * files.
	 *
	 * @throws Throwable
	 */
	@Override
	public void extractMetadata(AssetResource resource, ImportManager importManager) throws Throwable {
		if (resource == null) {
			resource = importManager.getRootResource();
		}

		if (resource.isContainer()) {
			for (AssetResource childResource : resource.getChildren()) {
				extractMetadata(childResource, importManager);
			}
		}

		// Children are handled first; directories, antivirus failures and referenced files in
		// multi-asset profiles get no metadata of their own.
		if (resource.isDir() || (resource.isAntivirusFailed()) || (resource.isReferencedResource() && importManager.getImportProfile().getProfile().isMultiAsset())) {
			return;
		}

		try {

			// The loader is chosen by both file type and file suffix.
			MetadataLoader loader = getMetadataLoader(resource.getFileType(), FileUtil.getSuffix(resource.getFilename(), '.'));
			loader.loadMetadata(resource, importManager);

		} catch (Throwable e) {
			LOG.error(e, "Problem loading metadata for '%s'.", resource.getFilename());
			// Load errors fail the import only when the profile says so; otherwise the file goes
			// on without that metadata.
			if (importManager.getImportProfile().getProfile().shouldFailOnFileFailure()) {
				throw e;
			}
		}

	}

	MetadataLoader getMetadataLoader(PssFileType fileType) {
		return MetadataLoaderFactory.getLoader(fileType, null);
	}

	MetadataLoader getMetadataLoader(PssFileType fileType, String suffix) {
		return MetadataLoaderFactory.getLoader(fileType, suffix);
	}

	/**
	 * Resolve the referencing of the metadata to the media files and between the
	 * metadata files. For example, it the media file has a sidecar then the sidecar
	 * metadata can be applied to the media file. As well as the global metadata to
	 * the media.
	 *
	 *
	 */
	@Override
	public void mapReferences(AssetResource resource, ImportManager importManager) {
		if (resource == null) {
			resource = importManager.getRootResource();
		}

		// Makes the walk safe to repeat and stops loops between resources.
		if (resource.isMapped()) {
			return;
		}

		// Flag this resource as mapped even though we have not completed. This is to
		// avoid
		// reprocessing of this resource if loops exist.
		resource.setMapped(true);

		if (resource.isContainer()) {
			for (AssetResource childResource : resource.getChildren()) {
				mapReferences(childResource, importManager);
			}
		}

		// Multi-asset profiles do no reference mapping, but nested resources are still flagged as
		// mapped.
		if (resource.isDir() || resource.isAntivirusFailed() || importManager.getImportProfile().getProfile().isMultiAsset()) {
			return;
		}

		// Media files gain the global metadata and their sidecars as references; metadata files
		// get neither but are still merged.
		if (!resource.isMetadata()) {
			if (importManager.hasGlobalMetadata()) {
				resource.getReferences().add(importManager.getGlobalMetadata());
			}
			locateSidecarResources(resource);
		}
		resource.mergeMetadata(importManager.getImportProfile(), importManager.getGlobalMetadata());

	}

	@Override
	public void computeRequiredConversion(AssetResource resource, ImportManager importManager, ImportProgressHelper progress)
			throws IOException, InterruptedException, ImportManager.ImportError {
		final List<AssetResource> resourcesToCompute = new ArrayList<>();
		// All resources are collected first so the latch can be sized before any task starts.
		findResourceRequiringComputeRequiredConversion(resource, importManager, resourcesToCompute);
		if (!resourcesToCompute.isEmpty()) {
			progress.setTotalCount(resourcesToCompute.size());

			importManager.reportProgress(progress, 0);
			CountDownLatch latch = importManager.getTasksLatch(resourcesToCompute.size());
			List<String> errors = new ArrayList<>();
			AtomicInteger count = new AtomicInteger();

			resourcesToCompute.forEach(resourceToCompute -> {
				try {
					computeAssetConversion(resourceToCompute, importManager, result -> {
						if (result.failed()) {
							errors.add(result.cause().getMessage());
						}
						importManager.reportProgress(progress, count.incrementAndGet());
						latch.countDown();
					});
				} catch (Exception e1) {
					errors.add(e1.getMessage());
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				// A shutdown arrives as a subtype of InterruptedException and gets its own
				// message; other interrupts are reported as an interrupted import.
				errors.add(e instanceof CountDownLatchWithShutdown.ShutdownException ? ui.getString(UiBundle.Key.AssetImportErrorShutdownDuringImport)
						: ui.formatString(UiBundle.Key.AssetImportErrorImportInterrupted, e.getMessage()));
				Thread.currentThread().interrupt();
			}

			if (!errors.isEmpty()) {
				// Only the first error is reported, wrapped in the conversion error message.
				String message = ui.formatString(UiBundle.Key.AssetImportErrorComputingConversion, errors.get(0));
				LOG.error(message);
				throw new ImportManager.ImportError(message);
			}

		}
	}

	public void findResourceRequiringComputeRequiredConversion(AssetResource resource, ImportManager importManager, List<AssetResource> resourcesToCompute)
			throws IOException, InterruptedException {
		if (resource == null) {
			resource = importManager.getRootResource();
		}

		// Set before any recursion, so repeated or looping visits do nothing.
		if (resource.isComputed()) {
			return;
		}

		// Flag this resource as computed even though we have not completed. This is to
		// avoid
		// reprocessing of this resource if loops exist.
		resource.setComputed(true);

		// Multi-file asset should not have computed conversion
		// Goes straight to import
		if (importManager.getImportProfile().getProfile().isMultiAsset()) {
			// In multi-asset profiles this returns before visiting children, so nothing is
			// collected and no probes run.
			return;
		}

		// Process children first
		if (resource.isContainer()) {
			for (AssetResource childResource : resource.getChildren()) {
				findResourceRequiringComputeRequiredConversion(childResource, importManager, resourcesToCompute);
			}
		}

		// Only files selected for import that passed antivirus are probed; children are collected
		// before their parent.
		if (resource.isDir() || (!resource.shouldImport()) || (resource.isAntivirusFailed())) {
			return;
		}

		resourcesToCompute.add(resource);
	}

	void locateSidecarResources(AssetResource resource) {
		if (resource.shouldProcess()) {

			// The default pattern finds the common sidecar types next to the media: for "clip.mp4"
			// it becomes "clip.{xmp,xml,properties,json,txt,pssdrecinf}", which also matches
			// "CLIP.XML" after lowercasing.
			String sidecarPattern = (resource.getFileFilter() != null && resource.getFileFilter().sidecarPattern != null) ? resource.getFileFilter().sidecarPattern
					: "<filename>.{xmp,xml,properties,json,txt,pssdrecinf}";
			if (sidecarPattern != null) {

				// Make sure we escape the filename so we don't inadvertently find sidecars for
				// an unrelated file
				String filename = FileUtil.stripFileSuffix(resource.getFilename());
				// The base name is quoted as a glob literal, so characters such as "*" or "[" in a
				// file name are not read as wildcards.
				sidecarPattern = sidecarPattern.replaceAll("<filename>", Matcher.quoteReplacement(StringUtil.quoteGlobLiteral(filename)));

				FileSystem fs = resource.getPath().getFileSystem();
				PathMatcher matcher = fs.getPathMatcher("glob:" + sidecarPattern.toLowerCase());
				// Sidecars are searched only among the resource's siblings; each match is flagged
				// as a sidecar and added to the references.
				for (AssetResource res : resource.getParent().getChildren()) {
					if (!res.isDir() && matcher.matches(Paths.get(res.getFilename().toLowerCase()))) {
						res.setSidecar(true);
						resource.getReferences().add(res);
						LOG.info("Found sidecar (%s) for '%s'", res.getFilename(), resource.getFilename());
					}
				}
			}
		}
	}

	@Override
	public void failImportJob(ImportJob importJob, Throwable error, ImportManager importManager) {
		failImportJob(importJob, error, false, importManager);
	}

	/**
	 * Update the status and error message of an import
	 */
	@Override
	public void failImportJob(ImportJob importJob, Throwable error, boolean failedDuringPostProcess, ImportManager importManager) {
		// The error is logged even when no job record exists to update.
		if (error != null) {
			LOG.error(error, "failImportJob");
		}

		// Only a job that has been saved, and still exists, is updated.
		if (importJob != null && importJob.getId() != null) {
			ImportJob job = null;
			try (PssHibernateThreadContext ctxt = logic.getContext()) {
				job = ctxt.db.importJobs.get(importJob);
				if (job != null) {
					String message = ExceptionUtil.getSanitisedMessage(error, null);
					job.setLastFailedTimeStamp(DateUtil.getNow());

					// remove the profile, only if this was a manual import
					if (!job.isAutomatic()) {
						job.setProfile(null);
					}

					// The first error wins: a job that already has a message keeps its state and
					// message, and the new error is only logged.
					if (job.getErrorMessage() == null) {
						job.setState(failedDuringPostProcess ? ImportJob.ImportJobState.POST_PROCESS_FAILED : ImportJob.ImportJobState.FAILED);
						job.setErrorMessage(message);

					} else {
						LOG.info("Import job '%s' is already in a failed state. New error is : %s", importJob.getSignature(), message);
					}
					// A warning is added on every call, even for a job that had already failed.
					addWarning(importManager, job);
					ctxt.db.importJobs.update(job);
				}

				ctxt.commit();
			}
			// Audit and notification happen after the commit, only when the job was found.
			if (job != null) {
				auditLogError(importManager, job, error);
				logic.importLogic().notifyJobUpdated(job);
			}
		}
	}

	private void addWarning(ImportManager importManager, ImportJob job) {
		// An automatic import that failed while writing its confirmation files gets a separate
		// warning type.
		ImportFailWarning err = (failedToGenerateAutoConfirmFiles(importManager, job)) ? ImportFailWarning.buildAutoFilesFail(job)
				: ImportFailWarning.buildFail(job);
		logic.addWarning(err);
	}

	private void auditLogError(ImportManager importManager, ImportJob job, Throwable error) {
		AuditEntry.EventType event = (failedToGenerateAutoConfirmFiles(importManager, job)) ? AuditEntry.EventType.ASSET_AUTO_IMPORT_ERROR_GENERATING_CONFIRMATION_FILES
				: AuditEntry.EventType.ASSET_IMPORT_FAILED;
		// For confirmation-file failures the error's own message is audited; in every other case
		// the text is "Import Failed".
		String message = failedToGenerateAutoConfirmFiles(importManager, job) && error != null && StringUtil.isNotEmpty(error.getMessage()) ? error.getMessage()
				: "Import Failed";
		logic.log(AuditLog.importEvent(event, importManager.getAuditSession(), message, null /* deviceFile */, job));
	}

	private static boolean failedToGenerateAutoConfirmFiles(ImportManager importManager, ImportJob job) {
		return job.isAutomatic() && importManager.getState().equals(ImportManager.ImportState.GENERATE_AUTO_IMPORT_CONFIRMATION);
	}

	/**
	 * Post process the import job by cleaning up the import source dir, update the
	 * completion date and set the status
	 */
	@Override
	public void postProcess(ImportJob importJob, ImportProfile importProfile, ImportManager importManager) throws IOException, UiBundle.Exception {
		if (importProfile != null) {
			// Clean up the import source directory based on the ImportProfile
			try {
				final ImportProfileAdto.ImportCleanupMode cleanupMode;
				// Automatic profiles never leave the source in place: an unset or NONE mode is
				// treated as RENAME.
				if (importProfile.isAutomatic() && (importProfile.getProfile().cleanupMode == null || importProfile
						.getProfile().cleanupMode == ImportProfileAdto.ImportCleanupMode.NONE)) {
					LOG.warn("Cleanup mode for automatic profile '%s' is NONE. Using RENAME instead.", importProfile.getName());
					cleanupMode = ImportProfileAdto.ImportCleanupMode.RENAME;
				} else {
					cleanupMode = (importProfile.getProfile().cleanupMode != null) ? importProfile.getProfile().cleanupMode
							: ImportProfileAdto.ImportCleanupMode.NONE;
				}

				final Path sourceFullPath = Paths.get(importJob.getSourcePath());
				final Path path = sourceFullPath.getFileName();
				// A missing source directory skips cleanup but the job is still completed below.
				if (Files.exists(sourceFullPath)) {
					switch (cleanupMode) {
					case MOVE -> moveImportSourceDirectory(importJob, importProfile, sourceFullPath, path);
					case DELETE -> deleteImportSourceDirectory(sourceFullPath);
					case RENAME -> renameImportSourceDirectory(importJob, importProfile, sourceFullPath, path);
					default -> {
					}
					}
				} else {
					LOG.info("Import path '%s' does not exist. Nothing to clean up.", sourceFullPath);
				}

				// The job is completed, its profile cleared and the completion audited in one
				// transaction.
				try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {
					importJob.setState(ImportJob.ImportJobState.COMPLETED);
					importJob.setProfile(null);
					importJob.setJobCompletionTimeStamp(DateUtil.getNow());
					ctxt.db.importJobs.update(importJob);
					logic.auditLogic().logAudit(AuditEntryBuilder.create(importManager.getAuditSession()).withAffectedImportJob(importJob),
							AuditTemplateType.ASSET_IMPORT_COMPLETE);
					ctxt.commit();
				}
			} catch (IOException | UiBundle.Exception e) {
				LOG.error(e, "Error post-processing import job (%s). The import may not have been archived.", importJob.getSignature());
				throw e;
			}
		}
	}

	void renameImportSourceDirectory(ImportJob importJob, ImportProfile importProfile, Path sourceFullPath, Path path) throws IOException {
		// Renaming stays in the source's parent; only the last element of archivePath is used as
		// the name template, or the default name when none is set.
		Path archiveRenamedPath = Paths.get(sourceFullPath.getParent().toString(),
				processedArchiveLocation(StringUtil.isEmpty(importProfile.getProfile().archivePath) ? null
						: Paths.get(importProfile.getProfile().archivePath).getFileName().toString(), importJob, DateUtil.getNow()));
		// A name clash is resolved once by appending "_<signature>"; the new name is not checked
		// again.
		if (Files.exists(archiveRenamedPath)) {
			archiveRenamedPath = Paths.get(archiveRenamedPath.toString() + "_" + importJob.getSignature());
			LOG.info("A directory with the name %s already exists in the archive location. Appending import signature to name : %s", path.toString(),
					archiveRenamedPath.getFileName().toString());
		}
		LOG.info("Renaming import dir : %s -> %s", sourceFullPath.toString(), archiveRenamedPath.toString());
		FileUtil.moveDir(sourceFullPath, archiveRenamedPath, LOG);
	}

	void deleteImportSourceDirectory(Path sourceFullPath) throws IOException {
		LOG.info("Removing import dir : %s", sourceFullPath.toString());
		FileUtils.deleteDirectory(sourceFullPath.toFile());
	}

	void moveImportSourceDirectory(ImportJob importJob, ImportProfile importProfile, Path sourceFullPath, Path path) throws IOException, UiBundle.Exception {
		// MOVE needs an archive path; without one a localized UiBundle.Exception is thrown.
		if (StringUtil.isEmpty(importProfile.getProfile().archivePath)) {
			throw new UiBundle.Exception(ui.getString(UiBundle.Key.AssetImportErrorArchivePathNotSet), UiBundle.Key.AssetImportErrorArchivePathNotSet);
		}
		// The archive base path has its tokens filled in, and the source directory keeps its own
		// name beneath it.
		Path archiveBasePath = Paths.get(processedArchiveLocation(importProfile.getProfile().archivePath, importJob, DateUtil.getNow()));
		Path archiveCopyPath = Paths.get(archiveBasePath.toString(), path.toString());
		LOG.info("Moving to archive : %s -> %s", path.toString(), archiveBasePath.toString());
		try {
			// An existing archive directory is fine; it is reused.
			Files.createDirectories(archiveBasePath);
		} catch (FileAlreadyExistsException e) {
			// Do nothing everything is fine
		}
		if (Files.exists(archiveCopyPath)) {
			archiveCopyPath = Paths.get(archiveCopyPath.toString() + "_" + importJob.getSignature());
			LOG.info("A directory with the name %s already exists in the archive location. Appending import signature to name : %s", path.toString(),
					archiveCopyPath.getFileName().toString());
		}
		FileUtil.moveDir(sourceFullPath, archiveCopyPath, LOG);

	}

	/**
	 * Sets the owner by extracting it from the Profile or the global Metadata
	 */
	@Override
	public void extractOwnerFromMetadata(ImportJob importJob, ImportManager importManager) {
		// Precedence, lowest first: the profile's "import-owner" property, then the profile owner,
		// then the global metadata's "import-owner", which overrides both.
		String owner = null;

		if (importManager.getImportProfile() != null) {
			if (importManager.getImportProfile().getProfile().owner != null) {
				owner = importManager.getImportProfile().getProfile().owner;
			}

			if (owner == null) {
				if (importManager.getImportProfile().getProfile().properties != null) {
					owner = importManager.getImportProfile().getProfile().properties.get("import-owner");
				}
			}
		}

		if (importManager.hasGlobalMetadata()) {
			Variant varOwner = importManager.getGlobalMetadata().getMetadata().get("import-owner", false);
			if (varOwner != null) {
				owner = varOwner.getText();
			}
		}

		if (owner != null) {
			setOwner(importJob, owner);
		}
	}

	void setOwner(ImportJob importJob, String owner) {
		PssUserOrGroup importOwner = null;
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			// The name may match a user or a group.
			importOwner = ctxt.db.pssUsersAndGroups.findByName(owner, false);

			if (importOwner != null) {
				importJob.setOwner(importOwner);
				ctxt.db.importJobs.update(importJob);
			}

			ctxt.commit();
		}
		// An unknown owner throws only after the transaction has been committed and closed.
		if (importOwner == null) {
			throw new IllegalArgumentException(ui.formatString(UiBundle.Key.AssetImportErrorInvalidUserOwner, owner));
		}
	}

	/**
	 * Replaces the {name}, {sign}, {year}, {month} and {day} tokens of the archive
	 * location. Without an archive location, a name is built from the source
	 * directory, the signature and the date.
	 */
	String processedArchiveLocation(String archiveLocation, ImportJob job, Date date) {
		if (StringUtil.isEmpty(archiveLocation)) {
			// The default name is "<source dir name>_<signature>_" followed by the date as
			// yyyyMMddHHmmss in the system time zone.
			final String location = Paths.get(job.getSourcePath()).getFileName().toString() + "_" + job.getSignature() + "_"
					+ DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.systemDefault()).format(date.toInstant());
			LOG.warn("'archiveLocation' not configured. Defaulting to '%s'", location);
			return location;
		}

		// Each token is replaced everywhere: "{name}/{year}/{month}" for a source named "batch1"
		// gives "batch1/", then the four-digit year, "/", and the two-digit month.
		String location = archiveLocation.replaceAll("\\{name}", Paths.get(job.getSourcePath()).getFileName().toString());
		location = location.replaceAll("\\{sign}", job.getSignature());
		location = location.replaceAll("\\{year}", String.format("%tY", date));
		location = location.replaceAll("\\{month}", String.format("%tm", date));
		location = location.replaceAll("\\{day}", String.format("%td", date));

		return location;
	}

	void maybeSkipCompletedRecoveryFile(AssetResource resource) {
		try {
			// An IllegalStateException here means the file was already recovered, and it is kept
			// out of processing.
			logic.importLogic().validatedRecoveredImport(resource.getFilename());
		} catch (IllegalStateException e) {
			LOG.info("Skipping already recovered import : %s", resource.getFilename());
			resource.setShouldProcess(false);
		}
	}

	@Override
	public void processTimestamp(ImportJob importJob, List<AssetResource> resources, ImportManager importManager) throws Throwable {

		for (AssetResource resource : resources) {
			// Resources with no media file, or a FAILED one, are skipped without a timestamp.
			if (resource.getMediaFile() != null && resource.getMediaFile().getState() != ImportMediaFile.ImportMediaFileState.FAILED) {
				// only add timestamp to supported asset types
				if (isFormatSupported(resource)) {
					VideoFile videoFile;
					byte[] videoFileDigest;
					try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {

						// A media file whose video was never saved cannot be timestamped, so the
						// file is marked FAILED, with a message, and the loop continues.
						if (resource.getMediaFile().getVideoFile() == null || resource.getMediaFile().getVideoFile().getId() == null) {
							LOG.error("Trusted timestamp - Videofile was not saved to the db, cannot timestamp the file, failing import");
							if (resource.getMediaFile().getState() != ImportMediaFile.ImportMediaFileState.FAILED) {
								resource.getMediaFile().setState(ImportMediaFile.ImportMediaFileState.FAILED);
								resource.getMediaFile().setErrorMessage("Trusted timestamp generation failed, no file found");
							}
							continue;
						}

						videoFile = ctxt.db.videoFiles.get(resource.getMediaFile().getVideoFile());
						// Throw exception as there is nothing to process, something unexpected occured
						if (videoFile == null) {
							LOG.info("No video file found for resource %s", resource);
							throw new RuntimeException("Could not process timestamp for provided video file - video file does not exist");
						}

						// Converted files are stamped with the original's digest
						// (DOWNLOAD_ORIGINAL); all others use the DOWNLOAD digest written by
						// updateAssetMetadata.
						if (resource.getMediaConversion() == null) {
							videoFileDigest = videoFile.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD).digest;
						} else {
							videoFileDigest = videoFile.findDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD_ORIGINAL).digest;
						}
					}
					// Once the hash has been retrieved, request a trusted timestamp for it
					final TimestampService timestampService = new TimestampService(logic);
					final VideoFileTrustedTimestamp timestamp = timestampService.generateTimestamp(videoFile.getName(), videoFileDigest);

					// We persist the timestamp in the database
					try (PssHibernateThreadContext ctxt = logic.getContext()) {
						final VideoFile updatedVideoFile = ctxt.db.videoFiles.get(videoFile);
						updatedVideoFile.addTrustedTimestamps(timestamp);
						ctxt.commit();
					}
				} else {
					LOG.warn("Trusted timestamp - File not supported: %s, type: %s", resource.getFilename(), resource.getFileType());
				}
			}
		}

		// One audit entry covers the whole job, however many files were stamped.
		logic.log(AuditLog.importEvent(AuditEntry.EventType.ASSET_TIMESTAMP_CREATE, importManager.getAuditSession(), "Timestamp Created", null, importJob));
	}

	private boolean isFormatSupported(AssetResource resource) {
		// Digest-only files qualify only with these suffixes, compared case-sensitively.
		final List<String> suffixMatch = Arrays.asList(".pdf", ".docx", ".csv");
		// MP4, JPEG, BMP and MP3 always qualify; every other type is unsupported.
		boolean supported = switch (resource.getFileType()) {
		case MP4, JPEG, BMP, MP3 -> true;
		case DIGEST_ONLY -> suffixMatch.stream().anyMatch(resource.getFilename()::endsWith);
		default -> false;
		};
		return supported;
	}

	/**
	 * If the user specifies a force audio or video stream disposition - force the
	 * encoding of that track
	 */
	private void applyForceAudioOrVideoTranscodeIfRequired(AssetResource resource, MediaFileConversionInfo conversion) {
		// A disposition set on the file filter replaces the probe's value; with no filter the
		// probe's values stay.
		if (resource.getFileFilter() != null) {
			if (resource.getFileFilter().forceAudioStreamDisposition != null) {
				conversion.audio = resource.getFileFilter().forceAudioStreamDisposition;
			}

			if (resource.getFileFilter().forceVideoStreamDisposition != null) {
				conversion.video = resource.getFileFilter().forceVideoStreamDisposition;
			}
		}
	}

}
