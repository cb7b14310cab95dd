/*
 * Parses an H.264 sequence parameter set in the constructor and keeps the decoded values in public
 * fields. Reading starts with profile_idc, so the reader must sit at the first byte of the SPS
 * payload. Syntax elements are read strictly in bitstream order. decode_scaling_matrices and
 * decode_vui_parameters are called at their points in the stream so the reader stays in step, and
 * most of what they consume is discarded. From the macroblock counts and cropping the constructor
 * derives frameWidth and frameHeight. computePixelFormat later maps chroma format, bit depth,
 * range and matrix coefficients to a pixel format.
 */
package com.albenex.pss.util.h264;

import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.PixelFormat;
import com.albenex.pss.mediaserver.codec.PixelFormatAndRange;

import java.io.IOException;

public class H264Sps {

    public int sps_id;
    /**
     * Visible picture size in luma samples: 16 samples per macroblock minus cropping, with the
     * height doubled for field-coded streams; set as the constructor's last step.
     */
    public int frameWidth;
    public int frameHeight;

    public int profile_idc;
    public int level_idc;
    public int chroma_format_idc;
    public boolean transform_bypass;              ///< qpprime_y_zero_transform_bypass_flag
    public int log2_max_frame_num;                ///< log2_max_frame_num_minus4 + 4
    public int poc_type;                          ///< pic_order_cnt_type
    public int log2_max_poc_lsb;                  ///< log2_max_pic_order_cnt_lsb_minus4 + 4
    public boolean delta_pic_order_always_zero_flag;
    public int offset_for_non_ref_pic;
    public int offset_for_top_to_bottom_field;
    public int ref_frame_count;                   ///< num_ref_frames
    public boolean gaps_in_frame_num_allowed_flag;
    public int mb_width;                          ///< pic_width_in_mbs_minus1 + 1
    public int mb_height;                         ///< pic_height_in_map_units_minus1 + 1
    public boolean frame_mbs_only_flag;
    public int mb_aff;                            ///< mb_adaptive_frame_field_flag
    public boolean direct_8x8_inference_flag;
    public boolean crop;                          ///< frame_cropping_flag

    /**
     * Vertical and horizontal cropping applies before applying aspect ratio.
     */
    public int crop_left;            ///< frame_cropping_rect_left_offset
    /**
     * All four crop values are stored in luma samples, already multiplied by the chroma and field
     * step, not in the coded units.
     */
    public int crop_right;           ///< frame_cropping_rect_right_offset
    public int crop_top;             ///< frame_cropping_rect_top_offset
    public int crop_bottom;          ///< frame_cropping_rect_bottom_offset

    public boolean vui_parameters_present_flag;
    public int sar_num;
    public int sar_den;

    public boolean video_signal_type_present_flag;
    /**
     * Set from video_full_range_flag; stays false when the VUI or its video signal type is absent,
     * which computePixelFormat treats as MPEG (limited) range.
     */
    public boolean full_range;
    @SuppressWarnings("unused")
    private enum AVColorSpace {
        AVCOL_SPC_RGB,                // < order of coefficients is actually GBR, also IEC 61966-2-1 (sRGB)
        AVCOL_SPC_BT709,              // < also ITU-R BT1361 / IEC 61966-2-4 xvYCC709 / SMPTE RP177 Annex B
        AVCOL_SPC_UNSPECIFIED,
        AVCOL_SPC_RESERVED,
        AVCOL_SPC_FCC,                // < FCC Title 47 Code of Federal Regulations 73.682 (a)(20)
        AVCOL_SPC_BT470BG,            // < also ITU-R BT601-6 625 / ITU-R BT1358 625 / ITU-R BT1700 625 PAL & SECAM / IEC 61966-2-4 xvYCC601
        AVCOL_SPC_SMPTE170M,          // < also ITU-R BT601-6 525 / ITU-R BT1358 525 / ITU-R BT1700 NTSC
        AVCOL_SPC_SMPTE240M,          // < functionally identical to above
        AVCOL_SPC_YCGCO,              // < Used by Dirac / VC-2 and H.264 FRext, see ITU-T SG16
        AVCOL_SPC_BT2020_NCL,         // < ITU-R BT2020 non-constant luminance system
        AVCOL_SPC_BT2020_CL,          // < ITU-R BT2020 constant luminance system
        AVCOL_SPC_SMPTE2085,          // < SMPTE 2085, Y'D'zD'x
        AVCOL_SPC_CHROMA_DERIVED_NCL, // < Chromaticity-derived non-constant luminance system
        AVCOL_SPC_CHROMA_DERIVED_CL,  // < Chromaticity-derived constant luminance system
        AVCOL_SPC_ICTCP              // < ITU-R BT.2100-0, ICtCp
    }
    /**
     * Stays UNSPECIFIED unless the VUI carries a colour description whose index lies inside the
     * enum.
     */
    private AVColorSpace colorspace = AVColorSpace.AVCOL_SPC_UNSPECIFIED;

