/*
 * Builds the data for import confirmation and commit files, and reads export confirmation files
 * back. HelperInfo bundles the job, profile, resources and incidents.
 * checkFreemarkerAndSetAutoImportFiles asks the profile whether such files are wanted. If so, it
 * fills an ImportModel from the job, its incidents, the export confirmation path, the imported
 * media and resource metadata, and createImportCommitAndConfirmFiles then writes the files.
 * Separately, an export confirmation JSON is parsed for a signature and an optional media UUID,
 * and that UUID is mapped onto the first importable media or zip resource. Every method is static;
 * the only shared state is one GsonBuilder.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.AssetResource;
import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.importer.profile.FileFilterAdto;
import com.albenex.pss.manager.export.xmp.VideoFileTemplateModel;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.GsonBuilder;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class AutoImportDelegate {

	private static final Log LOG = Log.makeLog();

	/**
	 * Key names used in the export confirmation JSON; the parser reads the signature with the same
	 * literal "signature".
	 */
	public static final String INSERTED_SIGNATURE = "signature";
	public static final String INSERTED_MEDIA_UUID = "mediaUuid";

	/**
	 * The confirm file is written only when both its path and its rendered contents are present.
	 * The commit file is written after it whenever a commit path is present. Both file names are
	 * built from the job signature, and nothing is written when the profile asks for neither.
	 */
	static void createImportCommitAndConfirmFiles(HelperInfo info) throws IOException, TemplateException {

		ImportConfirmationFilesToWrite importConfirmationFiles = checkFreemarkerAndSetAutoImportFiles(info);
		if (importConfirmationFiles.needsWrite()) {
			if (importConfirmationFiles.confirmPath.isPresent() && importConfirmationFiles.confirmContents.isPresent()) {
				String destination = ImportConfirmationDelegate.buildFilePath(importConfirmationFiles.confirmPath.get(), info.importJob.getSignature());
				ImportConfirmationDelegate.writeConfirmFile(destination, importConfirmationFiles.confirmContents.get());
			}
			if (importConfirmationFiles.commitPath.isPresent()) {
				String destination = ImportConfirmationDelegate.buildFilePath(importConfirmationFiles.commitPath.get(), info.importJob.getSignature());
				ImportConfirmationDelegate.writeCommitFile(destination);
			}
		}

	}

	/**
	 * Fills the builder from the job fields and adds one incident per incident resource. It then
	 * adds the export confirmation path, the imported media and the per-resource metadata in that
	 * order; the media step opens a read-only database context.
	 */
	static ImportModel formImportModelForTemplate(HelperInfo info) throws IOException {

		ImportModel model = ImportModel.builder()
				.withImportId(info.importJob.getId())
				.withImportProfile(info.profile)
				.withJobCompletionTimeStamp(info.importJob.getJobCompletionTimeStamp())
				.withImportSignature(info.importJob.getSignature())
				.withSourcePath(info.importJob.getSourcePath())
				.withPublicWebUri(info.publicWebUri);

		for (AssetResource assetResource : info.incidents) {
			model.withIncident(assetResource.getIncident());
		}

		insertExportConfirmationInfo(model, info.resources, info.profile);
		insertMediaIntoModel(info.importJob, info.logic, model);
		insertResourceMetadataIntoModel(info.profile, info.resources, model);

		return model;
	}

	private static void insertExportConfirmationInfo(ImportModel model, List<AssetResource> resources,
			ImportProfile profile) throws IOException {

		// Picks the first plain file (not a container, not a directory, not matching a sidecar
		// pattern) whose path ends in ".exportconfirmation". Without one, the model gets no export
		// confirmation and only a warning is logged.
		Optional<Path> pathToFile = resources.stream().filter(assetResource -> !assetResource.isContainer())
				.filter(assetResource -> isNotSideCar(assetResource, profile.getProfile().filters))
				.filter(AutoImportDelegate::isExportConfirmationFile).filter(assetResource -> !assetResource.isDir())
				.map(assetResource -> assetResource.getPath()).findFirst();

		if (pathToFile.isPresent()) {
			model.withExportConfirmation(pathToFile.get());
		} else {
			LOG.warn(
					"No export confirmation file found in imported resources. 'exportJobSignature' will be unavailable.");
		}
	}

	static boolean isExportConfirmationFile(AssetResource resource) {
		return resource.getPath().toString().endsWith(".exportconfirmation");
	}

	/**
	 * Exposes media files to freemarker template. The template has to guard type.
	 */
	private static void insertMediaIntoModel(ImportJob importJob, Logic logic, ImportModel model) {

		// The job is loaded again inside a read-only context, so its media files and their video
		// data come from that session. Media in state NOT_IMPORTED are left out.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {

			ImportJob job = ctxt.db.importJobs.get(importJob);

			job.getMediaFiles().stream() //
					.filter(file -> !file.getState().equals(ImportMediaFile.ImportMediaFileState.NOT_IMPORTED)) //
					.forEach(importMediaFile -> {
						try {
							// The video fix value may be null, so it is wrapped in an Optional. An
							// IOException is logged and rethrown unchecked, which stops the loop
							// and fails model building.
							model.withMedia(importMediaFile, Optional
									.ofNullable(VideoFileTemplateModel.getFix(ctxt, importMediaFile.getVideoFile())));
						} catch (IOException e) {
							LOG.error(e, "Failure parsing data for template: %s", e);
							throw new RuntimeException(e);
						}
					});
		}
	}

	private static void insertResourceMetadataIntoModel(ImportProfile importProfile, List<AssetResource> resources,
			ImportModel model) {

		// Only metadata resources that are not sidecars contribute, each as a map copied key by
		// key from its metadata. Dots in the file name become underscores for the model key, so
		// "clip.mp4" is stored under "clip_mp4".
		resources.stream() //
				.filter(resource -> resource.isMetadata()) //
				.filter(resource -> isNotSideCar(resource, importProfile.getProfile().filters)) //
				.forEach(resource -> {
					HashMap<String, Object> assetMetaData = new HashMap<>();
					resource.getMetadata().keySet().forEach(key -> {
						assetMetaData.put(key, resource.getMetadata().get(key, false));
					});
					model.withAssetMetaData(resource.getFilename().replaceAll("\\.", "_"), assetMetaData);
				});
	}

	/**
	 * Returns true when no filters are set. Otherwise it returns true only if no non-empty sidecar
	 * pattern matches the resource path; each pattern is lower-cased and used as a glob on the
	 * resource's own file system. For the pattern "*.XMP" the matcher uses "glob:*.xmp".
	 */
	private static boolean isNotSideCar(AssetResource resource, List<FileFilterAdto> filterSet) {

		if (filterSet == null || filterSet.isEmpty()) {
			return true;
		}

		FileSystem fileSystem = resource.getPath().getFileSystem();
		return filterSet.stream() //
				.filter(filter -> StringUtil.isNotEmpty(filter.sidecarPattern))
				.map(filter -> "glob:" + filter.sidecarPattern.toLowerCase()) //
				.noneMatch(filter -> fileSystem.getPathMatcher(filter).matches(resource.getPath()));

	}

	/**
	 * When the profile calls for neither confirm nor commit files, no model is built at all and an
	 * empty result is returned.
	 */
	static ImportConfirmationFilesToWrite checkFreemarkerAndSetAutoImportFiles(HelperInfo info)
			throws IOException, TemplateException {

		if (ImportConfirmationDelegate.shouldWriteConfirmCommitFiles(info.profile)) {
			return ImportConfirmationFilesToWrite.forProfile(info.profile,
					formImportModelForTemplate(info).build());
		}

		return ImportConfirmationFilesToWrite.nothing();
	}

	private final static GsonBuilder gson = new GsonBuilder();

	/**
	 * Reads the whole file as one JSON object. If the signature key is missing, String.valueOf
	 * turns the null into the text "null". A media UUID that is present but malformed is logged
	 * and left empty rather than failing the read; I/O and JSON errors still propagate.
	 */
	static AutoImportInfo autoImportUuidAndConfirmSignatureFrom(AssetResource assetResource) throws IOException {

		String sig;
		Optional<UUID> uuid = Optional.empty();

		try (final InputStream is = Files.newInputStream(assetResource.getPath());
				final InputStreamReader reader = new InputStreamReader(is)) {
			@SuppressWarnings("unchecked")
			Map<String, String> contents = (Map<String, String>) gson.create().fromJson(reader, Map.class);
			sig = String.valueOf(contents.get("signature"));
			try {
				if (contents.containsKey(INSERTED_MEDIA_UUID)
						&& StringUtil.isNotEmpty(contents.get(INSERTED_MEDIA_UUID))) {
					uuid = Optional.of(UUID.fromString(contents.get(INSERTED_MEDIA_UUID)));
				}
			} catch (IllegalArgumentException iae) {
				LOG.error(iae, "Failed to parse UUID specified in export confirmation file; uuid was %s",
						contents.get(INSERTED_MEDIA_UUID));
			}
		}

		return new AutoImportInfo(sig, uuid);
	}

	record AutoImportInfo(String signature, Optional<UUID> mediaUuid) {
	}

	/**
	 * @return A map of any original media assets found in the export mapped to any
	 *         UUID present in the import confirmation file
	 * @throws IOException if reading fails
	 */
	static Map<AssetResource, UUID> formUuidMappingForImportAssetResources(List<AssetResource> resources)
			throws IOException {

		// Gives an empty map when no resource is an export confirmation file, and otherwise at
		// most one entry.
		Optional<AssetResource> applyTo = findExportConfirmation(resources);

		return applyTo.isPresent() ? setUuidToImportedAssetMappings(applyTo.get(), resources) : Collections.emptyMap();
	}

	/**
	 * Finds the export confirmation file
	 *
	 * @return resource for export confirmation
	 */
	private static Optional<AssetResource> findExportConfirmation(List<AssetResource> resources) {
		return resources.stream().filter(r -> isExportConfirmationFile(r)).findFirst();
	}

	/**
	 * Extract metadata from the confirmation file and applies the uuid to the
	 * imported media asset.
	 *
	 * @return a map of resource keys identifying the original file imported with
	 *         their new PSS contentUuid.
	 * @throws IOException if any files operation went wrong
	 */
	private static HashMap<AssetResource, UUID> setUuidToImportedAssetMappings(AssetResource exportConfirmationFile,
			List<AssetResource> resources) throws IOException {

		HashMap<AssetResource, UUID> uuidMappings = new HashMap<>();
		AutoImportInfo autoImportInfo = autoImportUuidAndConfirmSignatureFrom(exportConfirmationFile);

		// Only the first resource that should be imported and is media or a zip is mapped, and
		// only when the confirmation file carried a UUID. For resources [a, b, c] where b and c
		// are importable media, only b receives the UUID.
		resources.stream() //
				.filter(AssetResource::shouldImport) //
				.filter(AutoImportDelegate::isMediaOrZipFile) //
				.findFirst().ifPresent(asset -> autoImportInfo.mediaUuid().ifPresent(uuid -> uuidMappings.put(asset, uuid)));

		return uuidMappings;
	}

	/**
	 * A zip counts only when its type is DIGEST_ONLY, it is flagged for import and its name ends
	 * in ".zip" exactly.
	 */
	private static boolean isMediaOrZipFile(AssetResource asset) {
		return asset.getFileType().isMedia() || (asset.getFileType().equals(PssFileType.DIGEST_ONLY)
				&& asset.shouldImport() && asset.getFilename().endsWith(".zip"));
	}

	/**
	 * Info classes so we don't have to pass around a ton of individual args through
	 * the call stack
	 */
	static class HelperInfo {
		final Logic logic;
		final String publicWebUri;
		final List<AssetResource> resources;
		final List<AssetResource> incidents;
		final ImportJob importJob;
		final ImportProfile profile;
		final ImportService importService;

		private HelperInfo(Logic logic, List<AssetResource> resources, List<AssetResource> incidents,
				ImportJob importJob, ImportProfile profile, ImportService importService) {
			this.logic = logic;
			// The public web URI is read from settings once, here, with a fallback used when
			// settings hold none.
			publicWebUri = logic.getSettings().getPublicWebUri().orElse("");
			this.resources = resources;
			this.incidents = incidents;
			this.importJob = importJob;
			this.profile = profile;
			this.importService = importService;
		}

		/**
		 * Both lists are wrapped as unmodifiable views, so code holding a HelperInfo cannot change
		 * them. Changes made through the caller's own references still show through.
		 */
		public static HelperInfo with(Logic logic, List<AssetResource> resources, List<AssetResource> incidents,
				ImportJob importJob, ImportProfile profile, ImportService importService) {
			return new HelperInfo(logic, Collections.unmodifiableList(resources),
					Collections.unmodifiableList(incidents), importJob, profile, importService);
		}
	}

}
