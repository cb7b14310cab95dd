/*
 * Decodes complete JPEG segment payloads for the incremental parser. shouldDecodeSegment tells the
 * caller which segment types to capture, and decodeSegment then sends each finished payload either
 * to EXIF handling or to start-of-frame decoding. A start-of-frame payload yields the image width
 * and height and, when its sampling layout is recognised, a pixel format and colour range, all
 * reported to the basic receiver. An EXIF payload has its six-byte header checked, and the rest
 * goes to an ExifParser as TIFF data. Either receiver may be null, in which case its segments are
 * neither requested nor decoded.
 */
package com.albenex.pss.util.jpeg;

import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.PixelFormat;
import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A parser for JPEG segments assuming that we have all the data.
 */
public class JpegSegmentParser {

    private static final Log LOG = Log.makeLog();

    private BasicJpegDataReceiver basicReceiver;
    /**
     * Null when no EXIF receiver was given, and that null is what turns EXIF capture off in both
     * public methods.
     */
    private ExifParser exifParser;

    public JpegSegmentParser(BasicJpegDataReceiver basicReceiver,
            ExifDataReceiver exifReceiver)
    {
        this.basicReceiver = basicReceiver;
        this.exifParser = exifReceiver != null ? new ExifParser(exifReceiver) : null;
    }

    /**
     * Determine whether we should decode the given segment or not, taking into
     * account the configuration of this object
     *
     * @param segmentType the type
     * @return true if we should
     */
    public boolean shouldDecodeSegment(int segmentType) {
        // Any type that fails this test is skipped by the caller without being buffered, so only
        // these segments ever reach decodeSegment.
        return (exifParser != null && segmentType == JpegSegmentTypes.SEG_TYPE_EXIF)
                || ((basicReceiver != null) && JpegSegmentTypes.isSofSegment(segmentType));
    }

    /**
     * Decode a segment of the given type already present in the data buffer.
     *
     * Callbacks will be made of the various component parsers.
     *
     * @param segmentType the type of segment
     * @param segmentData the buffer including the data from the segment
     * @param segmentFileOffset the offset in the file of the start of the segment
     */
    public void decodeSegment(int segmentType, ByteBuffer segmentData,
            long segmentFileOffset)
    {
        // Taken before any reads so that the error log reports the full payload length even when
        // decoding stops partway through.
        int segmentLength = segmentData.remaining();

        segmentData.order(ByteOrder.BIG_ENDIAN);

        // Catching Throwable keeps a short or malformed payload, such as one that makes a get read
        // past the end, from escaping into the caller's parse loop; the error is logged instead.
        try {
            if (segmentType == JpegSegmentTypes.SEG_TYPE_EXIF) {
                if (exifParser != null) {
                    decodeExif(segmentData, segmentFileOffset);
                }
            } else if (JpegSegmentTypes.isSofSegment(segmentType) && basicReceiver != null) {
                    decodeSof(segmentType, segmentData);
            }
        } catch (Throwable t) {
            LOG.error(t, "Error decoding JPEG segment type 0x%x (len %s)",
                    segmentType, segmentLength);
        }
    }