    public int[] offset_for_ref_frame;

    public int num_reorder_frames;
    public boolean pic_struct_present_flag;

    public int bit_depth_luma;
    public int bit_depth_chroma;

    public boolean residual_color_transform_flag;    ///< residual_colour_transform_flag
    /**
     * Flag n is stored in bit n, so constraint_set0_flag lands in bit 0 (value 1) even though it
     * is the first of the six bits read.
     */
    public int constraint_set_flags;                 ///< constraint_set[0-5]_flag
    /**
     * aspect_ratio_idc value after which an explicit 16-bit SAR width and height follow.
     */
    private static final int EXTENDED_SAR = 255;
    private static final int CHROMA444 = 3;
    private static final int CHROMA422 = 2;
    /**
     * Upper bound for the picture order count cycle length, checked before the offset array is
     * allocated.
     */
    private static final int MAX_POC_CYCLE_LENGTH = 255;

    public H264Sps(NalDataReader data) throws IOException {

        // The first 24 bits are fixed length: 8 bits of profile, six constraint flags plus two
        // reserved bits, then 8 bits of level.
        profile_idc = data.getBits(8);
        constraint_set_flags |= (data.getBit() << 0);   //constraint_set0_flag
        constraint_set_flags |= (data.getBit() << 1);   //constraint_set1_flag
        constraint_set_flags |= (data.getBit() << 2);   //constraint_set2_flag
        constraint_set_flags |= (data.getBit() << 3);   //constraint_set3_flag
        constraint_set_flags |= (data.getBit() << 4);   //constraint_set4_flag
        constraint_set_flags |= (data.getBit() << 5);   //constraint_set5_flag
        data.skipBits(2);                               //reserved

        level_idc = data.getBits(8);
        sps_id = data.getUe();

        // For these profile numbers the SPS is read with chroma format, bit depths, transform
        // bypass and scaling matrices; for every other profile the else branch fills in 4:2:0 and
        // 8-bit values without reading anything.
        if (profile_idc == 100 ||  // High profile
                profile_idc == 110 ||  // High10 profile
                profile_idc == 122 ||  // High422 profile
                profile_idc == 244 ||  // High444 Predictive profile
                profile_idc == 44  ||  // Cavlc444 profile
                profile_idc == 83  ||  // Scalable Constrained High profile (SVC)
                profile_idc == 86  ||  // Scalable High Intra profile (SVC)
                profile_idc == 118 ||  // Stereo High profile (MVC)
                profile_idc == 128 ||  // Multiview High profile (MVC)
                profile_idc == 144) {  // old High444 profile
            chroma_format_idc = data.getUe();
            if (chroma_format_idc == CHROMA444) {
                residual_color_transform_flag = data.getBitBool();
            }
            // Coded as bit depth minus 8, so a ue value of 2 gives 10-bit samples.
            bit_depth_luma = data.getUe() + 8;
            bit_depth_chroma = data.getUe() + 8;
            transform_bypass = data.getBitBool();
            // The scaling matrices are parsed only to move the reader past them.
            decode_scaling_matrices(data);
        } else {
            chroma_format_idc = 1;
            bit_depth_luma = 8;
            bit_depth_chroma = 8;
        }
        log2_max_frame_num = data.getUe() + 4;
        poc_type = data.getUe();
        // For poc_type 2, or any other value, no further picture order count fields are read.
        if (poc_type == 0) {
            log2_max_poc_lsb = data.getUe() + 4;
        } else if (poc_type == 1) {
            delta_pic_order_always_zero_flag = data.getBitBool();
            offset_for_non_ref_pic = data.getSe();
            offset_for_top_to_bottom_field = data.getSe();
            int poc_cycle_length = data.getUe();
            // A negative count can come from an Exp-Golomb code long enough to overflow int; both
            // bounds reject the SPS before a negative or oversized array is allocated.
            if (poc_cycle_length < 0 || poc_cycle_length > MAX_POC_CYCLE_LENGTH) {
                throw new IOException("Invalid poc_cycle_length " + poc_cycle_length);
            }
            offset_for_ref_frame = new int[poc_cycle_length];
            for (int i = 0; i < poc_cycle_length; i++) {
                offset_for_ref_frame[i] = data.getSe();
            }
        }
        ref_frame_count = data.getUe();
        gaps_in_frame_num_allowed_flag = data.getBitBool();
        mb_width = data.getUe() + 1;
        // Height is in map units, which are macroblock pairs when frame_mbs_only_flag is false;
        // frameHeight doubles it for that case.
        mb_height = data.getUe() + 1;
        frame_mbs_only_flag = data.getBitBool();
        if (!frame_mbs_only_flag) {
            mb_aff = data.getBit();
        } else {
            mb_aff = 0;
        }
        direct_8x8_inference_flag = data.getBitBool();
        crop = data.getBitBool();
        if (crop) {
            // These locals shadow the fields; the fields receive the scaled values below.
            int crop_left = data.getUe();
            int crop_right = data.getUe();
            int crop_top = data.getUe();
            int crop_bottom = data.getUe();
            // Offsets are coded in chroma units: horizontally 2 luma samples for 4:2:0 and 4:2:2,
            // vertically 2 for 4:2:0, and doubled again for field coding. Example: 1080p 4:2:0
            // progressive has 68 macroblock rows (1088 lines) and crop_bottom 4, so step_y is 2,
            // crop_bottom becomes 8 and frameHeight 1080.
            int vsub = ((chroma_format_idc == 1) ? 1 : 0);
            int hsub = ((chroma_format_idc == 1 || chroma_format_idc == CHROMA422) ? 1 : 0);
            int step_x = 1 << hsub;
            int step_y = (2 - (frame_mbs_only_flag ? 1 : 0)) << vsub;

            this.crop_left   = crop_left  * step_x;
            this.crop_right  = crop_right * step_x;
            this.crop_top    = crop_top   * step_y;
            this.crop_bottom = crop_bottom * step_y;
        } else {
            this.crop_bottom = 0;
            this.crop_top = 0;
            this.crop_right = 0;
            this.crop_left = 0;
        }
        vui_parameters_present_flag = data.getBitBool();
        if (vui_parameters_present_flag)
            decode_vui_parameters(data);

        // Keeps sar_den non-zero when the VUI is absent or left it unset.
        if (sar_den == 0) {
            sar_den = 1;
        }

        frameWidth = (16 * mb_width) - (crop_right + crop_left);
        frameHeight = (16 * mb_height * (frame_mbs_only_flag ? 1 : 2)) - (crop_top + crop_bottom);
    }

