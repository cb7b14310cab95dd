/*
 * Collects H.265 VPS, SPS and PPS NAL units and converts them between codec extra data forms:
 * Annex B start-code streams or an hvcC configuration record on input, and an hvcC byte array, an
 * mp4parser HevcDecoderConfigurationRecord or a length-prefixed NAL list on output. Input is split
 * into NAL units, sorted by the type in the first header byte, and held in three lists. Both hvcC
 * outputs first run toHvcc, which parses every VPS, then every SPS, then every PPS into one
 * HEVCDecoderConfigurationRecord that merges profile, level and layer values across them. The raw
 * units are then appended, grouped by type. Without at least one VPS and one SPS the hvcC outputs
 * return null.
 */
package com.albenex.pss.util.h265;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.H264Util;
import com.albenex.pss.util.h264.NalDataReader;
import com.mp4parser.iso14496.part15.HevcDecoderConfigurationRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class H265ExtraData
{
    /**
     * Static logger, used only when parsing for hvcC fails.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Each list holds parameter-set units as given, each starting at its two-byte NAL header with
     * no start code or length prefix. The buffers are shared with the caller, and the code below
     * reads them with absolute gets, mark/reset or slices, so their positions stay where they are.
     */
    private List<ByteBuffer> vpses;
    private List<ByteBuffer> spses;
    private List<ByteBuffer> ppses;

    /**
     * Null lists become empty ones, so later code can call size and stream without null checks;
     * non-null lists are stored as given, not copied.
     */
    public H265ExtraData(List<ByteBuffer> vpses, List<ByteBuffer> spses, List<ByteBuffer> ppses)
    {
        this.vpses = vpses  == null ? new ArrayList<>() : vpses;
        this.spses = spses == null ? new ArrayList<>() : spses;
        this.ppses = ppses == null ? new ArrayList<>() : ppses;
    }

    /**
     * True only when each of the three lists holds at least one unit; toHvcc itself needs only a
     * VPS and an SPS.
     */
    public boolean hasVpsSpsAndPps()
    {
        return vpses.size() > 0 && spses.size() > 0 && ppses.size() > 0;
    }

    /**
     * Keeps only the three parameter-set types, in input order within each type; null or empty
     * buffers and all other NAL types are dropped.
     */
    public static H265ExtraData fromNals(Iterable<ByteBuffer> nals)
    {
        ArrayList<ByteBuffer> vpses = new ArrayList<>();
        ArrayList<ByteBuffer> spses = new ArrayList<>();
        ArrayList<ByteBuffer> ppses = new ArrayList<>();

        for(ByteBuffer nal : nals)
        {
            if(nal == null || nal.remaining() <= 0)
                continue;

            // The type sits in bits 1 to 6 of the first header byte, and mark/reset puts the
            // position back so the stored buffer still begins at the header. Example: a first byte
            // of 0x42 gives (0x42 >> 1) & 0x3f = 33, an SPS.
            nal.mark();
            int nalType = (nal.get() >> 1) & 0x3f;
            nal.reset();
            switch(nalType)
            {
            case H265Constants.NAL_TYPE_VPS:
                vpses.add(nal);
                break;
            case H265Constants.NAL_TYPE_SPS:
                spses.add(nal);
                break;
            case H265Constants.NAL_TYPE_PPS:
                ppses.add(nal);
                break;
            default:
                break;
            }
        }
        return new H265ExtraData(vpses, spses, ppses);
    }

    public static H265ExtraData fromCodecExtraData(byte[] codecExtraData)
    {
        // A null array passes on as null, giving an empty result.
        return fromCodecExtraData(codecExtraData == null ? null : ByteBuffer.wrap(codecExtraData));
    }

    public static H265ExtraData fromCodecExtraData(ByteBuffer data)
    {
        // Four bytes or fewer cannot hold a start code plus a NAL unit, nor an hvcC record, so an
        // empty result with no parameter sets is returned.
        if(data == null || data.remaining() <= 4)
        {
            return new H265ExtraData(null, null, null);
        }

        data = data.slice(); // separate view, leaves the caller's position and order alone
        data.order(ByteOrder.BIG_ENDIAN);
        // Annex B data starts with 00 00 00 01 or 00 00 01, while an hvcC record starts with its
        // configurationVersion byte of 1. Data beginning 01 01 60 00, for example, fails both
        // tests and is parsed as hvcC.
        if(   (data.getInt(0) == 0x00000001)
           || (data.getInt(0) & 0xffffff00) == 0x00000100)
        {
            // assume Annex B format
            return H265ExtraData.fromNals(H264Util.parseAnnexBNalUnits(data));
        }
        else
        {
            // assume mp4 format
            return H265ExtraData.fromNals(parseHevcConfigNalUnits(data));
        }
    }

    /**
     * Returns null whenever toHvcc does. The three arrays are always added in VPS, SPS, PPS order,
     * even when a list is empty, and each array gets the same completeness flag.
     */
    public HevcDecoderConfigurationRecord toMp4ConfigRecord(boolean array_completeness)
    {
        HEVCDecoderConfigurationRecord hvcc = toHvcc();
        if(hvcc == null)
            return null;

        // Header fields are copied one to one from the merged record.
        HevcDecoderConfigurationRecord mp4 = new HevcDecoderConfigurationRecord();
        mp4.setConfigurationVersion(hvcc.configurationVersion);
        mp4.setGeneral_profile_space(hvcc.general_profile_space);
        mp4.setGeneral_tier_flag(hvcc.general_tier_flag);
        mp4.setGeneral_profile_idc(hvcc.general_profile_idc);
        mp4.setGeneral_profile_compatibility_flags(hvcc.general_profile_compatibility_flags);
        mp4.setGeneral_constraint_indicator_flags(hvcc.general_constraint_indicator_flags);
        mp4.setGeneral_level_idc(hvcc.general_level_idc);
        mp4.setMin_spatial_segmentation_idc(hvcc.min_spatial_segmentation_idc);
        mp4.setParallelismType(hvcc.parallelismType);
        mp4.setChromaFormat(hvcc.chromaFormat);
        mp4.setBitDepthLumaMinus8(hvcc.bitDepthLumaMinus8);
        mp4.setBitDepthChromaMinus8(hvcc.bitDepthChromaMinus8);
        mp4.setAvgFrameRate(hvcc.avgFrameRate);
        mp4.setConstantFrameRate(hvcc.constantFrameRate);
        mp4.setNumTemporalLayers(hvcc.numTemporalLayers);
        mp4.setTemporalIdNested(hvcc.temporalIdNested);
        mp4.setLengthSizeMinusOne(hvcc.lengthSizeMinusOne);

        List<HevcDecoderConfigurationRecord.Array> arrays = new ArrayList<>();
        arrays.add(createMp4Array(H265Constants.NAL_TYPE_VPS, vpses, array_completeness));
        arrays.add(createMp4Array(H265Constants.NAL_TYPE_SPS, spses, array_completeness));
        arrays.add(createMp4Array(H265Constants.NAL_TYPE_PPS, ppses, array_completeness));

        mp4.setArrays(arrays);
        return mp4;
    }

    /** VPS, SPS and PPS NAL units, each prefixed with a 4 byte length */
    public byte[] toQboxMetaInfoNal()
    {
        // Units are written VPS first, then SPS, then PPS. The length is big-endian, the
        // ByteBuffer default. Example: a 24-byte VPS, a 40-byte SPS and a 7-byte PPS give 28 + 44
        // + 11 = 83 bytes.
        List<ByteBuffer> nals = Stream.concat(Stream.concat(vpses.stream(), spses.stream()), ppses.stream()).collect(Collectors.toList());

        byte[] result = new byte[nals.stream().mapToInt(nal -> nal.remaining() + 4).sum()];
        ByteBuffer avcc = ByteBuffer.wrap(result);
        nals.forEach(nal ->
        {
            avcc.putInt(nal.remaining());
            // The slice copies from the unit's current position without moving it, so the stored
            // buffers can be written again later.
            avcc.put(nal.slice());
        });

        // Holds because the array was sized from the same remaining() values that are written
        // above.
        assert(avcc.position() == avcc.limit());
        return result;
    }

    /**
     * Create HEVCDecoderConfigurationRecord byte array
     */
    public byte[] toExtraData(boolean array_completeness)
    {
        // Null when toHvcc fails: with no VPS or SPS, when a unit exceeds 65535 bytes, or on a
        // parse error.
        HEVCDecoderConfigurationRecord hvcc = toHvcc();
        if(hvcc == null)
            return null;

        // The 32 bytes are 23 bytes of fixed hvcC fields plus 3 bytes for each array header (a
        // type byte and a 16-bit count). Each unit then adds a 16-bit length plus its bytes.
        // Example: a 24-byte VPS, a 40-byte SPS and a 7-byte PPS need 32 + 26 + 42 + 9 = 109
        // bytes.
        int spaceRequired = 32; // fixed header fields plus the three array headers
        for(ByteBuffer b : vpses)
            spaceRequired += 2 + b.remaining();
        for(ByteBuffer b : spses)
            spaceRequired += 2 + b.remaining();
        for(ByteBuffer b : ppses)
            spaceRequired += 2 + b.remaining();

        ByteBuffer pb = ByteBuffer.allocate(spaceRequired);

        pb.put(hvcc.configurationVersion);
        // Puts profile_space in the top 2 bits, the tier in bit 5 and profile_idc in the low 5
        // bits. For example, space 0, main tier and profile 1 give 0x01.
        pb.put((byte)
               ((hvcc.general_profile_space << 6) |
                ((hvcc.general_tier_flag ? 1 : 0) << 5) |
                hvcc.general_profile_idc));
        pb.putInt(hvcc.general_profile_compatibility_flags);
        // The 48-bit constraint flags are written as their upper 32 bits followed by their lower
        // 16 bits.
        pb.putInt((int)(hvcc.general_constraint_indicator_flags >> 16));
        pb.putShort((short)hvcc.general_constraint_indicator_flags);
        pb.put((byte)hvcc.general_level_idc);
        // Reserved hvcC bits are set to ones: 4 above the 12-bit segmentation value, 6 above the
        // 2-bit parallelism and chroma fields, and 5 above each 3-bit depth.
        pb.putShort((short)(0xF000 | hvcc.min_spatial_segmentation_idc));
        pb.put((byte)(0xFC | hvcc.parallelismType));
        pb.put((byte)(0xFC | hvcc.chromaFormat));
        pb.put((byte)(0xF8 | hvcc.bitDepthLumaMinus8));
        pb.put((byte)(0xF8 | hvcc.bitDepthChromaMinus8));

        pb.putShort(hvcc.avgFrameRate);
        // Packs constantFrameRate (2 bits), numTemporalLayers (3), temporalIdNested (1) and
        // lengthSizeMinusOne (2). For example, 0, 1, true and 3 give 8 | 4 | 3 = 0x0F.
        pb.put((byte)((hvcc.constantFrameRate << 6) | (hvcc.numTemporalLayers << 3) | (((hvcc.temporalIdNested ? 1 : 0) << 2) | hvcc.lengthSizeMinusOne)));
        // Three arrays are always written, matching the three array headers counted in
        // spaceRequired.
        pb.put((byte)3); // numOfArrays

        writeHvccArray(pb, H265Constants.NAL_TYPE_VPS, vpses, array_completeness);
        writeHvccArray(pb, H265Constants.NAL_TYPE_SPS, spses, array_completeness);
        writeHvccArray(pb, H265Constants.NAL_TYPE_PPS, ppses, array_completeness);

        // toHvcc has already rejected any unit over 65535 bytes, so each 16-bit length written
        // here holds its full value.
        assert(pb.position() == spaceRequired);

        return pb.array();
    }

    /**
     * Holds one general profile_tier_level read from a VPS or SPS until updateFromPtl merges it
     * into the record.
     */
    static class HVCCProfileTierLevel
    {
        int profile_space;
        boolean tier_flag;
        int profile_idc;
        int profile_compatibility_flags;
        long constraint_indicator_flags;
        int level_idc;
    }

    /**
     * Accumulates hvcC fields while parameter sets are parsed. A record must get init and then one
     * pass over all units, because several fields merge across units instead of being overwritten.
     */
    static class HEVCDecoderConfigurationRecord
    {
        static final int MAX_SPATIAL_SEGMENTATION = 4096; // max. value of u(12) field
        /**
         * Sizes the sub-layer flag arrays in parsePtl.
         */
        static final int MAX_SUB_LAYERS = 7; // max num_sub_layers
        /**
         * Also sizes num_delta_pocs in parseSps, so it bounds the rps index.
         */
        static final int MAX_SHORT_TERM_RPS_COUNT = 64;

        byte configurationVersion;
        int  general_profile_space;
        boolean general_tier_flag;
        int  general_profile_idc;
        int  general_profile_compatibility_flags;
        long general_constraint_indicator_flags;
        int  general_level_idc;
        int  min_spatial_segmentation_idc;
        byte parallelismType;
        int  chromaFormat;
        int  bitDepthLumaMinus8;
        int  bitDepthChromaMinus8;
        short avgFrameRate;
        byte constantFrameRate;
        int  numTemporalLayers;
        boolean temporalIdNested;
        byte  lengthSizeMinusOne;

        /**
         * The all-ones flag masks let the ANDs in updateFromPtl keep only flags set in every unit.
         * Fields not set here keep Java's zero and false, so tier, level and profile start at
         * their lowest for the OR and max merges.
         */
        void init()
        {
            this.configurationVersion = 1;
            this.lengthSizeMinusOne = 3; // 4 bytes
            this.general_profile_compatibility_flags = 0xffffffff;
            this.general_constraint_indicator_flags = 0xffffffffffffL;
            // one above the maximum, so it is reset to 0 if no VUI lowers it
            this.min_spatial_segmentation_idc = MAX_SPATIAL_SEGMENTATION + 1;
        }

        /**
         * Returns a bit reader over the unit's payload. It starts 2 bytes in to skip the NAL
         * header and drops each 03 that follows two zero bytes, so 00 00 03 01 becomes 00 00 01.
         * Absolute gets leave nal's position unchanged; the array is sized for the worst case and
         * only the bytes kept are wrapped.
         */
        private NalDataReader readNalUnitRbsp(ByteBuffer nal)
        {
            // Starting both at 1 means the first payload bytes cannot complete a 00 00 pattern
            // with anything before them.
            byte prev = 1;
            byte prevPrev = 1;

            int start = nal.position() + 2;
            int end = nal.limit(); // exclusive
            int outLen = 0;
            byte[] data = new byte[Math.max(0, end - start)];
            while(start < end)
            {
                byte value = nal.get(start++);
                // transform emulation prevention bytes
                if(prevPrev == 0 && prev == 0 && value == 3)
                {
                    // Resetting after a removed 03 stops the same two zeros from counting again,
                    // so in 00 00 03 03 the second 03 is kept.
                    prev = prevPrev = 1;
                    continue;
                }
                data[outLen++] = value;
                prevPrev = prev;
                prev = value;
            }

            return new NalDataReader(ByteBuffer.wrap(data, 0, outLen));
        }

        // NAL type 32, video parameter set
        void parseVps(ByteBuffer nal) throws IOException
        {
            // Fields must be read in VPS syntax order, since the reader is sequential.
            NalDataReader reader = readNalUnitRbsp(nal);

            // These 12 bits are the parameter set id and layer fields, which hvcC does not use.
            reader.skipBits(12);

            int vps_max_sub_layers_minus1 = reader.getBits(3);
            // numTemporalLayers keeps the largest sub-layer count seen in any VPS or SPS; for
            // example, a value of 2 read here gives 3 layers.
            this.numTemporalLayers = (byte)Math.max(this.numTemporalLayers, vps_max_sub_layers_minus1 + 1);

            // vps_temporal_id_nesting_flag lets decoders rely on the
            // constant temporal encoder structure. However, hvcC
            // defines constantFrameRate, so not needed here?
            reader.skipBits(17); // temporal id nesting, res 0xffff

            // After the 1 + 16 bits skipped above, the reader sits at profile_tier_level, the last
            // VPS part used.
            parsePtl(reader, vps_max_sub_layers_minus1);
        }

        // NAL type 33, sequence parameter set
        void parseSps(ByteBuffer nal) throws IOException
        {
            // Values that are not kept must still be consumed so later fields line up.
            // chromaFormat, the bit depths and temporalIdNested come from the last SPS parsed,
            // while the layer count, the PTL and the segmentation value merge across all SPSs.
            NalDataReader reader = readNalUnitRbsp(nal);

            // Records the delta POC count of each short-term set, so parse_rps can predict a set
            // from the one before it.
            int[] num_delta_pocs = new int[MAX_SHORT_TERM_RPS_COUNT];

            // These 4 bits are the id of the VPS this SPS refers to.
            reader.skipBits(4);

            int sps_max_sub_layers_minus1 = reader.getBits(3);
            this.numTemporalLayers = Math.max(this.numTemporalLayers, sps_max_sub_layers_minus1 + 1);
            this.temporalIdNested = reader.getBitBool();

            parsePtl(reader, sps_max_sub_layers_minus1);

            reader.getUeLong(); // sps_id

            this.chromaFormat = reader.getUe();
            // chroma_format_idc 3 is the only case that carries the separate colour plane flag.
            if(this.chromaFormat == 3)
            {
                reader.skipBits(1); // separate_colour_plane
            }

            reader.getUeLong(); // pic_width
            reader.getUeLong(); // pic_height

            if(reader.getBitBool()) // conformance window
            {
                reader.getUeLong(); // conf_win.left_offset
                reader.getUeLong(); // conf_win.right_offset
                reader.getUeLong(); // conf_win.top_offset
                reader.getUeLong(); // conf_win.bottom_offset
            }

            this.bitDepthLumaMinus8 = reader.getUe();
            this.bitDepthChromaMinus8 = reader.getUe();
            int log2_max_pic_order_cnt_lsb_minus4 = reader.getUe();

            // With the ordering-info flag set, info is present for every sub-layer from 0;
            // otherwise it appears only once, for the highest. Example: max_sub_layers_minus1 of 2
            // gives three groups or one.
            int i = reader.getBitBool() ? 0 : sps_max_sub_layers_minus1;
            for(; i <= sps_max_sub_layers_minus1; i++)
            {
                skip_sub_layer_ordering_info(reader);
            }

            reader.getUe(); // log2_min_luma_coding_block_size_minus3
            reader.getUe(); // log2_diff_max_min_luma_coding_block_size
            reader.getUe(); // log2_min_transform_block_size_minus2
            reader.getUe(); // log2_diff_max_min_transform_block_size
            reader.getUe(); // max_transform_hierarchy_depth_inter
            reader.getUe(); // max_transform_hierarchy_depth_intra
            if(reader.getBitBool()) // scaling_list_enable_flag
            {
                if(reader.getBitBool()) // scaling_list_data_present_flag
                {
                    skip_scaling_list_data(reader);
                }
            }

            reader.skipBits(1); // amp_enabled_flag
            reader.skipBits(1); // sample_adaptive_offset_enabled_flag
            if(reader.getBitBool()) // pcm_enabled_flag
            {
                reader.skipBits(4); // pcm_sample_bit_depth_luma_minus1
                reader.skipBits(4); // pcm_sample_bit_depth_chroma_minus1
                reader.getUe(); // log2_min_pcm_luma_coding_block_size_minus3
                reader.getUe(); // log2_diff_max_min_pcm_luma_coding_block_size
                reader.skipBits(1); // pcm_loop_filter_disable_flag
            }

            int num_short_term_ref_pic_sets = reader.getUe();
            // This limit also keeps rps indexes within num_delta_pocs, which has 64 entries.
            if(num_short_term_ref_pic_sets > MAX_SHORT_TERM_RPS_COUNT)
            {
                throw new IOException("Invalid num_short_term_ref_pic_sets");
            }

            for(i = 0; i < num_short_term_ref_pic_sets; i++)
            {
                parse_rps(reader, i, num_short_term_ref_pic_sets, num_delta_pocs);
            }

            if(reader.getBitBool()) // long_term_ref_pics_present_flag
            {
                int num_long_term_ref_pics_sps = reader.getUe();
                if (num_long_term_ref_pics_sps > 31)
                {
                    throw new IOException("Invalid num_long_term_ref_pics_sps");
                }
                for(i = 0; i < num_long_term_ref_pics_sps; i++)
                {
                    // lt_ref_pic_poc_lsb_sps is as wide as the POC LSB field, capped at 16 bits.
                    // For example, log2_max_pic_order_cnt_lsb_minus4 of 4 gives 8 bits.
                    int len = Math.min(log2_max_pic_order_cnt_lsb_minus4 + 4, 16);
                    reader.skipBits(len); // lt_ref_pic_poc_lsb_sps
                    reader.skipBits(1); // used_by_curr_pic_lt_sps_flag
                }
            }

            reader.skipBits(1); // sps_temporal_mvp_enabled_flag
            reader.skipBits(1); // sps_strong_intra_smoothing_enable_flag

            // Parsing stops after the VUI; nothing read from the rest of the SPS is needed.
            if(reader.getBitBool()) // vui_parameters_present_flag
            {
                parseVui(reader, sps_max_sub_layers_minus1);
            }
        }

        void parsePps(ByteBuffer nal) throws IOException
        {
            // Only the tiles and entropy sync flags are kept; every field before them is read just
            // to reach them. Each PPS overwrites parallelismType, so the last one parsed wins
            // unless toHvcc later sets it to 0.
            NalDataReader reader = readNalUnitRbsp(nal);

            reader.getUe(); // pps_id
            reader.getUe(); // sps_id
            // The 7 bits are 1 + 1 + 3 + 1 + 1, with the extra slice header bits taking 3.
            reader.skipBits(7); // dependent_slice_segments_enabled_flag,
            // output_flag_present_flag, num_extra_slice_header_bits,
            // sign_data_hiding_flag, cabac_init_present_flag

            reader.getUe(); // num_ref_idx_l0_default_active
            reader.getUe(); // num_ref_idx_l1_default_active
            reader.getSe(); // pic_init_qp_minus26

            reader.skipBits(2); // constrained_intra_pred_flag,
            // transform_skip_enabled_flag

            if(reader.getBitBool()) // cu_qp_delta_enabled_flag
            {
                reader.getUe(); // diff_cu_qp_delta_depth
            }

            reader.getSe(); // pps_cb_qp_offset
            reader.getSe(); // pps_cr_qp_offset

            reader.skipBits(4); // pps_slice_chroma_offset_list_enabled_flag,
            // weighted_pred_flag, weighted_bipred_flag,
            // transquant_bypass_enabled_flag

            boolean tiles_enabled_flag = reader.getBitBool();
            boolean entropy_coding_sync_enabled_flag = reader.getBitBool();
            // Example: wavefronts without tiles give 3.
            if(entropy_coding_sync_enabled_flag && tiles_enabled_flag)
                this.parallelismType = 0; // mixed-type parallel decode
            else if(entropy_coding_sync_enabled_flag)
                this.parallelismType = 3; // wavefront-based parallel decode
            else if(tiles_enabled_flag)
                this.parallelismType = 2; // tile-based parallel decode
            else
                this.parallelismType = 1; // slice-based parallel decode
        }

        // Profile, tier and level syntax
        private void parsePtl(NalDataReader reader, int max_sub_layers_minus1) throws IOException
        {
            // Reads the 96-bit general part (2 + 1 + 5 + 32 + 48 + 8 bits) and merges it; the
            // sub-layer parts are only skipped.
            HVCCProfileTierLevel general_ptl = new HVCCProfileTierLevel();
            boolean sub_layer_profile_present_flag[] = new boolean[MAX_SUB_LAYERS];
            boolean sub_layer_level_present_flag[] = new boolean[MAX_SUB_LAYERS];

            general_ptl.profile_space = reader.getBits(2);
            general_ptl.tier_flag = reader.getBitBool();
            general_ptl.profile_idc = reader.getBits(5);
            general_ptl.profile_compatibility_flags = reader.getBits(32);
            general_ptl.constraint_indicator_flags = reader.getBitsLong(48);
            general_ptl.level_idc = reader.getBits(8);

            updateFromPtl(general_ptl);

            for(int i = 0; i < max_sub_layers_minus1; i++)
            {
                sub_layer_profile_present_flag[i] = reader.getBitBool();
                sub_layer_level_present_flag[i] = reader.getBitBool();
            }

            // With any sub-layers present, the flag pairs plus the reserved pairs always total 8
            // pairs, or 16 bits. For example, max_sub_layers_minus1 of 2 reads 2 flag pairs and 6
            // reserved pairs.
            if(max_sub_layers_minus1 > 0)
            {
                for(int i = max_sub_layers_minus1; i < 8; i++)
                {
                    reader.skipBits(2); // reserved_zero_2bits
                }
            }

            for(int i = 0; i < max_sub_layers_minus1; i++)
            {
                // A present sub-layer profile takes 88 bits, the general layout without the level:
                // 2 + 1 + 5 + 32 + 48.
                if(sub_layer_profile_present_flag[i])
                {
                    /* sub_layer_ptl */
                    reader.skipBits(88);
                }
                if(sub_layer_level_present_flag[i])
                {
                    reader.skipBits(8); // sub_layer_level_idc
                }
            }
        }

        private void updateFromPtl(HVCCProfileTierLevel ptl)
        {
            // Profile space comes from the latest unit. If the merged tier is main and this unit
            // is high tier, the unit's level replaces the current one; otherwise the higher level
            // is kept. Example: merged main tier at level 120, then a high-tier unit at level 93,
            // gives high tier at level 93.
            this.general_profile_space = ptl.profile_space;

            // If tiers are mixed, only the highest tier is signalled and the
            // level is taken from that tier. Profile compatibility and
            // constraint flags are combined across all parsed units.

            if(!this.general_tier_flag && ptl.tier_flag)
            {
                // Select higher tier
                this.general_level_idc = ptl.level_idc;
            }
            else
            {
                // Same tier
                this.general_level_idc = Math.max(this.general_level_idc, ptl.level_idc);
            }

            this.general_tier_flag = this.general_tier_flag || ptl.tier_flag;
            this.general_profile_idc = Math.max(this.general_profile_idc, ptl.profile_idc);
            // profile_idc takes the maximum and the masks are ANDed, so a flag survives only if
            // every unit sets it.
            this.general_profile_compatibility_flags &= ptl.profile_compatibility_flags;
            this.general_constraint_indicator_flags &= ptl.constraint_indicator_flags;
        }

        // Sub-layer ordering info in the SPS
        private void skip_sub_layer_ordering_info(NalDataReader reader) throws IOException
        {

            // Three ue(v) values per sub-layer.
            reader.getUe(); // sps_max_dec_pic_buffering_minus1
            reader.getUe(); // sps_max_num_reorder_pics
            reader.getUe(); // sps_max_latency_increase_plus1
        }

        // Scaling list data syntax
        private void skip_scaling_list_data(NalDataReader reader) throws IOException
        {

            // There are four size ids with six matrices each, except size id 3, which has two. A
            // matrix that is not predicted carries min(64, 1 << (4 + 2 * sizeId)) coefficients: 16
            // for size id 0 and 64 for the others. Size ids 2 and 3 add a DC value before them.
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j < ((i == 3) ? 2 : 6); j++)
                {
                    if(!reader.getBitBool()) // scaling_list_pred_mode_flag[i][j]
                    {
                        reader.getUe(); // scaling_list_pred_matrix_id_delta[i][j]
                    }
                    else
                    {
                        int num_coeffs = Math.min(64, 1 << (4 + (i << 1)));

                        if(i > 1)
                            reader.getSe(); // scaling_list_dc_coef_minus8[i][j]

                        for(int k = 0; k < num_coeffs; k++)
                            reader.getSe(); // scaling_list_delta_coef
                    }
                }
            }
        }

        // Short-term reference picture set syntax
        private void parse_rps(NalDataReader reader, int rps_idx, int num_rps, int[] num_delta_pocs) throws IOException
        {
            // Set 0 never carries the prediction flag and is always coded explicitly. Prediction
            // reads one entry per delta of the previous set plus one; a previous set with 3 deltas
            // gives 4 iterations. The number of entries kept becomes this set's count.
            boolean inter_ref_pic_set_prediction_flag = false;

            if(rps_idx > 0)
            {
                inter_ref_pic_set_prediction_flag = reader.getBitBool();
            }
            if(inter_ref_pic_set_prediction_flag)
            {
                if (rps_idx >= num_rps)
                {
                    throw new IOException("Invalid: rps_idx >= num_rps");
                }

                reader.skipBits(1); // delta_rps_sign
                reader.getUe(); // abs_delta_rps_minus1
                num_delta_pocs[rps_idx] = 0;

                for(int i = 0; i <= num_delta_pocs[rps_idx - 1]; i++)
                {
                    boolean use_delta_flag = false;
                    // A set used_by_curr_pic_flag keeps the entry; otherwise use_delta_flag
                    // decides.
                    boolean used_by_curr_pic_flag = reader.getBitBool();
                    if(!used_by_curr_pic_flag)
                    {
                        use_delta_flag = reader.getBitBool();
                    }
                    if(used_by_curr_pic_flag || use_delta_flag)
                    {
                        num_delta_pocs[rps_idx]++;
                    }
                }
            }
            else
            {
                long num_negative_pics = reader.getUeLong();
                long num_positive_pics = reader.getUeLong();
                // A ue(v) takes at least 1 bit and each picture adds a 1-bit flag, so every
                // picture needs at least 2 bits. Counts above half the bits left are rejected
                // before the loops, which also bounds the int stored below.
                long num_pics = num_negative_pics + num_positive_pics;

                // each picture needs at least 2 bits
                if(2 * num_pics > reader.getBitsLeft())
                {
                    throw new IOException("Not enough bits for num pics");
                }

                num_delta_pocs[rps_idx] = (int)(num_negative_pics + num_positive_pics);

                for(int i = 0; i < num_negative_pics; i++)
                {
                    reader.getUe(); // delta_poc_s0_minus1[rps_idx]
                    reader.skipBits(1); // used_by_curr_pic_s0_flag[rps_idx]
                }
                for(int i = 0; i < num_positive_pics; i++)
                {
                    reader.getUe(); // delta_poc_s1_minus1[rps_idx]
                    reader.skipBits(1); // used_by_curr_pic_s1_flag[rps_idx]
                }
            }
        }

        // VUI timing info
        private void skip_timing_info(NalDataReader reader) throws IOException {
            // Reads 32-bit num_units_in_tick and time_scale, then the POC tick value only when its
            // flag is set.
            reader.skipBits(32); // vui_num_units_in_tick
            reader.skipBits(32); // vui_time_scale
            if(reader.getBitBool()) // vui_poc_proportional_to_timing_flag
            {
                reader.getUe(); // vui_num_ticks_poc_diff_one_minus1
            }
        }

        // Sub-layer HRD parameters syntax
        private void skip_sub_layer_hrd_parameters(NalDataReader reader,
                                                   int      cpb_cnt_minus1,
                                                   boolean  sub_pic_hrd_params_present_flag) throws IOException
        {
            // Reads cpb_cnt_minus1 + 1 entries. Each has two ue values, two more when sub-picture
            // HRD params are present, and a cbr flag.
            for(int i = 0; i <= cpb_cnt_minus1; i++)
            {
                reader.getUe(); // bit_rate_value_minus1[i]
                reader.getUe(); // cpb_size_value_minus1[i]

                if(sub_pic_hrd_params_present_flag)
                {
                    reader.getUe(); // cpb_size_du_value_minus1[i]
                    reader.getUe(); // bit_rate_du_value_minus1[i]
                }

                reader.skipBits(1); // cbr_flag[i]
            }
        }

        // HRD parameters syntax
        private void skip_hrd_parameters(NalDataReader reader,
                                         boolean  cprms_present_flag,
                                         int max_sub_layers_minus1) throws IOException
        {
            // When common info is absent, both present flags stay false and no per-sub-layer NAL
            // or VCL blocks are read. The only caller passes true.
            boolean sub_pic_hrd_params_present_flag = false;
            boolean nal_hrd_parameters_present_flag = false;
            boolean vcl_hrd_parameters_present_flag = false;

            if(cprms_present_flag)
            {
                nal_hrd_parameters_present_flag = reader.getBitBool();
                vcl_hrd_parameters_present_flag = reader.getBitBool();

                if(nal_hrd_parameters_present_flag || vcl_hrd_parameters_present_flag)
                {
                    sub_pic_hrd_params_present_flag = reader.getBitBool();

                    if(sub_pic_hrd_params_present_flag)
                    {
                        // The widths are 8, 5, 1 and 5 bits.
                        reader.skipBits(19); // tick_divisor_minus2,
                        //du_cpb_removal_delay_increment_length_minus1,
                        //sub_pic_cpb_params_in_pic_timing_sei_flag,
                        //dpb_output_delay_du_length_minus1

                    }

                    reader.skipBits(8); // bit_rate_scale, cpb_size_scale

                    if(sub_pic_hrd_params_present_flag)
                    {
                        reader.skipBits(4); // cpb_size_du_scale
                    }

                    reader.skipBits(15); // initial_cpb_removal_delay_length_minus1,
                    //au_cpb_removal_delay_length_minus1,
                    //dpb_output_delay_length_minus1
                }
            }

            // One block for each sub-layer, 0 through max_sub_layers_minus1 inclusive.
            for(int i = 0; i <= max_sub_layers_minus1; i++)
            {
                boolean low_delay_hrd_flag = false;
                int cpb_cnt_minus1  = 0;
                boolean fixed_pic_rate_within_cvs_flag  = false;
                boolean fixed_pic_rate_general_flag = reader.getBitBool();

                if(!fixed_pic_rate_general_flag)
                {
                    fixed_pic_rate_within_cvs_flag = reader.getBitBool();
                }
                if(fixed_pic_rate_within_cvs_flag)
                {
                    reader.getUe(); // elemental_duration_in_tc_minus1
                }
                else
                {
                    low_delay_hrd_flag = reader.getBitBool();
                }

                if(!low_delay_hrd_flag)
                {
                    cpb_cnt_minus1 = reader.getUe();
                    // Rejecting values above 31 also bounds the loop in
                    // skip_sub_layer_hrd_parameters to 32 entries.
                    if(cpb_cnt_minus1 > 31)
                    {
                        throw new IOException("Invalid cpb_cnt_minus1");
                    }
                }

                // NAL and VCL blocks are read separately, each only when its flag is set, using
                // the same count.
                if(nal_hrd_parameters_present_flag)
                {
                    skip_sub_layer_hrd_parameters(reader, cpb_cnt_minus1,
                                                  sub_pic_hrd_params_present_flag);
                }

                if(vcl_hrd_parameters_present_flag)
                {
                    skip_sub_layer_hrd_parameters(reader, cpb_cnt_minus1,
                                                  sub_pic_hrd_params_present_flag);
                }
            }
        }

        // VUI parameters syntax
        private void parseVui(NalDataReader reader, int max_sub_layers_minus1) throws IOException
        {
            // Only min_spatial_segmentation_idc is kept from the VUI. The other fields are read
            // just to reach it, so each optional group must follow its flag exactly.
            int min_spatial_segmentation_idc;

            if(reader.getBitBool()) // aspect_ratio_info_present_flag
            {
                int aspect_ratio_idc = reader.getBits(8);

                // After this value come a 16-bit width and a 16-bit height.
                if(aspect_ratio_idc == 0xFF) // EXTENDED_SAR
                {
                    reader.skipBits(32); // sar_width, sar_height
                }
            }

            if(reader.getBitBool()) // overscan_info_present_flag
            {
                reader.skipBits(1); // overscan_appropriate_flag
            }

            if(reader.getBitBool()) // video_signal_type_present_flag
            {
                reader.skipBits(4); // video_format, video_full_range_flag

                if(reader.getBitBool()) // colour_description_present_flag
                {
                    reader.skipBits(24); // colour_primaries, transfer_characteristics, matrix_coeffs
                }
            }

            if(reader.getBitBool()) // chroma_loc_info_present_flag
            {
                reader.getUe(); // chroma_sample_loc_type_top_field
                reader.getUe(); // chroma_sample_loc_type_bottom_field
            }

            reader.skipBits(3); // neutral_chroma_indication_flag, field_seq_flag, frame_field_info_present_flag

            if(reader.getBitBool()) // default_display_window_flag
            {
                reader.getUe(); // left_offset
                reader.getUe(); // right_offset
                reader.getUe(); // top_offset
                reader.getUe(); // bottom_offset
            }

            if(reader.getBitBool()) // vui_timing_info_present_flag
            {
                skip_timing_info(reader);

                if(reader.getBitBool()) // vui_hrd_parameters_present_flag
                {
                    skip_hrd_parameters(reader, true, max_sub_layers_minus1);
                }
            }

            if(reader.getBitBool()) // bitstream_restriction_flag
            {
                reader.skipBits(3); // tiles_fixed_structure, motion_vectors_over_pic_boundaries, restricted_ref_pic_lists
                min_spatial_segmentation_idc = reader.getUe(); // min_spatial_segmentation_idc

                // The smallest value over all SPSs is kept. For example, SPSs giving 100 and 0
                // leave 0, which toHvcc treats as unspecified.
                this.min_spatial_segmentation_idc = Math.min(this.min_spatial_segmentation_idc,
                                                             min_spatial_segmentation_idc);

                reader.getUe(); // max_bytes_per_pic_denom
                reader.getUe(); // max_bits_per_min_cu_denom
                reader.getUe(); // log2_max_mv_length_horizontal
                reader.getUe(); // log2_max_mv_length_vertical
            }
        }
    }

    private HEVCDecoderConfigurationRecord toHvcc()
    {
        // Must have at least one VPS and SPS
        if(vpses.size() == 0 || spses.size() == 0)
            return null;

        // Each unit is later written with a 16-bit length, so any unit over 65535 bytes makes the
        // whole conversion return null. An empty PPS list is allowed and leaves parallelismType at
        // 0.
        if(   vpses.stream().anyMatch(nal -> nal.remaining() > 0xFFFF)
           || spses.stream().anyMatch(nal -> nal.remaining() > 0xFFFF)
           || ppses.stream().anyMatch(nal -> nal.remaining() > 0xFFFF))
        {
            return null;
        }

        HEVCDecoderConfigurationRecord hvcc = new HEVCDecoderConfigurationRecord();
        hvcc.init();

        try
        {
            // Order matters: VPSs first, then SPSs, then PPSs, with the record merging across
            // them. Any IOException from a unit drops the whole result after it is logged.
            for(ByteBuffer b : vpses)
            {
                hvcc.parseVps(b);
            }
            for(ByteBuffer b : spses)
            {
                hvcc.parseSps(b);
            }
            for(ByteBuffer b : ppses)
            {
                hvcc.parsePps(b);
            }
        }
        catch(IOException e)
        {
            LOG.error(e, "Error contructing MP4 HVCC");
            return null;
        }

        hvcc.configurationVersion = 1;
        // A value above 4096, such as init's 4097, means no SPS lowered it, so it is written as 0.
        // That in turn forces parallelismType to 0 below.
        if(hvcc.min_spatial_segmentation_idc > HEVCDecoderConfigurationRecord.MAX_SPATIAL_SEGMENTATION)
            hvcc.min_spatial_segmentation_idc = 0; // out of range

        if(hvcc.min_spatial_segmentation_idc == 0) // unspecified
            hvcc.parallelismType = 0; // mixed-type "parallel" decode

        // XXX: are these necessary / what can we do?
        hvcc.avgFrameRate = 0;
        // Both frame rate fields are always written as 0; nothing parsed above sets them.
        hvcc.constantFrameRate = 0;

        return hvcc;
    }

    /**
     * Copies each unit's bytes through a slice, so the stored buffer's position stays put and the
     * array gets its own copies.
     */
    private HevcDecoderConfigurationRecord.Array createMp4Array(int nalType, List<ByteBuffer> nals, boolean array_completeness)
    {
        HevcDecoderConfigurationRecord.Array array = new HevcDecoderConfigurationRecord.Array();
        array.array_completeness = array_completeness;
        array.nal_unit_type = nalType;
        array.nalUnits = new ArrayList<>();
        for(ByteBuffer bb : nals)
        {
            byte[] b = new byte[bb.remaining()];
            bb.slice().get(b);
            array.nalUnits.add(b);
        }
        return array;
    }

    private void writeHvccArray(ByteBuffer pb, int nalUnitType, List<ByteBuffer> nals, boolean array_completeness)
    {
        // The header byte puts completeness in the top bit and the 6-bit type below it. A complete
        // VPS array, for example, gives 0x80 | 0x20 = 0xA0.
        pb.put((byte)(((array_completeness ? 1 : 0) << 7) | (nalUnitType & 0x3F)));
        pb.putShort((short)nals.size());
        for(ByteBuffer bb : nals)
        {
            pb.putShort((short)bb.remaining());
            pb.put(bb.slice());
        }
    }

    /**
     * Skips the 22 bytes of fixed hvcC fields before numOfArrays. Each array then has a type byte,
     * a 16-bit count, and for each unit a 16-bit length followed by its bytes. Input under 24
     * bytes yields an empty list.
     */
    private static List<ByteBuffer> parseHevcConfigNalUnits(ByteBuffer data)
    {
        List<ByteBuffer> nals = new ArrayList<>();
        try
        {
            if(data == null || data.remaining() < 24)
                return nals; // not enough data present

            // Working on a slice leaves the caller's position alone; the returned units are views
            // that share the caller's content.
            data = data.slice();
            data.order(ByteOrder.BIG_ENDIAN);
            data.position(data.position() + 22);

            int arrayCount = data.get();
            for (int i = 0; i < arrayCount; i++)
            {
                data.get(); // array completeness and NAL unit type
                int nalCount = data.getShort();
                // Counts and lengths are masked to unsigned, so 0xFFFF reads as 65535, not -1.
                nalCount &= 0x0000FFFF;
                for (int j = 0; j < nalCount; j++)
                {
                    int nalLength = data.getShort() & 0x0000FFFF;
                    // Each unit is a view from the current position, limited to its length, and
                    // the outer position then moves past it. A length running past the end makes
                    // limit or position throw, which ends the loop with the units read so far.
                    nals.add(data.slice().limit(nalLength));
                    data.position(data.position() + nalLength);
                }
            }
        }
        catch(Throwable e)
        {
            // Malformed data: keep the NALUs parsed so far
        }
        return nals;
    }

}
