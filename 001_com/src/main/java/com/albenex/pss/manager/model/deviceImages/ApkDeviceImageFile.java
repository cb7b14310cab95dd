/*
 * Represents a device image that is an APK archive. The constructor reads assets/version.json from
 * the zip to fill in the supported hardware revisions, the id and the version, and rejects the
 * archive with InvalidImageException if that metadata is missing or invalid. Only the subimage id
 * "file" resolves, and it resolves to the whole file; the image declares no subimage types.
 */
package com.albenex.pss.manager.model.deviceImages;

import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkDeviceImageFile extends DeviceImageFile {

	private static final String JSON_PATH = "assets/version.json";

	public ApkDeviceImageFile(LockedFileStoreFile file, String fileName, DeviceImageFileLoadMode loadMode)
			throws IOException, InvalidImageException {
		super(file, fileName, loadMode);
		// The type is set after the superclass constructor runs and before parsing, so it is
		// already set when parsing fails.
		this.fileType = DeviceImage.DeviceImageType.apk;
		parseApk(file);
	}

	@Override
	public com.albenex.pss.manager.model.deviceImages.DeviceImageFile.DeviceImageFileSlice getFile(String subimgId,
			String subimgTag) {
		if (StringUtil.areEqual("file", subimgId)) {
			return wholeFile;
		} else {
			return null;
		}
	}

	@Override
	public Set<ImageType> getSubimgTypes() {
		return Collections.emptySet();
	}

	/**
	 * Works on a local temporary copy of the stored file. A missing version.json is thrown
	 * directly, while any Throwable raised while reading or processing the entry, including
	 * IOException, is rethrown as InvalidImageException carrying only its message.
	 */
	private void parseApk(LockedFileStoreFile file)
			throws FileStoreUnavailableException, IOException, InvalidImageException {
		try (FileStoreTempAccess tempAccess = file.getTempAccess()) {
			try (ZipFile zip = new ZipFile(tempAccess.getLocalFile())) {
				ZipEntry versionEntry = zip.getEntry(JSON_PATH);
				if (versionEntry == null) {
					throw new InvalidImageException("APK does not contain file " + JSON_PATH);
				}
				try (InputStream is = zip.getInputStream(versionEntry)) {
					try (InputStreamReader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
						Gson gson = MetadataGsonBuilder.createSimpleGson();
						ApkVersionMetadata metadata = gson.fromJson(r, ApkVersionMetadata.class);
						if (metadata == null) {
							throw new InvalidImageException("APK version is empty");
						}
						processVersionMetadata(metadata);
					}
				} catch (Throwable t) {
					throw new InvalidImageException("Error parsing APK version information: " + t.getMessage());
				}
			}
		}
	}

	/**
	 * hwRevisions are added before the version checks, so a later throw leaves them appended.
	 * version_number sets both id and version; otherwise both version_id and version_name are
	 * required, so {"version_id":"42","version_name":"1.2"} gives id 42 and version 1.2.
	 */
	private void processVersionMetadata(ApkVersionMetadata metadata) throws IOException {
		if (metadata.supported_device == null) {
			throw new IOException("supported_device is missing");
		}

		this.hwRevisions.addAll(metadata.supported_device);


		if (metadata.version_number != null) {
			this.id = metadata.version_number;
			this.version = metadata.version_number;
		} else if (metadata.version_id == null) {
			throw new IOException("Could not find version_number or version_id");
		} else if (metadata.version_name == null) {
			throw new IOException("Could not find version_name");
		} else {
			this.id = metadata.version_id;
			this.version = metadata.version_name;
		}
	}

	/**
	 * Gson fills these fields by matching them to the JSON keys of the same name.
	 */
	@SuppressWarnings("unused")
	private static class ApkVersionMetadata {
		public List<String> supported_device;

		public String version_number;

		public String version_id;
		public String version_name;
	}
}
