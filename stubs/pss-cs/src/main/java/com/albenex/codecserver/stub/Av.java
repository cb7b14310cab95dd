/*
 * Part of the pss-cs stand-in (see CodecServerStub): the decoder, encoder and filter contexts and the
 * transcode steps, done by FFmpeg through org.bytedeco:ffmpeg.
 */
package com.albenex.codecserver.stub;

import com.albenex.codecserver.stub.CodecServerStub.ContextValues;
import com.albenex.codecserver.stub.CodecServerStub.FrameInfo;
import com.albenex.codecserver.stub.CodecServerStub.GraphValues;
import com.albenex.codecserver.stub.CodecServerStub.Packet;
import com.albenex.codecserver.stub.CodecServerStub.StubException;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avfilter.AVFilterContext;
import org.bytedeco.ffmpeg.avfilter.AVFilterGraph;
import org.bytedeco.ffmpeg.avfilter.AVFilterInOut;
import org.bytedeco.ffmpeg.avutil.AVChannelLayout;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.ffmpeg.avutil.AVRational;
import org.bytedeco.javacpp.BytePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.PointerPointer;
import org.bytedeco.javacpp.SizeTPointer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.albenex.codecserver.stub.CodecServerStub.*;
import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avfilter.*;
import static org.bytedeco.ffmpeg.global.avutil.*;

/**
 * Does the FFmpeg work behind the transcode requests. Codec opens a decoder or encoder context
 * from ContextValues, Graph holds one configured libavfilter graph, and Filter keeps the parsed
 * filter description plus the graphs built from it; pre, post and audioRedact are reused until
 * their key string changes. transcodeVideo and transcodeAudio decode a packet, filter each frame
 * and encode the result into Packets, while bluescreen encodes a black picture instead; video
 * carries each request's FrameInfo by pts in infoByPts. A flush (empty data, and for audio no
 * skip) drains decoder and encoder and drops the graphs, and the next ready() then restarts the
 * decoder or reopens the encoder.
 */
final class Av {
    private static final int EAGAIN = -11;

    /** FFmpeg decoder names by wire codec id (the CodecServerCodec ordinal less one). */
    private static final String[] DECODERS = {"mjpeg", "mpeg4", "h264", "hevc", "pcm_s16le", "pcm_mulaw", "pcm_alaw",
        "pcm_f32le", "adpcm_ms", "mp2", "mp3", "aac", "vorbis", "mpeg2video", "png", "bmp", "gif"};
    private static final String[] ENCODERS = {"mjpeg", "mpeg4", "libx264", "libx265", "pcm_s16le",
        "pcm_mulaw", "pcm_alaw", "pcm_f32le", "adpcm_ms", "mp2", "libmp3lame", "aac", "vorbis", "mpeg2video", "png",
        "bmp", "gif"};
    /** FFmpeg pixel format names by PixelFormat ordinal. */
    private static final String[] PIX_FMTS = {"yuv444p", "yuv422p", "yuv411p", "yuv420p", "yuv440p", "yuva420p",
        "yuva444p", "yuvj444p", "yuvj422p", "yuvj411p", "yuvj420p", "yuvj440p", "bgr24", "gbrp", "gbrap", "abgr", "gray",
        "rgb24", "rgba", "gray16be", "rgb48be", "rgba64be", "pal8", "monob", "ya8", "ya16be", "0bgr", "bgr0", "bgra", "argb",
        "0rgb", "rgb0", "rgb555", "rgb565", "rgb444", "bgra"};
    private static final String[] SAMPLE_FMTS = {"s16", "s16p", "fltp"};

    private Av() {
    }

    static void init(int logLevel) {
        av_log_set_level(logLevel > 0 ? Math.max(AV_LOG_WARNING, logLevel) : AV_LOG_ERROR);
    }

    static void free(Object context) {
        if (context instanceof Codec) {
            ((Codec) context).close();
        } else if (context instanceof Filter) {
            ((Filter) context).close();
        }
    }

    static String err(int code) {
        byte[] buf = new byte[256];
        av_strerror(code, buf, buf.length);
        return new String(buf).trim() + " (" + code + ")";
    }