    private void decode_scaling_matrices(NalDataReader data) throws IOException {
        // When the flag is clear no lists are present and nothing more is read.
        if (data.getBitBool()) //seq_scaling_matrix_present_flag
        {
            // Six 4x4 lists come first, then 8x8 lists: two normally, six for 4:4:4.
            decode_scaling_list(data, 16); // Intra, Y
            decode_scaling_list(data, 16); // Intra, Cr
            decode_scaling_list(data, 16); // Intra, Cb
            decode_scaling_list(data, 16); // Inter, Y
            decode_scaling_list(data, 16); // Inter, Cr
            decode_scaling_list(data, 16); // Inter, Cb
            decode_scaling_list(data, 64); // Intra, Y
            decode_scaling_list(data, 64); // Inter, Y
            if (chroma_format_idc == 3) {
                decode_scaling_list(data, 64); // Intra, Cr
                decode_scaling_list(data, 64); // Inter, Cr
                decode_scaling_list(data, 64); // Intra, Cb
                decode_scaling_list(data, 64); // Inter, Cb
            }
        }
    }

    /**
     * Reads one delta-coded scaling list and discards it. Each entry is the previous one plus a
     * signed delta, wrapped to 0..255. Once an entry comes out 0, no more deltas are read and the
     * rest repeat the last value; a 0 at the first entry returns at once. Example: last 8, delta 8
     * gives 16, while delta -8 at i 0 gives 0 and returns.
     */
    private void decode_scaling_list(NalDataReader data, int size) throws IOException {
        if (data.getBitBool()) {  //scaling_list_present_flag
            int last = 8;
            int next = 8;
            for (int i = 0; i < size; i++) {
                if (next != 0) {
                    int delta_scale = data.getSe();
                    next = (last + delta_scale) & 0xff;
                }
                if (i == 0 && next == 0)
                    return;

                last = next != 0 ? next : last;
            }
        }
    }

