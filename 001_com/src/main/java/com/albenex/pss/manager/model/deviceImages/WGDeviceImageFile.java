/*
 * Loads WG firmware images. The constructor first tries to open the file as a gzip-compressed tar,
 * find a manifest.json entry and derive the type, version, id and supported hardware from it. If
 * that fails with an IOException or InvalidImageException, it parses the file name as
 * <type>_<version><extension> instead. An explicit type given to the constructor is used on the
 * manifest route, but the file-name route takes the type from the name. Only the whole file is
 * exposed, under the sub-image id "file".
 */
package com.albenex.pss.manager.model.deviceImages;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.DeviceImage.DeviceImageType;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class WGDeviceImageFile extends DeviceImageFile {

    /**
     * Result of reading a manifest, copied into the image's fields by parseTar.
     */
    public static class VersionMetadata {
        String id;
        String version;
        DeviceImageType fileType;
        Set<String> supportedHw = new HashSet<>();
    }

    /**
     * Gson mapping of manifest.json; the JSON key package maps to packageInfo because package is a
     * Java keyword.
     */
    public static class ImageManifest {
        public static class PackageInfo {
            public String version;
            public String date;
            public String buildNumber;
        }

        public static class ArtifactInfo {
            public String filename;
            public String checksum;
            public String signature;
            public String version;
        }

        public String product;
        @SerializedName("package")
        public PackageInfo packageInfo;
        public Map<String, ArtifactInfo> artifacts;
    }

    private static final Pattern FIRMWARE_VERSION_REGEX = Pattern.compile("^\\d{1,6}\\.\\d{1,6}\\.\\d{1,6}\\.\\d{1,6}$");
    /**
     * Matches entry names such as manifest.json and ./manifest.json.
     */
    private static final Pattern MANIFEST_JSON_REGEX = Pattern.compile("^(./)?manifest.json$");
    private static final String DEFAULT_V700_HW = "WG-VG700";
    private static final String DEFAULT_SVX_HW = "WG-MJAY";
    private static final String TAR_GZ_EXTENSION = ".tar.gz";
    private static final String SIGNED_TAR_GZ_EXTENSION = ".tar.gz.signed";
    private static final String BIN_EXTENSION = ".bin";

    public WGDeviceImageFile(LockedFileStoreFile file, String fileName, DeviceImageFileLoadMode loadMode, DeviceImageType type)
                throws IOException, InvalidImageException {
        super(file, fileName, loadMode);
        // Set before parsing so parseTar can pass the explicit type to getVersionMetadata; null
        // lets the manifest decide.
        fileType = type;
        parseFirmware(file);
    }

    /**
     * Only the sub-image id "file" is known and returns the whole file; the tag is ignored and any
     * other id gives null.
     */
    @Override
    public DeviceImageFileSlice getFile(String subimgId, String subimgTag) {
        if (StringUtil.areEqual("file", subimgId))
            return wholeFile;
        else
            return null;
    }

    @Override
    public Set<ImageType> getSubimgTypes() {
        return Collections.emptySet();
    }

    /**
     * Any IOException or InvalidImageException from the tar route, such as a file that is not gzip
     * or has no manifest, switches to the file-name route; only failures there propagate.
     */
    private void parseFirmware(LockedFileStoreFile file) throws InvalidImageException, IOException {
        try {
            parseTar(file);
        } catch (IOException | InvalidImageException e) {
            parseFileName();
        }
    }

    private void parseTar(LockedFileStoreFile file) throws IOException, InvalidImageException {
        try (InputStream fileInput = file.read();
             TarArchiveInputStream tarInput = new TarArchiveInputStream(new GzipCompressorInputStream(fileInput))) {
            // Scans entries until the first non-directory manifest.json; the stream is then
            // positioned at that entry's data.
            TarArchiveEntry currentEntry = tarInput.getNextEntry();
            TarArchiveEntry versionEntry = null;
            while (currentEntry != null) {
                if (!currentEntry.isDirectory() && MANIFEST_JSON_REGEX.matcher(currentEntry.getName()).matches()) {
                    versionEntry = currentEntry;
                    break;
                }
                currentEntry = tarInput.getNextEntry();
            }
            if (versionEntry == null) {
                throw new InvalidImageException("Zip file does not contain file manifest.json");
            }
            // The reader reads through tarInput, which yields only the current entry's bytes, so
            // Gson sees just the manifest.
            try (
                InputStreamReader r = new InputStreamReader(tarInput, StandardCharsets.UTF_8)) {
                Gson gson = MetadataGsonBuilder.createSimpleGson();

                ImageManifest metadata = gson.fromJson(r, ImageManifest.class);
                // Gson returns null for empty input, so an empty manifest is rejected here.
                if (metadata == null) {
                    throw new InvalidImageException("Zip version is empty");
                }
                VersionMetadata versionMetadata = getVersionMetadata(metadata, fileType);
                id = versionMetadata.id;
                version = versionMetadata.version;
                fileType = versionMetadata.fileType;
                // The set is final, so it is cleared and refilled rather than replaced.
                hwRevisions.clear();
                hwRevisions.addAll(versionMetadata.supportedHw);
            } catch (Throwable t) {
                throw new InvalidImageException("Error parsing version information: " + t.getMessage(), t);
            }
        }
    }

    private void parseFileName() throws InvalidImageException, IOException {
        String[] parts = fileName.split("_");
        if (parts.length != 2) {
            throw new InvalidImageException("Invalid file name format in file name: " + fileName);
        }

        DeviceImageType type = parseImageType(parts[0], true);
        String versionNumber = parseVersionPart(parts[1]);
        if (!FIRMWARE_VERSION_REGEX.matcher(versionNumber).matches()) {
            throw new InvalidImageException("Invalid firmware version format in file name: " + fileName);
        }
        fileType = type;
        version = versionNumber;
        id = generateFirmwareId(version);
    }

    private String parseVersionPart(String versionPart) throws InvalidImageException {
        if (versionPart == null || versionPart.isEmpty()) {
            throw new InvalidImageException("Version part is empty in file name: " + fileName);
        } else if (versionPart.endsWith(TAR_GZ_EXTENSION)) {
            return getVersionNumber(versionPart, TAR_GZ_EXTENSION);
        } else if (versionPart.endsWith(SIGNED_TAR_GZ_EXTENSION)) {
            return getVersionNumber(versionPart, SIGNED_TAR_GZ_EXTENSION);
        } else if (versionPart.endsWith(BIN_EXTENSION)) {
            return getVersionNumber(versionPart, BIN_EXTENSION);
        } else {
            throw new InvalidImageException("Not supported extension in file name: " + fileName);
        }
    }

    private static String getVersionNumber(String versionPart, String extension) {
        return versionPart.substring(0, versionPart.length() - extension.length());
    }

    /**
     * Without an explicit type, the type comes from the product string by exact match or, if that
     * is empty, from the first artifact's file name by substring match.
     */
    public static VersionMetadata getVersionMetadata(ImageManifest manifest, DeviceImageType deviceImageType) throws IOException {
        VersionMetadata metadata = new VersionMetadata();

        if (deviceImageType == null) {
            if (!StringUtil.isEmpty(manifest.product)) {
                metadata.fileType = parseImageType(manifest.product, true);
            } else {
                String firstArtifactName = manifest.artifacts.values().stream()
                                .findFirst()
                                .orElseThrow(() -> new IOException("No artifacts found within WG Device Image"))
                                .filename;
                metadata.fileType = parseImageType(firstArtifactName, false);
            }
        } else {
            metadata.fileType = deviceImageType;
        }

        // Supported hardware is fixed for v700 and svx; for lte it is the manifest's product
        // string, and the m500 types get none.
        if (metadata.fileType == DeviceImageType.v700) {
            metadata.supportedHw.add(DEFAULT_V700_HW);
        }

        if (metadata.fileType == DeviceImageType.svx) {
            metadata.supportedHw.add(DEFAULT_SVX_HW);
        } else if (metadata.fileType == DeviceImageType.lte) {
            metadata.supportedHw.add(manifest.product);
        }

        // With package info, the version is the package version joined to the build number:
        // version 2.1.0 and build 37 give 2.1.0.37.
        if (manifest.packageInfo != null && manifest.packageInfo.version != null) {
            ImageManifest.PackageInfo packageInfo = manifest.packageInfo;
            metadata.version = packageInfo.version + "." + packageInfo.buildNumber;
            metadata.id = generateFirmwareId(metadata.version);
        } else {
            // Otherwise the version comes from a type-specific artifact: main-processor for m500
            // and m500e, rootfs for v700 and svx, LTE for lte.
            ImageManifest.ArtifactInfo artifactInfo = null;
            if (metadata.fileType == DeviceImageType.m500 || metadata.fileType == DeviceImageType.m500e) {
                artifactInfo = manifest.artifacts.get("main-processor");
            } else if (metadata.fileType == DeviceImageType.v700 || metadata.fileType == DeviceImageType.svx) {
                artifactInfo = manifest.artifacts.get("rootfs");
            } else if (metadata.fileType == DeviceImageType.lte) {
                artifactInfo = manifest.artifacts.get("LTE");
            }

            if (artifactInfo == null || artifactInfo.version == null) {
                throw new IOException("Could not find version_name");
            }

            // Same name-based UUID as generateFirmwareId, so an id depends only on the version
            // string.
            metadata.id = UUID.nameUUIDFromBytes(artifactInfo.version.getBytes(StandardCharsets.UTF_8)).toString();
            metadata.version = artifactInfo.version;
        }
        return metadata;
    }

    /**
     * UUID.nameUUIDFromBytes gives a deterministic type-3 UUID, so the same version always maps to
     * the same id.
     */
    private static String generateFirmwareId(String version) {
        return UUID.nameUUIDFromBytes(version.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static DeviceImageType parseImageType(String name, boolean productString) throws IOException {
        name = name.toLowerCase();
        // m500e and merlin are tested before m500 because a substring test for m500 would also
        // match m500e names.
        if (isHolocronImageType(productString, name, "m500e") || (isHolocronImageType(productString, name, "merlin"))) {
            return DeviceImageType.m500e;
        } else if (isHolocronImageType(productString, name, "m500")) {
            return DeviceImageType.m500;
        } else if (isHolocronImageType(productString, name, "v700")) {
            return DeviceImageType.v700;
        } else if (isHolocronImageType(productString, name, "svx") || isHolocronImageType(productString, name, "mjay")) {
            return DeviceImageType.svx;
        } else if (productString && name.endsWith("lte")) {
            return DeviceImageType.lte;
        } else {
            throw new IOException("Unrecognised device image type");
        }
    }

    /**
     * Product strings must match exactly; artifact file names need only contain the expected name.
     */
    private static boolean isHolocronImageType(boolean productString, String name, String expectedName) {
        return productString ? name.equals(expectedName) : name.contains(expectedName);
    }


}