    // ------------------------------------------------------------------ codecs

    /** A decoder or encoder context, with what is needed to open it again after a flush. */
    static final class Codec {
        final boolean encoder;
        final ContextValues values;
        final byte[] extraData;
        AVCodecContext ctx;
        boolean audio;
        boolean drained;
        long nextPts;
        final Map<Long, FrameInfo> infoByPts = new HashMap<>();

        Codec(boolean encoder, ContextValues values, byte[] extraData) throws StubException {
            this.encoder = encoder;
            this.values = values;
            this.extraData = extraData;
            open();
        }

        private void open() throws StubException {
            AVCodec codec = find();
            audio = codec.type() == AVMEDIA_TYPE_AUDIO;
            ctx = avcodec_alloc_context3(codec);
            ContextValues v = values;
            if (audio) {
                CodecServerStub.ChannelValues a = v.audioChannelValues;
                ctx.sample_rate(a.sampleRate == null ? 8000 : a.sampleRate);
                av_channel_layout_default(ctx.ch_layout(), a.channels == null ? 1 : a.channels);
                if (a.bitsPerCodedSample != null) {
                    ctx.bits_per_coded_sample(a.bitsPerCodedSample);
                }
                if (encoder) {
                    if (a.bitRate != null) {
                        ctx.bit_rate(a.bitRate);
                    }
                    int wanted = a.sampleFmt == null ? -1 : av_get_sample_fmt(SAMPLE_FMTS[a.sampleFmt]);
                    ctx.sample_fmt(pick(codec, AV_CODEC_CONFIG_SAMPLE_FORMAT, wanted));
                    ctx.time_base(rational(1, ctx.sample_rate()));
                    ctx.strict_std_compliance(FF_COMPLIANCE_EXPERIMENTAL);
                }
            } else {
                if (v.width != null) {
                    ctx.width(v.width);
                }
                if (v.height != null) {
                    ctx.height(v.height);
                }
                if (v.range != null) {
                    ctx.color_range(v.range);
                }
                if (encoder) {
                    int wanted = v.pixFmt == null ? -1 : av_get_pix_fmt(PIX_FMTS[v.pixFmt]);
                    ctx.pix_fmt(pick(codec, AV_CODEC_CONFIG_PIX_FORMAT, wanted));
                    int fps = framesPerSecond(v.opts);
                    ctx.time_base(rational(1, fps));
                    ctx.framerate(rational(fps, 1));
                    if (v.qscale != null && v.qscale > 0 && !codec.name().getString().contains("264")) {
                        ctx.flags(ctx.flags() | AV_CODEC_FLAG_QSCALE);
                        ctx.global_quality(FF_QP2LAMBDA * Math.min(31, v.qscale));
                    }
                    if (v.codecId != null && v.codecId == 2) {
                        // The H.264 parameter sets go to the caller once, with the create reply.
                        ctx.flags(ctx.flags() | AV_CODEC_FLAG_GLOBAL_HEADER);
                    }
                }
            }
            if (!encoder && extraData != null && extraData.length > 0) {
                BytePointer ed = new BytePointer(av_mallocz(extraData.length + AV_INPUT_BUFFER_PADDING_SIZE));
                ed.capacity(extraData.length + AV_INPUT_BUFFER_PADDING_SIZE).put(extraData, 0, extraData.length);
                ctx.extradata(ed);
                ctx.extradata_size(extraData.length);
            }
            AVDictionary opts = new AVDictionary(null);
            if (v.opts != null) {
                for (Map.Entry<String, String> e : v.opts.entrySet()) {
                    if (e.getValue() != null) {
                        av_dict_set(opts, e.getKey(), e.getValue(), 0);
                    }
                }
            }
            int ret = avcodec_open2(ctx, codec, opts);
            av_dict_free(opts);
            if (ret < 0) {
                avcodec_free_context(ctx);
                ctx = null;
                throw new StubException(CODEC_OPEN_FAILURE, "opening " + codec.name().getString() + ": " + err(ret));
            }
            drained = false;
            nextPts = 0;
            infoByPts.clear();
        }

