/*
 * Streams a sequence of media frames as one JSON object over the raw response. The object has a
 * header with source and output sizes, a frames array with one object per frame, and a tail with
 * the resume time, begin/end flags and throughput figures. Subclasses supply only how each frame's
 * bytes are encoded. A Gson JsonWriter and raw text printed by subclasses share the response's
 * PrintWriter. The calls must come in order: writeHttpHeader first, because its UTF-8 charset
 * makes the raw response create that writer, then writeContentHeader, the frame calls, and one of
 * the two tail methods.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.google.gson.stream.JsonWriter;

import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Base64;

public abstract class MediaRequestMultiFrameJsonResponseBuilder extends MediaRequestBaseResponseBuilder {
    protected static final Base64.Encoder BASE64_ENCODER = Base64.getEncoder();

    protected VideoStreamMetadata videoMeta;
    private VideoCodecValues codecValues;
    private JsonWriter jsonWriter;
    /**
     * Burn-in text is written for a frame only when this is set and the frame carries metadata.
     */
    private boolean needFrameBurnin;

    public MediaRequestMultiFrameJsonResponseBuilder(boolean needFrameBurnin) {
        this.needFrameBurnin = needFrameBurnin;
    }

    @Override
    public void setVideoMeta(VideoStreamMetadata srcVideoMetadata) {
        this.videoMeta = srcVideoMetadata;
    }

    @Override
    public void setVideoOutputParams(VideoCodecValues codecValues, boolean passthrough) {
        this.codecValues = codecValues;
    }

    @Override
    public boolean getExtendVideoToSyncPoint() {
        return true;
    }

    @Override
    public TimestampMode getFrameTimestampMode() {
        return TimestampMode.FROM_CLIP_START;
    }

    @Override
    public boolean getNeedFrameBurnin() {
        return needFrameBurnin;
    }

    @Override
    protected void writeHttpHeader() {
        // With the BASE64 gzip type the raw response uses Huffman-only deflate when gzip is
        // allowed, and the non-null UTF-8 charset is what makes it build the PrintWriter that
        // getResponseWriter returns.
        raw.setHeader(200, "application/json", "UTF-8", MediaRequestRawResponse.GzipType.BASE64, null, null, false);
    }

    @Override
    protected void writeContentHeader() throws IOException {
        // The writer is created here, so no frame or tail may be written before this runs.
        jsonWriter = new JsonWriter(raw.getResponseWriter());
        jsonWriter.beginObject();
        // Without video metadata the object is marked empty and has no size fields, but the frames
        // array is still opened so the tail's endArray stays balanced.
        if (videoMeta != null) {
            Dimension frameSize = videoMeta.getSafeFrameSize();
            jsonWriter.name("srcWidth").value(frameSize.width);
            jsonWriter.name("srcHeight").value(frameSize.height);
            if (codecValues != null) {
                jsonWriter.name("width").value(codecValues.finalWidth);
                jsonWriter.name("height").value(codecValues.finalHeight);
                // darw/darh hold the display size that the aspect-ratio object computes from the
                // final encoded width and height.
                Dimension displaySize = codecValues.dar.getDisplaySize(codecValues.finalWidth, codecValues.finalHeight);
                jsonWriter.name("darw").value(displaySize.width);
                jsonWriter.name("darh").value(displaySize.height);
                if (codecValues.scaledForMaxDimension) {
                    jsonWriter.name("mwscale").value(true);
                }
            }
        } else {
            jsonWriter.name("empty").value(true);
        }
        jsonWriter.name("frames").beginArray();
    }

    @Override
    protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, BurninMetadata burninMetadata) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("time").value(timestamp);
        // Metadata on a frame is ignored when burn-in was not requested at construction.
        if (burninMetadata != null && needFrameBurnin) {
            writeBurninMetadata(burninMetadata);
        }
        // The subclass appends raw ",\"frame\":..." text straight to this writer between
        // JsonWriter calls. Because JsonWriter has just written a value, its next endObject still
        // yields valid JSON.
        PrintWriter writer = raw.getResponseWriter();
        writeFrameData(writer, frameData);
        jsonWriter.endObject();
        // PrintWriter swallows IOExceptions, so checkError is the only way to see a failed write;
        // it also flushes the writer first.
        if (writer.checkError()) {
            throw new IOException("JSON writer error");
        }
    }

    /**
     * Implementations must write the remaining frame fields as raw text starting with a comma,
     * leaving the object open for the caller's endObject.
     */
    protected abstract void writeFrameData(PrintWriter responseWriter, ByteBuffer frameData) throws IOException;

    /**
     * Subclasses can override this to format burn-in text; by default the metadata's value is
     * written unchanged.
     */
    protected void writeBurninMetadata(BurninMetadata burninMetadata) throws IOException {
        writeBurnin(burninMetadata.value());
    }

    protected void writeBurnin(String burnin) throws IOException {
        jsonWriter.name("burnin").value(burnin);
    }

    @Override
    protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean bof, boolean eof) throws IOException {
        jsonWriter.endArray();
        // next carries the time of the last frame included in this response.
        jsonWriter.name("next").value(lastFrameTimeIncluded);
        if (bof) {
            jsonWriter.name("bof").value(true);
        }
        if (eof) {
            jsonWriter.name("eof").value(true);
        }
        OutputProgressGraph graph = raw.getGraph();
        if (graph != null) {
            graph.setLastFrameTime(lastFrameTimeIncluded);
            jsonWriter.flush(); // so graph includes all output thus far
            jsonWriter.name("genSpeed").value(graph.getServerBytesPerSecondToNow());
            jsonWriter.name("streamSpeed").value(graph.getStreamBytesPerSecond());
            jsonWriter.name("compRatio").value(graph.getCompressionRatio());
        }
        jsonWriter.endObject();
        // checkError also flushes, pushing the closing brace into the raw response before
        // returning.
        if (raw.getResponseWriter().checkError())
            throw new IOException("JSON writer error");
    }

    @Override
    protected boolean writeErrorContentTail(String error) throws IOException {
        // Closes the frames array opened by writeContentHeader and ends the object with an error
        // field instead of next/bof/eof; frames already written stay in the output.
        jsonWriter.endArray();
        jsonWriter.name("error").value(error);
        jsonWriter.endObject();
        return true;
    }
}
