package com.albenex.pss.manager.logic.themeResource;

import com.albenex.pss.importer.FileProbeHandler;
import com.albenex.pss.importer.FileProbeHandler.FfProbeJsonOutput;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.logic.filestore.TempFileAccess;
import com.albenex.pss.manager.logic.themeResource.ThemeResourceLogic.InvalidThemeResourceException;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.model.ThemeResource.ThemeResourceType;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MultiSet;
import com.albenex.pss.util.StringUtil;

import jakarta.activation.MimetypesFileTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.util.Arrays;

/**
 * Decides which MIME types a theme resource may use, and checks an uploaded file by its name and
 * by its content.
 */
public class ThemeResourceFileTypeLogic {
    private static final Log LOG = Log.makeLog();
    private static final MimetypesFileTypeMap FILE_TYPE_MAP = new MimetypesFileTypeMap();
    private static final String MIME_TYPE_JPEG = "image/jpeg";
    private static final String MIME_TYPE_PNG = "image/png";
    private static final String MIME_TYPE_GIF = "image/gif";
    private static final String MIME_TYPE_MP4 = "video/mp4";
    private static final String MIME_TYPE_ICO = "image/vnd.microsoft.icon";
    /**
     * This lists the allowed MIME types for each resource type. EXPORT_OVERLAY accepts PNG only,
     * and only LOGIN_BACKGROUND accepts MP4.
     */
    private static final MultiSet<ThemeResourceType, String> VALID_MIME_TYPES;
    private final static byte[] ICO_FILE_HEADER = new byte[]{0, 0, 1, 0};
    private Logic logic;
    static {
        VALID_MIME_TYPES = new MultiSet<>();
        VALID_MIME_TYPES.add(ThemeResourceType.LOGIN_BACKGROUND, MIME_TYPE_JPEG);
        VALID_MIME_TYPES.add(ThemeResourceType.LOGIN_BACKGROUND, MIME_TYPE_GIF);
        VALID_MIME_TYPES.add(ThemeResourceType.LOGIN_BACKGROUND, MIME_TYPE_PNG);
        VALID_MIME_TYPES.add(ThemeResourceType.LOGIN_BACKGROUND, MIME_TYPE_MP4);

        VALID_MIME_TYPES.add(ThemeResourceType.LOGIN_LOGO, MIME_TYPE_JPEG);
        VALID_MIME_TYPES.add(ThemeResourceType.LOGIN_LOGO, MIME_TYPE_GIF);
        VALID_MIME_TYPES.add(ThemeResourceType.LOGIN_LOGO, MIME_TYPE_PNG);

        VALID_MIME_TYPES.add(ThemeResourceType.NAVBAR_LOGO, MIME_TYPE_JPEG);
        VALID_MIME_TYPES.add(ThemeResourceType.NAVBAR_LOGO, MIME_TYPE_GIF);
        VALID_MIME_TYPES.add(ThemeResourceType.NAVBAR_LOGO, MIME_TYPE_PNG);

        VALID_MIME_TYPES.add(ThemeResourceType.EXPORT_OVERLAY, MIME_TYPE_PNG);

        VALID_MIME_TYPES.add(ThemeResourceType.PDF_AUDIT_REPORT_LOGO, MIME_TYPE_JPEG);
        VALID_MIME_TYPES.add(ThemeResourceType.PDF_AUDIT_REPORT_LOGO, MIME_TYPE_PNG);
        VALID_MIME_TYPES.add(ThemeResourceType.PDF_AUDIT_REPORT_LOGO, MIME_TYPE_GIF);
        VALID_MIME_TYPES.add(ThemeResourceType.FAVICON, MIME_TYPE_ICO);
        VALID_MIME_TYPES.add(ThemeResourceType.FAVICON, MIME_TYPE_PNG);
    }

    static {
        // explicit extension mappings for the video, icon and animated PNG types
        FILE_TYPE_MAP.addMimeTypes(MIME_TYPE_MP4 + " mp4 m4v MP4\n" +
                MIME_TYPE_ICO + " ico ICO\n" +
                MIME_TYPE_PNG + " apng\n"
        );
    }

    ThemeResourceFileTypeLogic(Logic logic) {
        this.logic = logic;
    }

