/*
 * Reads the fixed headers at the start of a BMP image and turns them into stream metadata: the
 * image size and a pixel format, with no pixel data decoded. parse is the entry point; it
 * delegates to doParse and turns any read past the end of the buffer into an IOException. doParse
 * reads the 14-byte file header, then one of the known info header layouts, then the bit depth,
 * compression and (for bitfields) colour masks, in that fixed order, since each field is read at
 * the position the previous read left. The bit depth, compression, masks and palette presence
 * together select the pixel format.
 */
package com.albenex.pss.util.bmp;

import com.albenex.codecserver.PixelFormat;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BmpHeaderParser {

    /**
     * 14-byte file header plus the largest accepted info header (124 bytes): 14 + 124 = 138.
     */
    public static final int MAX_HEADER_SIZE = 138;

    // BMP compression types
    private static final int BMP_RGB = 0;
    private static final int BMP_RLE8 = 1;
    private static final int BMP_RLE4 = 2;
    private static final int BMP_BITFIELDS = 3;

    /**
     * The buffer is consumed and its byte order is switched to little-endian, so callers should
     * pass a buffer they no longer need positioned.
     */
    public static VideoStreamMetadata parse(ByteBuffer buf) throws IOException {
        // Captured before doParse moves the position, so the message reports the size the caller
        // supplied.
        int buf_size=buf.remaining();
        try {
            return doParse(buf);
        } catch (BufferUnderflowException | IllegalArgumentException e) {
            throw new IOException("Too few bytes: "+buf_size);
        }
    }

    private static VideoStreamMetadata doParse(ByteBuffer buf) throws IOException {
        buf.order(ByteOrder.LITTLE_ENDIAN);
        int width, height, fsize, hsize, ihsize;
        int comp=0, bits_per_pixel, rgb0=0, rgb1=0, rgb2=0;
        boolean alpha=false;
        PixelFormat pix_fmt;
        int buf_size=buf.remaining();

        // 2 magic bytes plus 20 more bytes of header.
        if (buf_size < 2 + 20) {
            throw new IOException("header too small");
        }

        if (buf.get() != 'B' || buf.get() != 'M') {
            throw new IOException("bad magic number");
        }
        fsize = buf.getInt();
        buf.getShort();                     // reserved 1
        buf.getShort();                     // reserved 2
        hsize = buf.getInt();
        ihsize = buf.getInt();
        // The long literal keeps a huge ihsize from overflowing int and slipping past the check;
        // the pixel data offset must leave room for the 14-byte file header plus the info header.
        if (2L + ihsize + 12 > hsize) {
            throw new IOException("invalid header size "+hsize);
        }
        // A declared size of just the headers (14, or 14 plus the info header) is treated as
        // unknown and replaced by the bytes actually supplied, less the magic.
        if (fsize == 2 + 12 || fsize == 2 + ihsize + 12) {
            fsize = buf_size - 2;
        }
        // Rejects files whose declared size leaves no room for pixel data after the header.
        if (fsize <= hsize) {
            throw new IOException("Declared file size is less than header size ("+fsize+" < "+hsize+")");
        }

        switch (ihsize) {
            case  40: // windib
            case  56: // windib v3
            case  64: // OS/2 v2
            case 108: // windib v4
            case 124: // windib v5
                width = buf.getInt();
                height = buf.getInt();
                break;
            case  12: // OS/2 v1
                // OS/2 v1 stores width and height as unsigned 16-bit values, hence the mask.
                width = buf.getShort()&0xffff;
                height = buf.getShort()&0xffff;
                break;
            default:
                throw new IOException("Unexpected Information header size "+ihsize);
        }

        // The planes field must be 1.
        if (buf.getShort() != 1) {
            throw new IOException("invalid BMP header");
        }

        bits_per_pixel = buf.getShort();
        // The 12-byte OS/2 v1 header has no compression field, so it is always treated as
        // uncompressed.
        if (ihsize >= 40) {
            comp = buf.getInt();
        } else {
            comp = BMP_RGB;
        }
        if (comp != BMP_RGB && comp != BMP_BITFIELDS && comp != BMP_RLE4 && comp != BMP_RLE8) {
            throw new IOException("BMP coding "+comp+" not supported");
        }
        if (comp == BMP_BITFIELDS) {
            // Skips the 20 bytes of info header between the compression field and the colour
            // masks, landing on the red mask.
            buf.position(buf.position()+20);
            rgb0 = buf.getInt();                  // rgb0
            rgb1 = buf.getInt();                  // rgb1
            rgb2 = buf.getInt();                  // rgb2
            // Only headers longer than 40 bytes carry a fourth (alpha) mask; any non-zero alpha
            // mask selects an alpha-carrying format below.
            if (ihsize > 40) {
                alpha = buf.getInt() != 0;
            }
        }

        // A negative height marks top-down row order; only its magnitude matters for the reported
        // size.
        if (height < 0) {
            height = -height;
        }
        if (width < 0) {
            throw new IOException("Invalid width "+ width);
        }

        pix_fmt = null;
        switch (bits_per_pixel) {
            case 1:
            case 4:
                // Bytes between the end of the info header and the pixel data offset form the
                // palette; e.g. hsize 1078, ihsize 40 leaves 1024 bytes.
                if (hsize - ihsize - 14 > 0) {
                    pix_fmt = PixelFormat.PAL8;
                } else {
                    throw new IOException("Unknown palette for "+(1 << bits_per_pixel)+"-colour BMP");
                }
                break;
            case 8:
                if (hsize - ihsize - 14 > 0) {
                    pix_fmt = PixelFormat.PAL8;
                } else {
                    // An 8-bit image with no palette is reported as greyscale.
                    pix_fmt = PixelFormat.GRAY8;
                }
                break;
            case 16:
                // With RLE compression no branch here sets a format, so the null check after the
                // switch rejects it.
                if (comp == BMP_RGB) {
                    pix_fmt = PixelFormat.RGB555;
                } else if (comp == BMP_BITFIELDS) {
                    if (rgb0 == 0xF800 && rgb1 == 0x07E0 && rgb2 == 0x001F) {
                        pix_fmt = PixelFormat.RGB565;
                    } else if (rgb0 == 0x7C00 && rgb1 == 0x03E0 && rgb2 == 0x001F) {
                        pix_fmt = PixelFormat.RGB555;
                    } else if (rgb0 == 0x0F00 && rgb1 == 0x00F0 && rgb2 == 0x000F) {
                        pix_fmt = PixelFormat.RGB444;
                    } else {
                        throw new IOException("Unknown 16 bit BMP bitfields "+rgb0+" "+rgb1+" "+rgb2);
                    }
                }
                break;
            case 24:
                pix_fmt = PixelFormat.BGR24;
                break;
            case 32:
                if (comp == BMP_BITFIELDS) {
                    // Each mask triple pins where red, green and blue sit in the 32-bit word; the
                    // alpha flag then picks the variant with or without an alpha channel.
                    if        (rgb0 == 0xFF000000 && rgb1 == 0x00FF0000 && rgb2 == 0x0000FF00) {
                        pix_fmt = alpha ? PixelFormat.ABGR : PixelFormat._0BGR;
                    } else if (rgb0 == 0x00FF0000 && rgb1 == 0x0000FF00 && rgb2 == 0x000000FF) {
                        pix_fmt = alpha ? PixelFormat.BGRA : PixelFormat.BGR0;
                    } else if (rgb0 == 0x0000FF00 && rgb1 == 0x00FF0000 && rgb2 == 0xFF000000) {
                        pix_fmt = alpha ? PixelFormat.ARGB : PixelFormat._0RGB;
                    } else if (rgb0 == 0x000000FF && rgb1 == 0x0000FF00 && rgb2 == 0x00FF0000) {
                        pix_fmt = alpha ? PixelFormat.RGBA : PixelFormat.RGB0;
                    } else {
                        throw new IOException("Unknown 32 bit BMP bitfields "+rgb0+" "+rgb1+" "+rgb2);
                    }
                } else {
                    pix_fmt = PixelFormat.BGRA;
                }
                break;
            default:
                throw new IOException("Depth "+bits_per_pixel+" not supported");
        }

        // Reached for 16-bit images whose compression is RLE4 or RLE8.
        if (pix_fmt == null) {
            throw new IOException("unsupported pixel format");
        }
        // Frame rate 0.0 and square pixels, since a still image carries neither a rate nor an
        // aspect ratio.
        VideoStreamMetadata vsm = new VideoStreamMetadata(Codec.BMP, new Dimension(width, height), VideoDar.SQUARE_PIXELS, 0.0, null);
        vsm.setPixelFormat(pix_fmt, null);
        return vsm;
    }

}
