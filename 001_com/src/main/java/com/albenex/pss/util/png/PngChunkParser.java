/*
 * Checks the order and contents of the IHDR, tRNS, IDAT and IEND chunks handed over by PngParser,
 * and works out the image size and pixel format from the stored IHDR bytes. Each accepted chunk
 * sets a bit flag in chunkState. These flags require IHDR to come once and before the others, tRNS
 * to come before IDAT, and IEND to follow IHDR and IDAT; PngParser polls them to stop after IEND.
 * The IHDR payload is copied when it arrives but is only read when an IDAT chunk arrives, so an
 * earlier tRNS can still add alpha to the format. Results go to the BasicPngDataReceiver, and bad
 * input raises InvalidFormatException.
 */
package com.albenex.pss.util.png;

import static com.albenex.pss.util.StringUtil.areEqual;
import static com.albenex.pss.util.png.PngChunkTypes.CHUNK_TYPE_IDAT;
import static com.albenex.pss.util.png.PngChunkTypes.CHUNK_TYPE_IEND;
import static com.albenex.pss.util.png.PngChunkTypes.CHUNK_TYPE_IHDR;
import static com.albenex.pss.util.png.PngChunkTypes.CHUNK_TYPE_TRNS;

import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.PixelFormat;
import com.albenex.pss.util.jpeg.ExifDataReceiver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Parser for png chunks
 */
public class PngChunkParser {
    /**
     * These are the bits of the IHDR colour type byte; the combined constants below are the five
     * PNG colour types: 0 gray, 2 RGB, 3 palette, 4 gray with alpha, 6 RGB with alpha.
     */
    private static final int PNG_COLOR_MASK_PALETTE = 1;
    private static final int PNG_COLOR_MASK_COLOR = 2;
    private static final int PNG_COLOR_MASK_ALPHA = 4;
    private static final int PNG_COLOR_TYPE_GRAY = 0;
    private static final int PNG_COLOR_TYPE_RGB = PNG_COLOR_MASK_COLOR;
    private static final int PNG_COLOR_TYPE_PALETTE = (PNG_COLOR_MASK_COLOR | PNG_COLOR_MASK_PALETTE);
    private static final int PNG_COLOR_TYPE_RGB_ALPHA = (PNG_COLOR_MASK_COLOR | PNG_COLOR_MASK_ALPHA);
    private static final int PNG_COLOR_TYPE_GRAY_ALPHA = PNG_COLOR_MASK_ALPHA;

    /**
     * Bit flags OR-ed into chunkState as each chunk type is accepted; PngParser tests STATE_IEND
     * to know when to stop.
     */
    public static final int STATE_IHDR = 1;
    public static final int STATE_TRNS = 2;
    public static final int STATE_IDAT = 4;
    public static final int STATE_IEND = 8;

    private final BasicPngDataReceiver basicReceiver;
    private int chunkState;

    /**
     * Copy of the 13-byte IHDR payload, kept until an IDAT chunk reads it.
     */
    private byte[] pngHeader;

    /**
     * Set by a tRNS chunk; at IDAT time it decides whether an opaque format is widened to one with
     * alpha.
     */
    private boolean hasTrns;

    public PngChunkParser(final BasicPngDataReceiver basicReceiver, final ExifDataReceiver exifReceiver) {
        this.basicReceiver = basicReceiver;
    }

    // we need chunk tRNS, IHDR IDAT and IEND
    public boolean shouldDecodeChunk(final String chunkType) {
        // With no receiver nothing is decoded, so PngParser checks no CRCs and stops at IEND
        // without decoding it.
        return basicReceiver != null && (areEqual(CHUNK_TYPE_IHDR, chunkType)
            || areEqual(CHUNK_TYPE_TRNS, chunkType)
            || areEqual(CHUNK_TYPE_IDAT, chunkType)
            || areEqual(CHUNK_TYPE_IEND, chunkType));
    }

