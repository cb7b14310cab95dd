/*
 * Sends and receives a stream of JSON messages, each one serialized with Gson, encoded as UTF-8
 * and carried in its own byte frame. On the writing side MessageWriter passes Gson output through
 * FrameWriter into OutputStreamFramer, which escapes control bytes and writes a separator at the
 * start and after each message. On the reading side MessageReader asks InputFramer for one frame
 * at a time. Each frame is a stream view over the shared input that undoes the escaping and
 * reports end of stream at the next separator, so the decoder cannot read into the following
 * message. MessageIterable and MessageIterator wrap the reader as an Iterable that closes the
 * input when messages run out.
 */
package com.albenex.pss.discovery.ssh.json;

import com.albenex.pss.discovery.Log;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class JsonStreamer {
    private static final Logger LOG = Log.makeLog();
    /**
     * Separator byte that ends each frame; inside a frame it only ever appears escaped.
     */
    private static final byte FRAME_SEP = 0x0a;
    /**
     * Escape byte; inside a frame it and the separator are sent as this byte followed by the
     * original byte XOR FRAME_ESC_XOR.
     */
    private static final byte FRAME_ESC = 0x1b;
    /**
     * Example: 0x0a goes out as 0x1b 0x2a and 0x1b as 0x1b 0x3b, neither of which is a control
     * byte, and the reader XORs the second byte back.
     */
    private static final byte FRAME_ESC_XOR = 0x20;

    // Adapter for OutputStream to write frames
    private static class OutputStreamFramer extends FilterOutputStream {
        /**
         * Set only if trace logging is on when the framer is built; it collects the bytes written
         * since the last flush, printable ASCII as is and other bytes as <xx> hex.
         */
        private StringBuffer debug = LOG.isTraceEnabled() ? new StringBuffer() : null;

        public OutputStreamFramer(OutputStream out) {
            super(out);
        }

        @Override
        public void write(int b) throws IOException {
            // FilterOutputStream routes array writes through this method one byte at a time, so
            // every byte the encoder produces is checked here.
            if((b != FRAME_SEP) && (b != FRAME_ESC)) {
                out((byte)b);

            } else {
                // escape frame control characters
                out(FRAME_ESC);
                out((byte)(b^FRAME_ESC_XOR));
            }
        }

        public void newFrame() throws IOException {
            out(FRAME_SEP);
        }

        /**
         * Writes straight to the wrapped stream and bypasses write(int), so escape and separator
         * bytes are never escaped a second time.
         */
        private void out(byte ch) throws IOException {
            out.write(ch);
            if(debug != null) {
                if(ch >= 0x20 && ch <= 0x7e) {
                    debug.append((char)ch);
                } else {
                    debug.append(String.format("<%02x>", ch));
                }
            }
        }

        @Override
        public void flush() throws IOException {
            // The wrapped stream is flushed first, then the trace buffer is logged and cleared, so
            // each trace line covers the bytes written since the previous flush.
            super.flush();
            if(debug != null && debug.length() > 0) {
                LOG.trace("Write: "+debug);
                debug.setLength(0);
            }
        }
    }

    // Writes data with framer
    private static class FrameWriter extends OutputStreamWriter {
        OutputStreamFramer framer;

        public FrameWriter(OutputStream out) throws IOException {
            this(out, new OutputStreamFramer(out));
        }

        public FrameWriter(OutputStream out, OutputStreamFramer framer) throws IOException {
            super(framer, "UTF-8");
            this.framer = framer;
            // Writes a leading separator so that a reader starting unsynced can lock on before the
            // first message without discarding any of it.
            newFrame(false);
        }

        public void newFrame(boolean flush) throws IOException {
            // if a character boundary is crossed, there may be bytes in the internal stream buffer, so we flush it
            // so that the bytes from this frame don't get inserted into the previous frame

            // we use reflection as there is no public method which can be used to flush these buffered bytes
            // without also flushing the written data which is being buffered
            callFlushBuffer();

            // Written straight to the framer, so this byte is not escaped.
            framer.newFrame();

            // With flush false the message may wait in buffers until a later flush or close; pass
            // true when the peer must see it now.
            if(flush) {
                flush();
            }
        }

        @SuppressWarnings("unchecked")
        private void callFlushBuffer() throws IOException {
            try {
                Method method = OutputStreamWriter.class.getDeclaredMethod("flushBuffer");
                method.setAccessible(true);
                method.invoke(this);
            } catch(Throwable t) {
                // Any reflection failure is rethrown as an Error, not an IOException, so it passes
                // through writeMessage's declared exceptions.
                throw new Error("Error flushing writer internal buffer", t);
            }
        }
    }

    /**
     * A null builder gives a plain Gson without the adapters from Message.registerTypeAdapters.
     */
    public static class MessageWriter {
        private Gson gson;
        private FrameWriter out;

        public MessageWriter(OutputStream os, GsonBuilder builder) throws IOException {
            if(builder == null) {
                gson = new Gson();
            } else {
                gson = builder.create();
            }

            out = new FrameWriter(os);
        }

        public MessageWriter(OutputStream os) throws IOException {
            this(os, null);
        }

        public void writeMessage(Object o, boolean flush) throws IOException {
            // Gson writes the JSON into the encoder, and newFrame then pushes it through and ends
            // the frame; writing A then B produces SEP A SEP B SEP.
            gson.toJson(o, out);
            out.newFrame(flush);
        }

        public void close() throws IOException {
            // Closing the writer flushes and closes the framer and, through it, the given stream.
            out.close();
        }
    }

    // Decodes framed data
    private static class InputFramer {

        private static enum FramerState {
            unsynced,           // scanning for frame start while data being consumed
            synced,             // synced to frame, consume data until frame sep
            // unsynced->synced transition takes place on frame sep
            synced_escape       // previous character was a frame escape
        }

        /**
         * Shared by every frame view: once any view sees end of input, nextFrame returns null from
         * then on.
         */
        private boolean endOfFile = false;
        /**
         * Sync state carries over between frames, so after the first separator each later frame
         * starts synced.
         */
        private FramerState state = FramerState.unsynced;
        /**
         * Counts bytes skipped while unsynced; logDiscards reports the count and resets it.
         */
        private int discards;
        private InputStream in;

        protected InputFramer(InputStream in) {
            this.in = in;
        }

        /**
         * Each view reads from the shared input, so a caller must finish one frame before asking
         * for the next; otherwise the unread bytes are delivered as the start of the next frame.
         */
        public InputStream nextFrame() {
            if(endOfFile) {
                return null;
            }

            return new InputStream() {
                private boolean endOfFrame = false;
                private int charactersDelivered = 0;
                private StringBuffer debug = new StringBuffer();

                @Override
                public int read() throws IOException {
                    // Returning -1 at the separator stops the reader buffering in readMessage from
                    // pulling in bytes of the next frame.
                    while (!endOfFrame && !endOfFile) {
                        int ch = in.read();
                        endOfFile = ch < 0;

                        if(debug != null) {
                            if(endOfFile) {
                                log();

                            } else if(ch >= 0x20 && ch <= 0x7e) {
                                debug.append((char)ch);

                            } else {
                                debug.append(String.format("<%02x>", ch));
                            }
                        }

                        if(endOfFile) {
                            return -1;

                        } else {
                            switch(state) {
                                case unsynced:
                                    // The first separator seen while unsynced only sets up sync;
                                    // every byte before it counts as a discard.
                                    if(ch == FRAME_SEP) {
                                        logDiscards();
                                        state = FramerState.synced;

                                    } else {
                                        discards++;
                                    }

                                    break;

                                // A separator with nothing delivered yet is an empty frame and is
                                // skipped, so SEP SEP {..} SEP yields a single frame holding {..}.
                                case synced:
                                    if(ch == FRAME_ESC) {
                                        state = FramerState.synced_escape;

                                    } else if(ch == FRAME_SEP) {
                                        // we could probably skip sending the frame skipping here as JsonReader will
                                        // fail, but just incase it doesn't we don't. If we skip this, it messes up
                                        // InputStreamReader
                                        endOfFrame = charactersDelivered > 0;

                                    } else {
                                        charactersDelivered++;
                                        return ch;
                                    }

                                    break;

                                // The byte after an escape is always data, even if it equals a
                                // control byte; XOR restores it, so 0x2a becomes 0x0a.
                                case synced_escape:
                                    state = FramerState.synced;
                                    charactersDelivered++;
                                    return ch^FRAME_ESC_XOR;

                                default: throw new AssertionError();
                            }

                            if(endOfFrame) {
                                log();
                            }
                        }
                    }

                    // Reached once the frame or the input has ended; further reads keep returning
                    // -1.
                    return -1;
                }

                @Override
                public void close() throws IOException {
                    // XXX actually need to read to end of frame if not already there
                    log();
                }

                private void log() {
                    if(debug != null && debug.length() > 0) {
                        LOG.trace("Read: "+debug);
                        debug.setLength(0);
                    }
                }
            };
        }

        public void close() throws IOException {
            // Reports any pending discard count before closing the shared input.
            logDiscards();
            in.close();
        }

        private void logDiscards() {
            if(discards > 0) {
                LOG.warn(String.format("discarded %s bytes due to lack of frame sync", discards));
                discards = 0;
            }
        }
    }

    public static class MessageReader {
        private Gson gson;
        private InputFramer framer;

        /**
         * Pass a builder prepared by Message.registerTypeAdapters to read Message frames; null
         * gives plain Gson.
         */
        public MessageReader(InputStream is, GsonBuilder builder) {
            if(builder == null) {
                gson = new Gson();
            } else {
                gson = builder.create();
            }

            framer = new InputFramer(is);
        }

        public MessageReader(InputStream is) {
            this(is, null);
        }

        public <T> T readMessage(Class<T> class_) throws IOException {
            InputStream frame = framer.nextFrame();
            // Null here means the input ended before a new frame began.
            if(frame == null) {
                return null;
            }

            InputStreamReader isr = new InputStreamReader(frame, "UTF-8");
            JsonReader in = new JsonReader(isr);
            try {
                return gson.fromJson(in, class_);

            } finally {
                // Closing the JsonReader closes the frame view only, not the shared input.
                in.close();
            }
        }

        public void close() throws IOException {
            framer.close();
        }

        public <T> Iterable<T> readMessages(Class<T> class_) {
            // Every iterator made from the result reads from this same reader, so a message taken
            // by one iterator is not seen by another.
            return new MessageIterable<T>(this, class_);
        }
    }

    private static class MessageIterable<T> implements Iterable<T> {
        private MessageReader reader;
        private Class<T> class_;

        public MessageIterable(MessageReader reader, Class<T> class_) {
            this.reader = reader;
            this.class_ = class_;
        }

        @Override
        public Iterator<T> iterator() {
            return new MessageIterator<T>(this);
        }

        private T readMessage() throws IOException {
            T obj = reader.readMessage(class_);
            // Any null result, including end of input, ends the sequence and closes the reader and
            // with it the underlying input.
            if(obj == null) {
                close();
            }

            return obj;
        }

        public void close() throws IOException {
            reader.close();
        }
    }

    private static class MessageIterator<T> implements Iterator<T> {
        private MessageIterable<T> iterable;
        /**
         * Holds a message that hasNext read ahead until next hands it out.
         */
        private T next;

        public MessageIterator(MessageIterable<T> iterable) {
            this.iterable = iterable;
        }

        @Override
        public boolean hasNext() {
            // Reads ahead at most once per message; an IOException is treated as the end of
            // messages, so hasNext then returns false.
            if(next == null) {
                try {
                    next = iterable.readMessage();
                } catch (IOException e) {
                    // ignored
                }
            }

            return next != null;
        }

        @Override
        public T next() {
            try {
                T message;
                if(next != null) {
                    message = next;
                    next = null;
                } else {
                    message = iterable.readMessage();
                }

                // End of input and read errors both surface to the caller as
                // NoSuchElementException.
                if(message == null) {
                    throw new NoSuchElementException();
                }

                return message;

            } catch (IOException e) {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }



    //
    // Tests
    //

    protected static class TestMessage {
        /**
         * Shared by all instances and threads, so sequence numbers start at 0 and are unique
         * within the JVM.
         */
        private static AtomicInteger nextSequenceNumber = new AtomicInteger();

        private int sequenceNumber;
        private long timestamp;

        @SuppressWarnings("unused")
        protected TestMessage() {} // for Gson

        public TestMessage(long timestamp) {
            sequenceNumber = nextSequenceNumber.getAndIncrement();
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            // Example output: "TestMessage: 3 - 500".
            return getClass().getSimpleName()+": "+sequenceNumber+" - "+timestamp;
        }

    }
}
