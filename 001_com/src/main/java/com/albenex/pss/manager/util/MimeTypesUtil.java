package com.albenex.pss.manager.util;

import jakarta.activation.MimetypesFileTypeMap;

/**
 * Implements a standard list of mime types for reading what are mostly binary upload file formats
 * such as images, archives, documents, audio, video, and so forth. Lookups in {@link MimetypesFileTypeMap}
 * are case-sensitive, so some upper-case extensions are listed explicitly; any other extension falls
 * back to the map's default mime type.
 */
public class MimeTypesUtil {

    private static MimetypesFileTypeMap mimeTypes = null;

    /**
     * Builds the map lazily on first call and then hands the same instance to every caller; the
     * lock stops two threads from each building one.
     */
    public static MimetypesFileTypeMap standardFileUploadMimeTypes() {
        synchronized (MimeTypesUtil.class) {
            if (MimeTypesUtil.mimeTypes == null) {
                // Each line gives a mime type followed by its extensions; only the listed case
                // variants match, e.g. "Pdf" gets the default type.
                final MimetypesFileTypeMap mimeTypes;
                MimeTypesUtil.mimeTypes = mimeTypes = new MimetypesFileTypeMap();
                mimeTypes.addMimeTypes(
                        "application/json         json\n" +
                        "application/pdf          pdf PDF\n" +
                        "application/zip          zip ZIP\n" +
                        "audio/aac                aac AAC\n" +
                        "audio/mpeg               mp3 MP3\n" +
                        "audio/ogg                oga ogg spx OGG\n" +
                        "audio/webm               weba\n" +
                        "image/bmp                bmp BMP\n" +
                        "image/svg+xml            svg svgz SVG\n" +
                        "image/webp               webp\n" +
                        "video/mp4                mp4 MP4\n" +
                        "video/webm               webm\n"
                );
            }
            return MimeTypesUtil.mimeTypes;
        }
    }
}