    /**
     * Get mime type for rendering, inferred from the themeResource file name if available,
     * otherwise the default for the resource type
     */
    public String getResourceMimeType(final ThemeResourceType type, final ThemeResource themeResource) {
        // An overridden resource reports the type from its original file name. Otherwise a fixed
        // default is used, which is null for types without one.
        if (themeResource != null) {
            return getMimeTypeFromFileName(themeResource.getImageFile());
        } else {
            return getNonOverridenThemeResourceType(type);
        }
    }

    /**
    * Find and validate file type for an override theme resource.
    * Validate that the file type is expected for this resource type, and appears to be a correct file
     * of that type based on both file name and file contents
    */
    public void validateThemeResourceFile(final ThemeResourceType type, final AttachedFile af)
            throws InvalidThemeResourceException {

        // Three checks run in order: the name must map to a known type, that type must be allowed
        // for the resource, and the file content must probe as the same type.
        final String mimeType = getMimeTypeFromFileName(af);
        if (mimeType == null) {
            throw new InvalidThemeResourceException("This type of file is not accepted");
        }

        if (!isValidMimeTypeForResourceType(type, mimeType)) {
            throw new InvalidThemeResourceException("File of type " + mimeType + " is not allowed for " + type);
        }

        final String probedMimeType = probeFileMimeType(mimeType, af);
        if (!StringUtil.areEqual(mimeType, probedMimeType)) {
            throw new InvalidThemeResourceException(
                    "File type inferred from extension (" + mimeType + ") does not match actual file type (" + probedMimeType + ")");
        }
    }

    /**
     * Return true if mime type is valid for the given resource type
     */
    private boolean isValidMimeTypeForResourceType(final ThemeResourceType type, final String mimeType) {
        return type != null && VALID_MIME_TYPES.get(type).contains(mimeType);
    }

    /**
     * Determine the actual file type by examining the file contents.
     * This is lightweight validation only
     */
    private String probeFileMimeType(final String expectedMimeType, final AttachedFile af) throws InvalidThemeResourceException {
        try (final LockedFileStoreFile f = logic.getLockedFileStoreFile(af)) {
            // ICO files are checked by their header bytes instead of ffprobe. Every other type
            // goes through ffprobe.
            if (expectedMimeType.equals(MIME_TYPE_ICO)) {
                return probeIconFileMimeType(f);
            } else {
                return probeMediaFileMimeType(f);
            }
        } catch (final IOException e) {
            LOG.error(e, "Unable to read theme resource file");
            throw new InvalidThemeResourceException("Unable to verify file - file is inaccessible");
        }
    }

    /**
     * Check that the the given file is a valid *.ico file based on the file header.
     * This is lightweight validation only
     */
    private String probeIconFileMimeType(final LockedFileStoreFile f) throws IOException, InvalidThemeResourceException {
        // Only the first four bytes are read and compared with ICO_FILE_HEADER. Any mismatch
        // rejects the file.
        try (final InputStream is = f.readSlice(0, 4L)) {
            byte[] data = IoUtil.readBytes(4, is, false);
            if (Arrays.areEqual(ICO_FILE_HEADER, data)) {
                return MIME_TYPE_ICO;
            }
        }

        throw new InvalidThemeResourceException("Unable to verify file type by examining file");
    }

    /**
     * Check that the the file is a valid media file of the appropriate streams based on examining ffprobe output
     */
    private String probeMediaFileMimeType(final LockedFileStoreFile f) throws IOException, InvalidThemeResourceException {

        try (final TempFileAccess access = logic.tempFileAccessLogic().access(f)) {
            LOG.info("Probing %s", f);
            final FileProbeHandler.FfProbeResponse probeResponse = runFfprobe(access);

            // This is logged before the null check, so a null response is logged too.
            LOG.info("Probe result %s", MetadataGsonBuilder.createSimpleGson().toJson(probeResponse));

            if (probeResponse == null) {
                throw new InvalidThemeResourceException("File format check failed (unknown reason)");
            }
            if (probeResponse.error != null) {
                throw new InvalidThemeResourceException("File format check failed: " + probeResponse.error);
            }
            return getMimeTypeFromFfprobeOutput(f, probeResponse.output);
        } catch (final InterruptedException e) {
            throw new InterruptedIOException("Interrupted while verifying file mime type");
        }
    }

