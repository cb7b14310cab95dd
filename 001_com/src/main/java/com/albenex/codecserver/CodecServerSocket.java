/*
 * Frames messages to and from the codec server on a blocking socket channel. Each message is a
 * 4-byte big-endian length, then that many bytes of UTF-8 JSON. A request may be followed by a raw
 * payload, and after a response the caller reads any raw bytes itself with readBytes. Gson writes
 * the DTOs, but the enum types registered below are sent as integers instead of names.
 */
package com.albenex.codecserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

/*
    Encode/decode requests to/from the codec server process over a socket channel.

    WARNING: the JSON uses the field names of the DTO classes, and enums are sent
    as their ordinals, so these must not change.
 */

public class CodecServerSocket {
    /**
     * Built once in the static block and shared by all instances.
     */
    private static final Gson GSON;
    static {
        GsonBuilder builder = new GsonBuilder();

        // Each enum adapter below writes null as JSON null and a constant as an integer. When
        // reading, an integer outside the enum's range becomes null instead of an error.
        final TypeAdapter<CodecServerCommand> rawCodecServerCommandTypeAdapter = new TypeAdapter<CodecServerCommand>() {
            @Override
            public CodecServerCommand read(JsonReader in) throws IOException {
                int idx = in.nextInt();
                if (idx >= 0 && idx < CodecServerCommand.values().length) {
                    return CodecServerCommand.values()[idx];
                } else {
                    return null;
                }
            }

            @Override
            public void write(JsonWriter out, CodecServerCommand value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(value.ordinal());
                }
            }
        };