    public void decodeChunk(final String chunkType, final ByteBuffer chunkData,
            @SuppressWarnings("unused") final long chunkFileOffset) throws InvalidFormatException {
        // When PngParser makes the call, this is 13 for IHDR and 0 for every other chunk, because
        // only IHDR payload bytes are kept.
        final int chunkLength = chunkData.remaining();
        chunkData.order(ByteOrder.BIG_ENDIAN);
        switch (chunkType) {
            case CHUNK_TYPE_IHDR:
                if ((chunkState & STATE_IHDR) > 0) {
                    throw new InvalidFormatException("Multiple IHDR chunks");
                }
                chunkState |= STATE_IHDR;

                if (chunkLength != 13) {
                    throw new InvalidFormatException("Invalid IHDR length");
                }
                // array() ignores position and offset, so this relies on an array-backed buffer
                // whose data starts at index 0, as PngParser's wrap(capture, 0, len) provides.
                pngHeader = Arrays.copyOf(chunkData.array(), chunkLength);

                break;
            case CHUNK_TYPE_TRNS:
                // tRNS is only valid between IHDR and the first IDAT; only its presence is
                // recorded.
                if ((chunkState & STATE_IHDR) == 0) {
                    throw new InvalidFormatException("itrns before ihdr");
                }
                if ((chunkState & STATE_IDAT) > 0) {
                    throw new InvalidFormatException("idat before trns");
                }
                chunkState |= STATE_TRNS;
                hasTrns = true;
                break;
            case CHUNK_TYPE_IDAT:
                if ((chunkState & STATE_IHDR) == 0) {
                    throw new InvalidFormatException("idat before ihdr");
                }
                // Each IDAT chunk runs this block again, so an image with several IDAT chunks
                // reports its size and format once per chunk.
                chunkState |= STATE_IDAT;
                final ByteBuffer headBuffer = ByteBuffer.wrap(pngHeader);
                headBuffer.order(ByteOrder.BIG_ENDIAN);

                // Read as unsigned, but the (int) casts below turn values of 0x80000000 and above
                // negative, so those are rejected along with zero.
                final long width = headBuffer.getInt() & 0xFFFFFFFFL;
                final long height = headBuffer.getInt() & 0xFFFFFFFFL;

                if ((int) width <= 0 || (int) height <= 0
                        || width >= 0x7FFFFFFFL
                        || height >= 0x7FFFFFFFL
                        || (width + 128) * (height + 128) >= 0xFFFFFFF) {
                    throw new InvalidFormatException("Invalid image size");
                }

                // The size is reported before bit depth and colour type are checked, so the
                // receiver may hold a size even when this call then throws.
                basicReceiver.processWidthHeight((int) width, (int) height);

                final int bit_depth = headBuffer.get() & 0xFF;
                if (bit_depth != 1 && bit_depth != 2 && bit_depth != 4 && bit_depth != 8 && bit_depth != 16) {
                    throw new InvalidFormatException("Invalid bit depth");
                }

                final int color_type = headBuffer.get() & 0xFF;

                // skip compression, filter and interlace method
                headBuffer.get();
                headBuffer.get();
                headBuffer.get();

                // For example, colour type 6 gives 4 channels, so 8-bit RGBA is 32 bits per pixel;
                // for palette images channels is 1, so bits_per_pixel equals bit_depth.
                final int channels = getChannels(color_type);
                final int bits_per_pixel = bit_depth * channels;
                PixelFormat pix_fmt = null;

                if ((bit_depth == 2 || bit_depth == 4 || bit_depth == 8) && color_type == PNG_COLOR_TYPE_RGB) {
                    pix_fmt = PixelFormat.RGB24;
                } else if ((bit_depth == 2 || bit_depth == 4 || bit_depth == 8) && color_type == PNG_COLOR_TYPE_RGB_ALPHA) {
                    pix_fmt = PixelFormat.RGBA;
                } else if ((bit_depth == 2 || bit_depth == 4 || bit_depth == 8) && color_type == PNG_COLOR_TYPE_GRAY) {
                    pix_fmt = PixelFormat.GRAY8;
                } else if (bit_depth == 16 && color_type == PNG_COLOR_TYPE_GRAY) {
                    pix_fmt = PixelFormat.GRAY16BE;
                } else if (bit_depth == 16 && color_type == PNG_COLOR_TYPE_RGB) {
                    pix_fmt = PixelFormat.RGB48BE;
                } else if (bit_depth == 16 && color_type == PNG_COLOR_TYPE_RGB_ALPHA) {
                    pix_fmt = PixelFormat.RGBA64BE;
                } else if ((bits_per_pixel == 1 || bits_per_pixel == 2 || bits_per_pixel == 4 || bits_per_pixel == 8) && color_type == PNG_COLOR_TYPE_PALETTE) {
                    pix_fmt = PixelFormat.PAL8;
                } else if (bit_depth == 1 && bits_per_pixel == 1) {
                    pix_fmt = PixelFormat.MONOBLACK;
                } else if (bit_depth == 8 && color_type == PNG_COLOR_TYPE_GRAY_ALPHA) {
                    pix_fmt = PixelFormat.YA8;
                } else if (bit_depth == 16 && color_type == PNG_COLOR_TYPE_GRAY_ALPHA) {
                    pix_fmt = PixelFormat.YA16BE;
                } else {
                    throw new InvalidFormatException(String.format("Unsupported bit depth %d color type %d", bit_depth,
                            color_type));
                }

                // A tRNS chunk on a palette image leaves PAL8. For gray and RGB, tRNS marks a
                // transparent colour, so the format gains an alpha channel; for example, 8-bit RGB
                // becomes RGBA. Formats with no alpha counterpart here, such as MONOBLACK or ones
                // that already carry alpha, are rejected.
                if (hasTrns && color_type != PNG_COLOR_TYPE_PALETTE) {
                    switch (pix_fmt) {
                        case RGB24:
                            pix_fmt = PixelFormat.RGBA;
                            break;
                        case RGB48BE:
                            pix_fmt = PixelFormat.RGBA64BE;
                            break;
                        case GRAY8:
                            pix_fmt = PixelFormat.YA8;
                            break;
                        case GRAY16BE:
                            pix_fmt = PixelFormat.YA16BE;
                            break;
                        default:
                            throw new InvalidFormatException(String.format("bit depth %d and color type %d with TRNS",
                                    bit_depth, color_type));
                    }
                }

                if (pix_fmt != null) {
                    basicReceiver.processPixelFormat(pix_fmt, ColourRange.JPEG);
                }
                break;
            case CHUNK_TYPE_IEND:
                // IEND is only accepted after both IHDR and IDAT; the flag it sets is what ends
                // PngParser's loop.
                if ((chunkState & STATE_IHDR) == 0) {
                    throw new InvalidFormatException("Missing ihdr");
                }
                if ((chunkState & STATE_IDAT) == 0) {
                    throw new InvalidFormatException("Missing idat");
                }

                chunkState |= STATE_IEND;
                break;
        }
    }

    /**
     * Masking with colour|palette makes palette type 3 count as one index channel, not three: gray
     * 1, RGB 3, palette 1, gray+alpha 2, RGBA 4.
     */
    private int getChannels(final int color_type) {
        int channels = 1;
        if ((color_type & (PNG_COLOR_MASK_COLOR | PNG_COLOR_MASK_PALETTE)) == PNG_COLOR_MASK_COLOR) {
            channels = 3;
        }
        if ((color_type & PNG_COLOR_MASK_ALPHA) != 0) {
            channels += 1;
        }
        return channels;
    }

    /**
     * Bit mask of the STATE_ flags for the chunks accepted so far.
     */
    public int getChunkState() {
        return chunkState;
    }
}