    /**
     * Determine what sort of file we have by looking at the format names and the codec
     * of the first stream, or the video streams of an mp4
     * @return the mime type if the file is recognized as such
     */
    private String getMimeTypeFromFfprobeOutput(final LockedFileStoreFile f, final FfProbeJsonOutput output) throws InvalidThemeResourceException {
        //noinspection ConstantConditions
        if (output == null || output.format == null || output.format.format_name == null) {
            throw new InvalidThemeResourceException("Unrecognized file format");
        }

        //noinspection ConstantConditions
        if (output.streams == null || output.streams.isEmpty()) {
            throw new InvalidThemeResourceException("Unrecognized codec");
        }

        // ffprobe may report several comma-separated format names, for example "mov,mp4,m4a". They
        // are tried in order, and the first one that yields a type wins.
        final String[] formatNames = output.format.format_name.split(",");

        for (String formatName: formatNames) {
            if (StringUtil.isEmpty(formatName)) {
                continue;
            }

            final String mimeType = tryInferMimeTypeFromFormat(formatName, output.streams);
            if (mimeType != null) {
                return mimeType;
            }
        }

        throw new InvalidThemeResourceException("Unrecognized file format (" + output.format.format_name + ")");
    }

    /**
     * @return if formatName is supported, return format mime type, or null if not supported
     */
    private String tryInferMimeTypeFromFormat(final String formatName, final List<FfProbeJsonOutput.Stream> streams) throws InvalidThemeResourceException {
        // For image formats, the first stream's codec must match the format, or the next format
        // name is tried. Unlisted names return null.
        switch (formatName) {
            case "gif":
                if ("gif".equals(streams.get(0).codec_name)) {
                    return MIME_TYPE_GIF;
                }
                break;
            case "jpeg_pipe":
            case "image2":
                if ("mjpeg".equals(streams.get(0).codec_name)) {
                    return MIME_TYPE_JPEG;
                }
                break;
            case "apng":
                if ("apng".equals(streams.get(0).codec_name)) {
                    return MIME_TYPE_PNG;
                }
                break;
            case "png_pipe":
                if ("png".equals(streams.get(0).codec_name)) {
                    return MIME_TYPE_PNG;
                }
                break;
            // mp4 and mov always map to video/mp4. A stream problem throws an exception and does
            // not fall through to the next name.
            case "mp4":
            case "mov":
                checkMp4ValidForThemeResource(streams);
                return MIME_TYPE_MP4;
        }
        return null;
    }

    private void checkMp4ValidForThemeResource(final List<FfProbeJsonOutput.Stream> streams)
            throws InvalidThemeResourceException {
        // The container must hold exactly one video stream. Audio and other streams are ignored.
        final List<FfProbeJsonOutput.Stream> videoStreams = streams.stream().filter(s ->"video".equals(s.codec_type)).collect(Collectors.toList());

        if (videoStreams.size() > 1) {
            throw new InvalidThemeResourceException("Multiple video streams detected in video");
        } else if (videoStreams.size() < 1) {
            throw new InvalidThemeResourceException("No video stream detected in video");
        }
        final FileProbeHandler.FfProbeJsonOutput.Stream videoStream = videoStreams.get(0);

        // only H.264 video is accepted
        if (!"h264".equals(videoStream.codec_name)) {
            throw new InvalidThemeResourceException("Only H.264 videos are allowed, not " + videoStream.codec_name);
        }
    }

    /**
     * Runs ffprobe on the accessed file
     */
    protected FileProbeHandler.FfProbeResponse runFfprobe(final TempFileAccess access) throws InterruptedException, IOException {
        return FileProbeHandler.runFfprobe(logic.getInitSettings().getFfprobeTool(), access.getFfmpegArgument(), null, false);
    }

    /**
     * Get mime type based on the original file name, or null if it cannot be determined
     */
    private String getMimeTypeFromFileName(final AttachedFile af) {
        String mimeType = FILE_TYPE_MAP.getContentType(af.getOriginalFileName());
        // The map falls back to application/octet-stream for unknown extensions, so that value is
        // treated as "no type".
        if (StringUtil.areEqual(mimeType, "application/octet-stream")) { //unable to find type
            mimeType = null;
        }
        return mimeType;
    }

    /**
     * Determines the default mime type for a theme resource that has not been overridden
     */
    private String getNonOverridenThemeResourceType(final ThemeResourceType type) {
        switch (type) {
            case LOGIN_BACKGROUND:
                return MIME_TYPE_JPEG;
            case LOGIN_LOGO:
            case NAVBAR_LOGO:
                return MIME_TYPE_PNG;
            case FAVICON:
                return MIME_TYPE_ICO;
            default:
                return null;
        }
    }


}