    /**
     * Decodes an SOF segment, FFMpeg style
     *
     * @param segmentType which specific SOF
     * @param bb the buffer
     */
    private void decodeSof(final int segmentType, final ByteBuffer bb) {

        boolean lossless = false;
        // Only SOF0 to SOF3 go on; any other start-of-frame type returns before anything is
        // reported. Only SOF3 sets lossless, and that later allows the RGB case.
        switch (segmentType) {
            case JpegSegmentTypes.SEG_TYPE_SOF0:
                // sequential
                break;
            case JpegSegmentTypes.SEG_TYPE_SOF1:
                // sequential
                break;
            case JpegSegmentTypes.SEG_TYPE_SOF2:
                // progressive
                break;
            case JpegSegmentTypes.SEG_TYPE_SOF3:
                // lossless
                lossless = true;
                break;
             default:
                return;
        }

        // The payload is read in this order: a precision byte, a 16-bit big-endian height, a
        // 16-bit width, a component count, then three bytes per component.
        int bits = bb.get() & 0xff; // precision

        int height = bb.getShort() & 0xffff;
        int width = bb.getShort() & 0xffff;

        // Dimensions are reported before the component count is checked, so a frame with a bad
        // count still delivers width and height but no pixel format.
        basicReceiver.processWidthHeight(width, height);

        int nb_components = bb.get() & 0xff;
        // Guards the fixed four-slot arrays below, and a count of zero or above four ends decoding
        // here.
        if (nb_components <= 0 || nb_components > MAX_COMPONENTS) {
            return;
        }

        int h_max = 1;
        int v_max = 1;
        boolean rgb = false;
        boolean cs_itu601 = false;
        int adobe_transform = 0;
        int[] component_id = new int[MAX_COMPONENTS];
        int[] h_count = new int[MAX_COMPONENTS];
        int[] v_count = new int[MAX_COMPONENTS];
        // Unused slots stay zero, so a three-component frame leaves the lowest byte of pix_fmt_id
        // at zero.
        for (int i = 0; i < nb_components; i++) {

            // Component id (1 byte)
            component_id[i] = (bb.get() & 0xff) - 1;

            // Horizontal and vertical sampling factors, 4 bits each
            byte hvc = bb.get();
            // The high nibble is the horizontal factor and the low nibble the vertical one; for
            // example, byte 0x21 gives h=2 and v=1.
            h_count[i] = (hvc >> 4) & 0x0f;
            v_count[i] = hvc & 0x0f;

            if (h_count[i] > h_max) {
                h_max = h_count[i];
            }
            if (v_count[i] > v_max) {
                v_max = v_count[i];
            }

            // Quant table (one byte) - skip
            bb.get();
        }

        // RGB needs lossless coding, no factor above 1 and three or four components.
        if (v_max == 1 && h_max == 1 && lossless && (nb_components == 3 || nb_components == 4)) {
            rgb = true;
        } else if (!lossless) {
            rgb = false;
        }

        // Packs the two factors of each component into one byte, with the first component highest;
        // for example, a 2x2 first component with two 1x1 components gives 0x22111100.
        int pix_fmt_id = (h_count[0] << 28) | (v_count[0] << 24)
                       | (h_count[1] << 20) | (v_count[1] << 16)
                       | (h_count[2] << 12) | (v_count[2] << 8)
                       | (h_count[3] << 4) | v_count[3];

        // If all horizontal factors are 0 or 2, halve them
        if ((pix_fmt_id & 0xD0D0D0D0) == 0) {
            // Masking with 0xD0D0D0D0 leaves only the 0x20 bit of each horizontal nibble, so the
            // test passes only when every horizontal factor is 0 or 2. Subtracting half of each
            // then halves them; for example, 0x22222200 becomes 0x12121200.
            pix_fmt_id -= (pix_fmt_id & 0xF0F0F0F0) >>> 1; // long int's are signed
        }

        // Same for the vertical factors
        if ((pix_fmt_id & 0xD0D0D0D) == 0) {
            // Continuing the same example, the vertical factors 2, 2, 2, 0 pass the test, and
            // 0x12121200 becomes 0x11111100. This way scaled-up layouts match the same case labels
            // as their reduced forms.
            pix_fmt_id -= (pix_fmt_id & 0xF0F0F0F) >> 1;
        }

        PixelFormat pix_fmt = null;

        ColourRange color_range = ColourRange.UNSPECIFIED;
        // Each normalised layout selects a format, and an unlisted layout leaves pix_fmt null.
        switch (pix_fmt_id) {
        case 0x11000000:
        case 0x13000000:
        case 0x14000000:
        case 0x31000000:
        case 0x33000000:
        case 0x34000000:
        case 0x41000000:
        case 0x43000000:
        case 0x44000000: // 1 component
            // A single component maps to 8-bit grey, while higher precision leaves the format
            // unset.
            if (bits <= 8) {
                pix_fmt = PixelFormat.GRAY8;
            }
            break;
        case 0x11111100: // 3 components
            if (rgb) {
                pix_fmt = PixelFormat.BGR24; break;
            } else if (component_id[0] == 'Q' && component_id[1] == 'F' && component_id[2] == 'A') { // QFA fake jpeg colorspace
                pix_fmt = PixelFormat.GBRP; break;
            } else {
                // The format variant and the colour range are both chosen from cs_itu601, so the
                // range always matches the variant picked.
                pix_fmt = cs_itu601 ?
                    PixelFormat.YUV444P : PixelFormat.YUVJ444P;
                color_range = cs_itu601 ?
                        ColourRange.MPEG : ColourRange.JPEG;
            }
            break;
        case 0x11111111: // 4 components
            if (rgb) {
                pix_fmt = PixelFormat.ABGR; break;
            } else if ((bits <= 8) && adobe_transform == 0) {
                pix_fmt = PixelFormat.GBRAP; break;
            } else {
                pix_fmt = PixelFormat.YUVA444P;
                color_range = cs_itu601 ?
                        ColourRange.MPEG : ColourRange.JPEG;
            }
            break;
        case 0x11222200:
        case 0x22112200:
        case 0x22221100: // 3 components
            if (bits <= 8) {
                pix_fmt = cs_itu601 ?
                    PixelFormat.YUV444P : PixelFormat.YUVJ444P;
            }
            color_range = cs_itu601 ?
                ColourRange.MPEG : ColourRange.JPEG;
            break;
        case 0x12111100:
        case 0x14111100:
        case 0x14121200:
        case 0x22112100:
        case 0x22211100: // 3 components
            if ((component_id[0] == 'Q' && component_id[1] == 'F' && component_id[2] == 'A')) { // QFA fake jpeg colorspace
                if (bits <= 8) {
                    pix_fmt = PixelFormat.GBRP;
                }
                break;
            }
            if (bits <= 8) {
                pix_fmt = cs_itu601 ?
                    PixelFormat.YUV440P : PixelFormat.YUVJ440P;
            }
            color_range = cs_itu601 ?
                ColourRange.MPEG : ColourRange.JPEG;
            break;
        case 0x12121100:
        case 0x21211100:
        case 0x22122200:
        case 0x22211200: // 3 components
            if (bits <= 8) {
                pix_fmt = cs_itu601 ?
                    PixelFormat.YUV444P : PixelFormat.YUVJ444P;
            }
            color_range = cs_itu601 ?
                ColourRange.MPEG : ColourRange.JPEG;
            break;
        case 0x21111100:
            if (component_id[0] == 'Q' && component_id[1] == 'F' && component_id[2] == 'A') { // QFA fake jpeg colorspace
                if (bits <= 8) {
                    pix_fmt = PixelFormat.GBRP;
                }
                break;
            }
            if (bits <= 8) {
                pix_fmt = cs_itu601 ?
                        PixelFormat.YUV422P : PixelFormat.YUVJ422P;
            }
            color_range = cs_itu601 ?
                ColourRange.MPEG : ColourRange.JPEG;
            break;
        case 0x22111100:
        case 0x24111100:
        case 0x42111100:
            if (bits <= 8) {
                pix_fmt = cs_itu601 ?
                    PixelFormat.YUV420P : PixelFormat.YUVJ420P;
            }
            color_range = cs_itu601 ?
                    ColourRange.MPEG : ColourRange.JPEG;
            break;
        case 0x22111111:
        case 0x22111122: // 4 components
            // adobe_transform picks among three four-component outcomes, and all of them need a
            // precision of 8 bits or less to set a format.
            if (adobe_transform == 0 && bits <= 8) {
                pix_fmt = PixelFormat.GBRAP;
                break;
            } else if (adobe_transform == 2 && bits <= 8) {
                pix_fmt = PixelFormat.YUVA444P; color_range = cs_itu601 ?
                        ColourRange.MPEG : ColourRange.JPEG;
                break;
            } else if (bits <= 8) {
                pix_fmt = PixelFormat.YUVA420P;
            }
            color_range = cs_itu601 ?
                    ColourRange.MPEG : ColourRange.JPEG;
            break;
        case 0x22111200:
        case 0x22121100:
            if (bits <= 8) {
                pix_fmt = cs_itu601 ?
                    PixelFormat.YUV422P : PixelFormat.YUVJ422P;
            }
            color_range = cs_itu601 ?
               ColourRange.MPEG : ColourRange.JPEG;
            break;
        case 0x31111100:
            if (bits <= 8) {
                pix_fmt = cs_itu601 ?
                    PixelFormat.YUV444P : PixelFormat.YUVJ444P;
                color_range = cs_itu601 ?
                        ColourRange.MPEG : ColourRange.JPEG;
            }
            break;
        case 0x41111100:
            if (bits <= 8) {
                pix_fmt = cs_itu601 ?
                    PixelFormat.YUV411P : PixelFormat.YUVJ411P;
            }
            color_range = cs_itu601 ?
                    ColourRange.MPEG : ColourRange.JPEG;
            break;
        default:
            break;
        }

        LOG.trace("pix_fmt_id %08x %d.%d.%d => %s %s", pix_fmt_id, component_id[0],
                component_id[1], component_id[2], pix_fmt, color_range);
        // For an unrecognised layout or a precision that is too high, the receiver gets width and
        // height but no pixel-format callback.
        if (pix_fmt != null) {
            basicReceiver.processPixelFormat(pix_fmt, color_range);
        }
    }

    private void decodeExif(ByteBuffer bb, long segmentFileOffset) {
        // Each get advances the buffer, and the OR stops reading at the first mismatch, which
        // returns with the EXIF data unparsed. On a match, the position sits just past the
        // six-byte header.
        if (bb.get() != 'E' || bb.get() != 'x' || bb.get() != 'i'
                || bb.get() != 'f' || bb.get() != 0 || bb.get() != 0)
        {
            return;
        }

        // The slice starts at the TIFF header, so offsets that are relative to that header index
        // the slice directly, while segmentFileOffset + 6 gives the file position of the slice's
        // first byte.
        bb = bb.slice();
        exifParser.processTiff(segmentFileOffset + 6, 0, bb);
    }

    /**
     * Four slots match the four byte positions that pix_fmt_id has room for, one per component.
     */
    private static final int MAX_COMPONENTS = 4;
}