        final TypeAdapter<CodecServerCodec> rawCodecServerCodecTypeAdapter = new TypeAdapter<CodecServerCodec>() {
            @Override
            public CodecServerCodec read(JsonReader in) throws IOException {
                // The wire value is the ordinal minus one, so wire -1 is ordinal 0 and wire 2 is
                // ordinal 3; anything from -1 up to values().length - 2 is accepted.
                int idx = in.nextInt()+1; // CodecServerCodec starts at -1
                if (idx >= 0 && idx < CodecServerCodec.values().length) {
                    return CodecServerCodec.values()[idx];
                } else {
                    return null;
                }
            }

            @Override
            public void write(JsonWriter out, CodecServerCodec value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    // CodecServerCodec starts at -1
                    out.value(value.ordinal() - 1);
                }
            }
        };

        final TypeAdapter<PixelFormat> rawPixelFormatTypeAdapter = new TypeAdapter<PixelFormat>() {
            @Override
            public PixelFormat read(JsonReader in) throws IOException {
                int idx = in.nextInt();
                if (idx >= 0 && idx < PixelFormat.values().length) {
                    return PixelFormat.values()[idx];
                } else {
                    return null;
                }
            }

            @Override
            public void write(JsonWriter out, PixelFormat value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(value.ordinal());
                }
            }
        };

        final TypeAdapter<AudioSampleFormat> rawAudioSampleFormatTypeAdapter = new TypeAdapter<AudioSampleFormat>() {
            @Override
            public AudioSampleFormat read(JsonReader in) throws IOException {
                int idx = in.nextInt();
                if (idx >= 0 && idx < AudioSampleFormat.values().length) {
                    return AudioSampleFormat.values()[idx];
                } else {
                    return null;
                }
            }

            @Override
            public void write(JsonWriter out, AudioSampleFormat value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(value.ordinal());
                }
            }
        };

        final TypeAdapter<ColourRange> rawColourRangeTypeAdapter = new TypeAdapter<ColourRange>() {
            @Override
            public ColourRange read(JsonReader in) throws IOException {
                int idx = in.nextInt();
                if (idx >= 0 && idx < ColourRange.values().length) {
                    return ColourRange.values()[idx];
                } else {
                    return null;
                }
            }

            @Override
            public void write(JsonWriter out, ColourRange value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(value.ordinal());
                }
            }
        };

        final TypeAdapter<Status> rawStatusTypeAdapter = new TypeAdapter<Status>() {
            @Override
            public Status read(JsonReader in) throws IOException {
                int idx = in.nextInt();
                if (idx >= 0 && idx < Status.values().length) {
                    return Status.values()[idx];
                } else {
                    return null;
                }
            }

            @Override
            public void write(JsonWriter out, Status value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(value.ordinal());
                }
            }
        };

        builder.registerTypeAdapter(CodecServerCommand.class, rawCodecServerCommandTypeAdapter);
        builder.registerTypeAdapter(CodecServerCodec.class, rawCodecServerCodecTypeAdapter);
        builder.registerTypeAdapter(PixelFormat.class, rawPixelFormatTypeAdapter);
        builder.registerTypeAdapter(AudioSampleFormat.class, rawAudioSampleFormatTypeAdapter);
        builder.registerTypeAdapter(ColourRange.class, rawColourRangeTypeAdapter);
        builder.registerTypeAdapter(Status.class, rawStatusTypeAdapter);

        GSON = builder.create();
    }

    private final InputStream is;
    private final SocketChannel channel;

    /**
     * Blocking mode makes each write below block until it can make progress.
     */
    public CodecServerSocket(SocketChannel channel) throws IOException {
        this.channel = channel;
        this.channel.configureBlocking(true);
        this.is = channel.socket().getInputStream();
    }

    public void close() {
        try {
            channel.close();
        } catch(Throwable e) {
            // ignore
        }
    }

    /**
     * Sends only the JSON header, with no payload.
     */
    public void send(CodecRequestDto request) throws IOException {
        send(request, (ByteBuffer)null);
    }

    /**
     * A byte array payload is wrapped so that all of its bytes are sent.
     */
    public void send(CodecRequestDto request, byte[] data) throws IOException {
        send(
            request,
            (data == null ? null : ByteBuffer.wrap(data))
        );
    }

    /**
     * Writes the length, then the JSON, then the payload from its position to its limit. The
     * payload buffer is left with no bytes remaining.
     */
    public void send(CodecRequestDto request, ByteBuffer data) throws IOException {
        StringBuilder json = new StringBuilder();
        GSON.toJson(request, json);

        ByteBuffer length = ByteBuffer.allocate(4);
        ByteBuffer jsonBytes = ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8));

        // The prefix is the UTF-8 byte count, not the character count, so a JSON text with
        // non-ASCII characters gets a larger value than its length(). The position is then reset
        // so the int can be written out.
        length.putInt(jsonBytes.limit());
        length.position(0);

        // write() may send only part of a buffer, so each buffer is written in a loop until
        // nothing remains.
        while (length.remaining() > 0)
            channel.write(length);
        while (jsonBytes.remaining() > 0)
            channel.write(jsonBytes);

        if (data != null) {
            while(data.remaining() > 0)
                channel.write(data);
        }
    }

    /**
     * Reads one length-prefixed JSON response and turns it into a DTO.
     */
    public CodecResponseDto read() throws IOException {
        byte[] lengthBytes = readFixed(4);
        ByteBuffer lengthBuffer = ByteBuffer.wrap(lengthBytes);
        int jsonLength = lengthBuffer.getInt();

        // A length outside 10..10000 means the stream is out of step or corrupt, and it fails
        // before any large allocation is made.
        if (jsonLength < 10 || jsonLength > 10000) {
            throw new IOException("Invalid JSON length: " + jsonLength);
        }

        byte[] jsonBytes = readFixed(jsonLength);
        String json = new String(jsonBytes, StandardCharsets.UTF_8);
        return GSON.fromJson(json, CodecResponseDto.class);
    }

    /**
     * Reads exactly bytesToRead raw bytes and wraps them with position 0.
     */
    public ByteBuffer readBytes(int bytesToRead) throws IOException {
        byte[] dataBytes = readFixed(bytesToRead);
        return ByteBuffer.wrap(dataBytes);
    }

    public byte[] readByteArray(int bytesToRead) throws IOException {
        return readFixed(bytesToRead);
    }

    /**
     * read() may return fewer bytes than asked for, so it loops until nBytes have arrived. For
     * example, with nBytes 8 and reads of 3 and then 5, it returns after the second read. End of
     * stream before then throws, reporting how many bytes arrived.
     */
    private byte[] readFixed(int nBytes) throws IOException {
        byte[] bytes = new byte[nBytes];
        int index = 0;

        while (index < nBytes) {
            int nRead = is.read(bytes, index, nBytes-index);

            if (nRead == -1) {
                throw new IOException("Unexpected EOF after " + index + " bytes (expected at least " + nBytes + ")");
            } else {
                index += nRead;
            }
        }

        return bytes;
    }
}