        private AVCodec find() throws StubException {
            if (values.encoderName != null) {
                AVCodec c = avcodec_find_encoder_by_name(values.encoderName);
                if (c == null) {
                    throw new StubException(NO_SUCH_CODEC, "no codec " + values.encoderName);
                }
                return c;
            }
            if (values.codecId < 0) {
                throw new StubException(MISSING_CODEC_ID, "no codec id");
            }
            String name = (encoder ? ENCODERS : DECODERS)[values.codecId];
            AVCodec c = encoder ? avcodec_find_encoder_by_name(name) : avcodec_find_decoder_by_name(name);
            if (c == null) {
                throw new StubException(NO_SUCH_CODEC, "no codec for id " + values.codecId);
            }
            return c;
        }

        /** The encoder's extra data (H.264 parameter sets as Annex B), sent with the create reply. */
        byte[] header() {
            if (!encoder || ctx.extradata_size() <= 0) {
                return null;
            }
            byte[] ed = new byte[ctx.extradata_size()];
            ctx.extradata().get(ed);
            return values.codecId != null && values.codecId == 2 ? toAnnexB(ed) : ed;
        }

        /** A decoder drained by a flush starts again; an encoder is opened anew. */
        void ready() throws StubException {
            if (drained) {
                if (encoder) {
                    avcodec_free_context(ctx);
                    open();
                } else {
                    avcodec_flush_buffers(ctx);
                    drained = false;
                }
            }
        }

        void close() {
            if (ctx != null) {
                avcodec_free_context(ctx);
                ctx = null;
            }
        }
    }

    private static AVRational rational(int num, int den) {
        return new AVRational().num(num).den(den);
    }

    /** The rate of x264's fps option where given (the pipelines encode at a constant rate), else 25. */
    private static int framesPerSecond(Map<String, String> opts) {
        String x264 = opts == null ? null : opts.get("x264opts");
        Matcher m = x264 == null ? null : Pattern.compile("(?:^|:)fps=(\\d+)").matcher(x264);
        return m != null && m.find() ? Math.max(1, Integer.parseInt(m.group(1))) : 25;
    }

    /** The wanted format if the codec takes it, else the codec's first one. */
    private static int pick(AVCodec codec, int config, int wanted) {
        PointerPointer<Pointer> list = new PointerPointer<>(1);
        IntPointer count = new IntPointer(1);
        if (avcodec_get_supported_config(null, codec, config, 0, list, count) < 0 || list.get(0) == null) {
            return wanted;
        }
        IntPointer formats = new IntPointer(list.get(0));
        for (int i = 0; i < count.get(); i++) {
            if (formats.get(i) == wanted) {
                return wanted;
            }
        }
        return count.get() > 0 ? formats.get(0) : wanted;
    }

