/*
 * Stand-in for pss-cs, the product's native codec server, which is not in the project. It is started
 * as `pss-cs 127.0.0.1 <port> [--log-level N]`, connects back to that port and answers the requests of
 * com.albenex.codecserver (a 4-byte big-endian length, the JSON of the request with enums as ordinals,
 * then the raw packet bytes), one after another in request order. It keeps decoder, encoder and filter
 * contexts by handle and does the real work through FFmpeg (org.bytedeco:ffmpeg); the product's own
 * redact/aredact filters are carried out with standard filters (see Redact).
 */
package com.albenex.codecserver.stub;

import com.google.gson.Gson;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CodecServerStub {

    // Status ordinals of com.albenex.codecserver.Status
    static final int OK = 0, CONTEXT_VALUE_INVALID = 4, MISSING_CODEC_ID = 7, NO_SUCH_CODEC = 8, CODEC_OPEN_FAILURE = 11,
        INVALID_CONTEXT_HANDLE = 13, DECODER_ERROR = 15, ENCODER_ERROR = 17, GRAPH_PARSE_FAILED = 24,
        GRAPH_CONFIG_FAILED = 25, ADD_FRAME_FAILED = 26;

    // Command ordinals of com.albenex.codecserver.CodecServerCommand
    static final int CREATE_DECODER = 0, CREATE_ENCODER = 1, CREATE_AUDIO_FILTER = 2, CREATE_VIDEO_FILTER = 3,
        TRANSCODE_VIDEO = 4, BLUESCREEN_VIDEO = 5, TRANSCODE_AUDIO = 6, DELETE_CONTEXT = 7;

    /** The request JSON: field names as in CodecRequestDto, enums as numbers. */
    static class Request {
        Integer command, correlator, handle, packetDataLength, encodeContextHandle, filterGraphHandle,
            decodeContextHandle, frameSkip;
        ContextValues codecContextValues;
        GraphValues filterGraphValues;
        FrameInfo filterInfo;
    }

    static class ContextValues {
        Integer codecId, width, height, pixFmt, range, qscale, extraDataLength;
        String encoderName;
        Map<String, String> opts;
        ChannelValues audioChannelValues;
    }

    static class ChannelValues {
        Integer sampleFmt, bitRate, sampleRate, bitsPerCodedSample, channels;
    }

    static class GraphValues {
        String srcArgs, graphArgs;
    }

    static class FrameInfo {
        int flags, frameDisplaySeq;
        String crop, redact;
        EqArgs eq;
    }

    static class EqArgs {
        String contrast, saturation, brightness, gamma;
    }

    static class Response {
        int status;
        Integer correlator;
        int frameDisplaySeq;
        Boolean sync;
        Integer packetDataLength;
        Integer odometer;
    }

    /** One encoded packet to send back. */
    static class Packet {
        final byte[] data;
        final int seq;
        final boolean sync;

        Packet(byte[] data, int seq, boolean sync) {
            this.data = data;
            this.seq = seq;
            this.sync = sync;
        }
    }

    /** A failure that ends a request with the given status. */
    static class StubException extends Exception {
        final int status;

        StubException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static int logLevel = 0;
    private static final Gson GSON = new Gson();

    private final DataInputStream in;
    private final DataOutputStream out;
    private final Map<Integer, Object> contexts = new HashMap<>();

    CodecServerStub(Socket socket) throws IOException {
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 1 << 16));
    }

    static void log(int level, String format, Object... args) {
        if (level <= logLevel) {
            System.err.println("pss-cs: " + String.format(format, args));
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: pss-cs HOST PORT [--log-level N]");
            System.exit(2);
        }
        for (int i = 2; i + 1 < args.length; i++) {
            if (args[i].equals("--log-level")) {
                logLevel = Integer.parseInt(args[i + 1]);
            }
        }
        // The GPL build of the natives carries libx264; set before any FFmpeg class loads.
        System.setProperty("org.bytedeco.javacpp.platform.extension", "-gpl");
        try (Socket socket = new Socket(args[0], Integer.parseInt(args[1]))) {
            socket.setTcpNoDelay(true);
            new CodecServerStub(socket).serve();
        }
    }

    void serve() throws IOException {
        Av.init(logLevel);
        while (true) {
            int length;
            try {
                length = in.readInt();
            } catch (EOFException e) {
                break;
            }
            byte[] json = new byte[length];
            in.readFully(json);
            Request request = GSON.fromJson(new String(json, StandardCharsets.UTF_8), Request.class);
            byte[] data = new byte[payloadLength(request)];
            in.readFully(data);
            handle(request, data);
            out.flush();
        }
        for (Object context : contexts.values()) {
            Av.free(context);
        }
    }

    /** Creates send their extra data after the JSON, counted by extraDataLength; transcodes by packetDataLength. */
    static int payloadLength(Request r) {
        boolean create = r.command <= CREATE_VIDEO_FILTER;
        if (create && r.codecContextValues != null && r.codecContextValues.extraDataLength != null) {
            return Math.max(0, r.codecContextValues.extraDataLength);
        }
        return r.packetDataLength == null ? 0 : Math.max(0, r.packetDataLength);
    }

    void handle(Request r, byte[] data) throws IOException {
        try {
            switch (r.command) {
                case CREATE_DECODER:
                case CREATE_ENCODER: {
                    Av.Codec codec = new Av.Codec(r.command == CREATE_ENCODER, r.codecContextValues, data);
                    put(r.handle, codec);
                    byte[] header = codec.header();
                    respond(r, OK, header, 0, null, null);
                    return;
                }
                case CREATE_AUDIO_FILTER:
                case CREATE_VIDEO_FILTER: {
                    put(r.handle, new Av.Filter(r.command == CREATE_AUDIO_FILTER, r.filterGraphValues, r.decodeContextHandle));
                    respond(r, OK, null, 0, null, null);
                    return;
                }
                case TRANSCODE_VIDEO:
                case BLUESCREEN_VIDEO:
                case TRANSCODE_AUDIO: {
                    transcode(r, data);
                    return;
                }
                case DELETE_CONTEXT: {
                    Object context = r.handle == null ? null : contexts.remove(r.handle);
                    if (context == null) {
                        throw new StubException(INVALID_CONTEXT_HANDLE, "no context " + r.handle);
                    }
                    Av.free(context);
                    respond(r, OK, null, 0, null, null);
                    return;
                }
            }
        } catch (StubException e) {
            log(0, "request %s (command %s) failed: %s", r.correlator, r.command, e.getMessage());
            respond(r, e.status, null, 0, null, null);
        } catch (RuntimeException e) {
            log(0, "request %s (command %s) failed: %s", r.correlator, r.command, e);
            respond(r, CONTEXT_VALUE_INVALID, null, 0, null, null);
        }
    }

    private void transcode(Request r, byte[] data) throws StubException, IOException {
        if (r.filterInfo == null) {
            // A flush (no packet data) comes without filter info.
            r.filterInfo = new FrameInfo();
        }
        Av.Codec encoder = get(r.encodeContextHandle, Av.Codec.class);
        Av.Filter filter = get(r.filterGraphHandle, Av.Filter.class);
        List<Packet> packets;
        Integer odometer = null;
        if (r.command == BLUESCREEN_VIDEO) {
            Av.Codec decoder = filter.decoderHandle == null ? null : (Av.Codec) contexts.get(filter.decoderHandle);
            packets = Av.bluescreen(decoder, filter, encoder, r.filterInfo);
        } else {
            Av.Codec decoder = get(r.decodeContextHandle, Av.Codec.class);
            if (r.command == TRANSCODE_VIDEO) {
                packets = Av.transcodeVideo(decoder, filter, encoder, r.filterInfo, data);
            } else {
                int skip = r.frameSkip == null ? 0 : r.frameSkip;
                packets = Av.transcodeAudio(decoder, filter, encoder, r.filterInfo, data, skip);
                odometer = (int) encoder.nextPts;
            }
        }
        for (Packet p : packets) {
            respond(r, OK, p.data, p.seq, p.sync, odometer);
        }
        respond(r, OK, null, r.filterInfo.frameDisplaySeq, null, odometer);
    }

    private void put(Integer handle, Object context) {
        Object old = contexts.put(handle, context);
        if (old != null) {
            Av.free(old);
        }
    }

    private <T> T get(Integer handle, Class<T> type) throws StubException {
        Object context = handle == null ? null : contexts.get(handle);
        if (!type.isInstance(context)) {
            throw new StubException(INVALID_CONTEXT_HANDLE, "no " + type.getSimpleName() + " context " + handle);
        }
        return type.cast(context);
    }

    private void respond(Request r, int status, byte[] data, int seq, Boolean sync, Integer odometer) throws IOException {
        Response response = new Response();
        response.status = status;
        response.correlator = r.correlator;
        response.frameDisplaySeq = seq;
        response.sync = sync;
        response.packetDataLength = data == null ? 0 : data.length;
        response.odometer = odometer;
        byte[] json = GSON.toJson(response).getBytes(StandardCharsets.UTF_8);
        out.writeInt(json.length);
        out.write(json);
        if (data != null) {
            out.write(data);
        }
    }
}