    /**
     * Reads the VUI only up to the colour description; the fields after it are left unread, which
     * the constructor allows because it reads nothing after this call.
     */
    private void decode_vui_parameters(NalDataReader data) throws IOException {
        boolean aspect_ratio_info_present_flag = data.getBitBool();

        if (aspect_ratio_info_present_flag) {
            int aspect_ratio_idc = data.getBits(8);
            // The explicit SAR width and height are read only to skip them.
            if (aspect_ratio_idc == EXTENDED_SAR) {
                data.getBits(16); // sar_width
                data.getBits(16); // sar_height
            }
        }

        if (data.getBitBool()) // overscan_info_present_flag
            data.getBitBool(); // overscan_appropriate_flag
        video_signal_type_present_flag = data.getBitBool(); // video_signal_type_present_flag
        if (video_signal_type_present_flag) {
            data.getBits(3); // video_format
            full_range = data.getBitBool(); // video_full_range_flag

            boolean colour_description_present_flag = data.getBitBool(); // colour_description_present_flag
            if (colour_description_present_flag) {
                data.getBits(8); // colour_primaries
                data.getBits(8); // transfer_characteristics
                int colorspace_idx = data.getBits(8); // matrix_coefficients
                // Codes at or above the number of enum constants leave colorspace unchanged.
                if(colorspace_idx >= 0 && colorspace_idx < AVColorSpace.values().length)
                    colorspace = AVColorSpace.values()[colorspace_idx];
            }
        }
    }

    /**
     * Returns null for any luma bit depth other than 8. Otherwise 4:4:4 picks GBRP when
     * matrix_coefficients was RGB, and each Y'CbCr case picks the J variant for full range.
     * chroma_format_idc 0, 1 or any unexpected value falls to the 4:2:0 branch.
     */
    public PixelFormatAndRange computePixelFormat() {
        ColourRange colorRange = full_range ? ColourRange.JPEG : ColourRange.MPEG;
        PixelFormat fmt;
        if (bit_depth_luma != 8) {
            return null;
        }

        if (chroma_format_idc == CHROMA444) {
            if (colorspace == AVColorSpace.AVCOL_SPC_RGB) {
                fmt = PixelFormat.GBRP;
            } else if (colorRange == ColourRange.JPEG) {
                fmt = PixelFormat.YUVJ444P;
            } else {
                fmt = PixelFormat.YUV444P;
            }
        }
        else if (chroma_format_idc == CHROMA422) {
            if (colorRange == ColourRange.JPEG) {
                fmt =  PixelFormat.YUVJ422P;
            } else {
                fmt =  PixelFormat.YUV422P;
            }
        }
        else {
            if (colorRange == ColourRange.JPEG) {
                fmt =  PixelFormat.YUVJ420P;
            } else {
                fmt =  PixelFormat.YUV420P;
            }
        }

        return new PixelFormatAndRange(fmt, colorRange);
    }
}