    /** Length-prefixed NAL units (x264 with annexb=0) become Annex B; Annex B and avcC stay as they are. */
    static byte[] toAnnexB(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        if (data.length < 5 || b.getInt(0) == 1 || (b.getInt(0) >>> 8) == 1 || data[0] == 1) {
            return data;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (b.remaining() >= 4) {
            int n = b.getInt();
            if (n <= 0 || n > b.remaining()) {
                return data;
            }
            out.write(0);
            out.write(0);
            out.write(0);
            out.write(1);
            out.write(data, b.position(), n);
            b.position(b.position() + n);
        }
        return b.remaining() == 0 ? out.toByteArray() : data;
    }

    /** Sends one packet (or the flush when data is null) and collects the frames that come out. */
    private static List<AVFrame> decode(Codec d, byte[] data, long pts) throws StubException {
        d.ready();
        AVPacket pkt = null;
        if (data != null) {
            pkt = av_packet_alloc();
            av_new_packet(pkt, data.length);
            pkt.data().put(data, 0, data.length);
            pkt.pts(pts);
            pkt.dts(AV_NOPTS_VALUE);
        }
        int ret = avcodec_send_packet(d.ctx, pkt);
        if (pkt != null) {
            av_packet_free(pkt);
        }
        List<AVFrame> frames = new ArrayList<>();
        if (ret < 0 && ret != AVERROR_INVALIDDATA() && ret != AVERROR_EOF()) {
            throw new StubException(DECODER_ERROR, "decoding: " + err(ret));
        }
        while (true) {
            AVFrame f = av_frame_alloc();
            ret = avcodec_receive_frame(d.ctx, f);
            if (ret < 0) {
                av_frame_free(f);
                break;
            }
            frames.add(f);
        }
        if (data == null) {
            d.drained = true;
        }
        return frames;
    }

    /** Sends one frame (or the flush when frame is null) and collects the packets that come out. */
    private static void encode(Codec e, AVFrame frame, List<Packet> out, boolean audio) throws StubException {
        int ret = avcodec_send_frame(e.ctx, frame);
        if (ret < 0 && ret != AVERROR_EOF()) {
            throw new StubException(ENCODER_ERROR, "encoding: " + err(ret));
        }
        AVPacket pkt = av_packet_alloc();
        while ((ret = avcodec_receive_packet(e.ctx, pkt)) >= 0) {
            byte[] bytes = new byte[pkt.size()];
            pkt.data().get(bytes);
            FrameInfo info = audio ? null : e.infoByPts.remove(pkt.pts());
            boolean key = (pkt.flags() & AV_PKT_FLAG_KEY) != 0;
            out.add(new Packet(bytes, info == null ? 0 : info.frameDisplaySeq, audio || key));
            av_packet_unref(pkt);
        }
        av_packet_free(pkt);
        if (ret != EAGAIN && ret != AVERROR_EOF()) {
            throw new StubException(ENCODER_ERROR, "encoding: " + err(ret));
        }
        if (frame == null) {
            e.drained = true;
        }
    }

    // ------------------------------------------------------------------ filter graphs

    /** A configured libavfilter graph with one source and one sink. */
    static final class Graph {
        final String key;
        AVFilterGraph graph;
        AVFilterContext src, sink;

        Graph(String key, String description) throws StubException {
            this.key = key;
            graph = avfilter_graph_alloc();
            graph.nb_threads(1);
            AVFilterInOut ins = new AVFilterInOut(), outs = new AVFilterInOut();
            int ret = avfilter_graph_parse2(graph, description, ins, outs);
            boolean open = !ins.isNull() || !outs.isNull();
            avfilter_inout_free(ins);
            avfilter_inout_free(outs);
            if (ret < 0 || open) {
                close();
                throw new StubException(GRAPH_PARSE_FAILED, "filter graph '" + description + "': " + err(ret));
            }
            ret = avfilter_graph_config(graph, null);
            if (ret < 0) {
                close();
                throw new StubException(GRAPH_CONFIG_FAILED, "filter graph '" + description + "': " + err(ret));
            }
            for (int i = 0; i < graph.nb_filters(); i++) {
                AVFilterContext f = graph.filters(i);
                String name = f.filter().name().getString();
                if (name.equals("buffer") || name.equals("abuffer")) {
                    src = f;
                } else if (name.equals("buffersink") || name.equals("abuffersink")) {
                    sink = f;
                }
            }
            CodecServerStub.log(2, "graph %s", description);
        }

        /** Pushes a frame (null = end of input) and returns every frame that comes out. */
        List<AVFrame> run(AVFrame frame) throws StubException {
            int ret = av_buffersrc_add_frame_flags(src, frame, AV_BUFFERSRC_FLAG_KEEP_REF);
            if (ret < 0) {
                throw new StubException(ADD_FRAME_FAILED, "filtering: " + err(ret));
            }
            List<AVFrame> frames = new ArrayList<>();
            while (true) {
                AVFrame f = av_frame_alloc();
                if (av_buffersink_get_frame(sink, f) < 0) {
                    av_frame_free(f);
                    return frames;
                }
                frames.add(f);
            }
        }

        void close() {
            if (graph != null) {
                avfilter_graph_free(graph);
                graph = null;
            }
        }
    }

    /** A filter context: the product's graph, turned into standard filters frame by frame. */
    static final class Filter {
        final boolean audio;
        final String srcArgs;
        final Integer decoderHandle;
        /** Video: the filters before redact, the redact fonts, the filters after it. */
        final List<String> before = new ArrayList<>(), after = new ArrayList<>();
        String fontDir;
        boolean hasRedact;
        Graph pre, post, audioRedact;
        Graph main;
        long inSamples;
        int inFormat = -1, inRate, inChannels;

        Filter(boolean audio, GraphValues values, Integer decoderHandle) throws StubException {
            this.audio = audio;
            this.srcArgs = values.srcArgs;
            this.decoderHandle = decoderHandle;
            for (String e : splitTopLevel(values.graphArgs, ',')) {
                String name = e.split("=", 2)[0].trim();
                if (name.equals("redact") || name.equals("aredact")) {
                    hasRedact = true;
                    Matcher m = Pattern.compile("fontdir=((?:[^:\\\\]|\\\\.)*)").matcher(e);
                    fontDir = m.find() ? m.group(1).replaceAll("\\\\(.)", "$1").replace("'", "") : null;
                } else if (!name.equals("null") && !name.equals("anull") && !name.isEmpty()) {
                    (hasRedact ? after : before).add(e);
                }
            }
            Redact.checkFilters(before);
            Redact.checkFilters(after);
        }

        void reset() {
            for (Graph g : new Graph[] {pre, post, audioRedact, main}) {
                if (g != null) {
                    g.close();
                }
            }
            pre = post = audioRedact = main = null;
            inSamples = 0;
        }

        void close() {
            reset();
        }
    }

    /** Splits at separators outside quotes and not escaped by a backslash. */
    static List<String> splitTopLevel(String s, char sep) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                cur.append(c).append(s.charAt(++i));
            } else if (c == '\'') {
                quoted = !quoted;
                cur.append(c);
            } else if (c == sep && !quoted) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts;
    }

    private static String videoSourceArgs(AVFrame f) {
        AVRational sar = f.sample_aspect_ratio();
        int num = sar.num() > 0 ? sar.num() : 1, den = sar.den() > 0 ? sar.den() : 1;
        return String.format("video_size=%dx%d:pix_fmt=%s:time_base=1/90000:pixel_aspect=%d/%d:colorspace=%d:range=%d",
            f.width(), f.height(), av_get_pix_fmt_name(f.format()).getString(), num, den, f.colorspace(), f.color_range());
    }

    private static Graph graph(Graph old, String key, String description) throws StubException {
        if (old != null && old.key.equals(key)) {
            return old;
        }
        if (old != null) {
            old.close();
        }
        return new Graph(key, description);
    }

    /**
     * Runs one decoded picture through the filter context for the encoder: first the product's filters
     * before redact (crop, eq and the others with this frame's arguments), then the redaction of this
     * frame with standard filters, the filters after redact, and a scale to the encoder's picture.
     */
    private static List<AVFrame> filterVideo(Filter f, Codec e, AVFrame frame, FrameInfo info) throws StubException {
        String chain = Redact.preChain(f.before, info);
        String args = videoSourceArgs(frame);
        f.pre = graph(f.pre, args + "|" + chain, "buffer=" + args + "[in];[in]" + chain + ",buffersink");
        List<AVFrame> outFrames = new ArrayList<>();
        for (AVFrame p : f.pre.run(frame)) {
            String tail = (f.after.isEmpty() ? "" : Redact.preChain(f.after, info) + ",")
                + String.format("scale=%d:%d:flags=bicubic,format=pix_fmts=%s", e.ctx.width(), e.ctx.height(),
                    av_get_pix_fmt_name(e.ctx.pix_fmt()).getString());
            String pArgs = videoSourceArgs(p);
            String redact = f.hasRedact ? info.redact : null;
            String key = pArgs + "|" + redact + "|" + tail;
            if (f.post == null || !f.post.key.equals(key)) {
                f.post = graph(f.post, key, Redact.videoGraph(pArgs, redact, p.width(), p.height(), f.fontDir, tail));
            }
            outFrames.addAll(f.post.run(p));
            av_frame_free(p);
        }
        return outFrames;
    }

    private static void encodeVideo(Codec e, AVFrame f, FrameInfo info, List<Packet> out) throws StubException {
        f.pts(e.nextPts++);
        f.pict_type((info.flags & 4) != 0 ? AV_PICTURE_TYPE_I : AV_PICTURE_TYPE_NONE);
        if ((e.ctx.flags() & AV_CODEC_FLAG_QSCALE) != 0) {
            f.quality(e.ctx.global_quality());
        }
        e.infoByPts.put(f.pts(), info);
        encode(e, f, out, false);
    }

    static List<Packet> transcodeVideo(Codec d, Filter f, Codec e, FrameInfo info, byte[] data) throws StubException {
        e.ready();
        List<Packet> out = new ArrayList<>();
        boolean flush = data.length == 0;
        long pts = d.nextPts++;
        if (!flush) {
            d.infoByPts.put(pts, info);
        }
        for (AVFrame frame : decode(d, flush ? null : data, pts)) {
            long framePts = frame.best_effort_timestamp() != AV_NOPTS_VALUE ? frame.best_effort_timestamp() : frame.pts();
            FrameInfo fi = d.infoByPts.remove(framePts);
            if (fi == null) {
                fi = info;
            }
            if ((fi.flags & 1) != 0) {
                for (AVFrame g : filterVideo(f, e, frame, fi)) {
                    encodeVideo(e, g, fi, out);
                    av_frame_free(g);
                }
            }
            av_frame_free(frame);
        }
        if (flush) {
            d.infoByPts.clear();
            encode(e, null, out, false);
            f.reset();
        }
        return out;
    }

    /** A black picture of the decoder's size run through the (blue screen) filter context and encoded. */
    static List<Packet> bluescreen(Codec d, Filter f, Codec e, FrameInfo info) throws StubException {
        e.ready();
        int w = d != null && d.ctx != null && d.ctx.width() > 0 ? d.ctx.width() : e.ctx.width();
        int h = d != null && d.ctx != null && d.ctx.height() > 0 ? d.ctx.height() : e.ctx.height();
        AVFrame frame = av_frame_alloc();
        frame.format(AV_PIX_FMT_YUV420P).width(w).height(h);
        av_frame_get_buffer(frame, 0);
        SizeTPointer linesizes = new SizeTPointer(4);
        for (int i = 0; i < 4; i++) {
            linesizes.put(i, frame.linesize(i));
        }
        av_image_fill_black(frame.data(), linesizes, AV_PIX_FMT_YUV420P, AVCOL_RANGE_MPEG, w, h);
        List<Packet> out = new ArrayList<>();
        for (AVFrame g : filterVideo(f, e, frame, info)) {
            encodeVideo(e, g, info, out);
            av_frame_free(g);
        }
        av_frame_free(frame);
        return out;
    }

    // ------------------------------------------------------------------ audio

    private static String layoutName(AVChannelLayout layout) {
        byte[] buf = new byte[64];
        av_channel_layout_describe(layout, buf, buf.length);
        String name = new String(buf).trim();
        return name.contains(" ") || name.isEmpty() ? (layout.nb_channels() == 1 ? "mono" : "stereo") : name;
    }

    private static String audioSourceArgs(int format, int rate, String layout) {
        return String.format("time_base=1/%d:sample_rate=%d:sample_fmt=%s:channel_layout=%s", rate, rate,
            av_get_sample_fmt_name(format).getString(), layout);
    }

    /** Runs one piece of decoded (or inserted) audio through the graph into the encoder. */
    private static void feedAudio(Filter f, Codec e, AVFrame frame, List<Packet> out) throws StubException {
        if (f.main == null) {
            String layout = layoutName(frame.ch_layout());
            StringBuilder chain = new StringBuilder();
            for (String s : f.before) {
                chain.append(s).append(',');
            }
            for (String s : f.after) {
                chain.append(s).append(',');
            }
            chain.append(String.format("aformat=sample_fmts=%s:sample_rates=%d:channel_layouts=%s",
                av_get_sample_fmt_name(e.ctx.sample_fmt()).getString(), e.ctx.sample_rate(), layoutName(e.ctx.ch_layout())));
            if (e.ctx.frame_size() > 0 && (e.ctx.codec().capabilities() & AV_CODEC_CAP_VARIABLE_FRAME_SIZE) == 0) {
                chain.append(",asetnsamples=n=").append(e.ctx.frame_size());
            }
            String args = audioSourceArgs(frame.format(), frame.sample_rate(), layout);
            f.main = new Graph(args, "abuffer=" + args + "[in];[in]" + chain + ",abuffersink");
            f.inFormat = frame.format();
            f.inRate = frame.sample_rate();
            f.inChannels = frame.ch_layout().nb_channels();
        }
        List<AVFrame> frames;
        if (frame != null) {
            frame.pts(f.inSamples);
            f.inSamples += frame.nb_samples();
            frames = f.main.run(frame);
        } else {
            frames = f.main.run(null);
        }
        for (AVFrame g : frames) {
            g.pts(e.nextPts);
            e.nextPts += g.nb_samples();
            encode(e, g, out, true);
            av_frame_free(g);
        }
    }

    private static AVFrame silence(Filter f, Codec d, int samples) {
        int format = f.inFormat, rate = f.inRate, channels = f.inChannels;
        if (format < 0) {
            format = d.ctx.sample_fmt();
            rate = d.ctx.sample_rate();
            channels = d.ctx.ch_layout().nb_channels();
        }
        if ((format < 0 || rate <= 0 || channels <= 0) && f.srcArgs != null) {
            Matcher m = Pattern.compile("sample_rate=(\\d+):sample_fmt=(\\w+):channel_layout=0x([0-9A-Fa-f]+)").matcher(f.srcArgs);
            if (m.find()) {
                rate = Integer.parseInt(m.group(1));
                format = av_get_sample_fmt(m.group(2));
                channels = Long.bitCount(Long.parseLong(m.group(3), 16));
            }
        }
        AVFrame frame = av_frame_alloc();
        frame.format(format).sample_rate(rate).nb_samples(samples);
        av_channel_layout_default(frame.ch_layout(), Math.max(1, channels));
        av_frame_get_buffer(frame, 0);
        av_samples_set_silence(frame.extended_data(), 0, samples, Math.max(1, channels), format);
        return frame;
    }

    /** The frame with this request's audio redaction applied; the same frame when there is none. */
    private static AVFrame redactAudio(Filter f, AVFrame frame, FrameInfo info) throws StubException {
        String filter = f.hasRedact ? Redact.audioFilter(info.redact, frame.ch_layout().nb_channels(),
            layoutName(frame.ch_layout())) : null;
        if (filter == null) {
            return frame;
        }
        String args = audioSourceArgs(frame.format(), frame.sample_rate(), layoutName(frame.ch_layout()));
        f.audioRedact = graph(f.audioRedact, args + "|" + filter, "abuffer=" + args + "[in];[in]" + filter
            + ",aformat=sample_fmts=" + av_get_sample_fmt_name(frame.format()).getString() + ",abuffersink");
        List<AVFrame> frames = f.audioRedact.run(frame);
        av_frame_free(frame);
        return frames.get(0);
    }

    static List<Packet> transcodeAudio(Codec d, Filter f, Codec e, FrameInfo info, byte[] data, int skip)
        throws StubException {
        e.ready();
        List<Packet> out = new ArrayList<>();
        if (skip > 0) {
            AVFrame s = silence(f, d, skip);
            feedAudio(f, e, s, out);
            av_frame_free(s);
        }
        boolean flush = data.length == 0 && skip <= 0;
        if (data.length > 0 || flush) {
            for (AVFrame frame : decode(d, flush ? null : data, d.nextPts++)) {
                if ((info.flags & 1) != 0 || flush) {
                    AVFrame r = redactAudio(f, frame, info);
                    feedAudio(f, e, r, out);
                    av_frame_free(r);
                } else {
                    av_frame_free(frame);
                }
            }
        }
        if (flush) {
            if (f.main != null) {
                feedAudio(f, e, null, out);
            }
            encode(e, null, out, true);
            f.reset();
        }
        return out;
    }
}
