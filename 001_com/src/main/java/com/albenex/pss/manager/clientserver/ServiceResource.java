/*
 * Names a server-side file or log resource by type, signature and name, and moves its bytes to an
 * OutputStream in chunks of 500000 bytes. The base transfer pulls ServiceResourceChunk objects
 * from a remote fetch interface by offset until one comes back shorter than requested.
 * ServiceLogResource builds its chunks itself by reading its input streams in turn and writes them
 * as UTF-8 text after a byte order mark. The File and the streams sit in transient fields, so they
 * exist only in the object that was built, not in a deserialised copy. Read errors travel as
 * failure chunks from makeFail, which callers test with isFailure.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.service.PssServiceResourceFetchRemote;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.ByteOrderMark;

public class ServiceResource implements Serializable {
    private static final long serialVersionUID = 4171400159773071074L;

    public enum ServiceResourceType {
        FILE,
        LOG;
    }

    private static final Log LOG = Log.makeLog();

    private final ServiceResourceType type;
    private final String signature;
    private final String name;

    public ServiceResource(final ServiceResourceType type, final String signature, final String name) {
        this.type = type;
        this.signature = signature;
        this.name = name;
    }

    /**
     * Callers supply signatures to the constructor; this helper makes a fresh one through
     * StringUtil.generateSignature with argument 20.
     */
    public static String createServiceResourceSignature() {
        return StringUtil.generateSignature(20);
    }

    public ServiceResourceType getType() {
        return type;
    }

    public String getSignature() {
        return signature;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return String.format("ServiceResource[%s,%s,%s]", type, name, signature);
    }

    /**
     * The message uses the resource's toString, for example "Unknown
     * ServiceResource[LOG,name,sig]".
     */
    public static class UnknownServiceResource extends Exception {
        private static final long serialVersionUID = 1L;

        public UnknownServiceResource(ServiceResource resource) {
            super("Unknown " + resource);
        }
    }

    public static class UnsupportedServiceResource extends Exception {
        private static final long serialVersionUID = 1L;

        public UnsupportedServiceResource(ServiceResource resource) {
            super("Unsupported " + resource);
        }
    }

    /**
     * Passes this resource and the running offset to the remote for each 500000-byte request. A
     * failure chunk aborts with an Exception carrying the remote's error text, and bytes already
     * written stay in outStream. A length that is an exact multiple of the buffer needs one extra
     * request. For 1000000 bytes the offsets are 0, 500000 and 1000000, and the last request
     * returns 0 bytes and ends the loop.
     */
    public void transfer(PssServiceResourceFetchRemote remote, OutputStream outStream) throws Exception {
        LOG.info("Transferring service resource: %s", this);
        ServiceResourceChunk chunk = null;
        int bufferLength = 500000;
        int offset = 0;

        while (true) { // Break from within - see below - when all the data has been transferred.
            chunk = remote.getServiceResourceChunk(ServiceResource.this, offset, bufferLength);
            if (chunk.isFailure()) {
                throw new Exception("Error transferring data from the service: " + chunk.getErrorMessage());
            }

            if (bufferLength > 0) {

                byte[] bytes = chunk.getData();

                IoUtil.writeOutputStream(bytes, outStream);
            }

            // if the fetched chunk is smaller than the requested chunk, we've finished copying the stream so our job here
            // is done.
            if (chunk.getBytes() < bufferLength) {
                break;
            } else {
                // we need to copy more data
                offset += bufferLength;
            }
        }
    }

    public static class ServiceFileResource extends ServiceResource {
        private static final long serialVersionUID = -1296398489250541368L;

        /**
         * Being transient, the File is not serialised, so getFile returns null on a deserialised
         * copy.
         */
        private transient File file;

        public ServiceFileResource(final String signature, final String name, final File file) {
            super(ServiceResourceType.FILE, signature, name);
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        @Override
        public String toString() {
            return String.format("FileServiceResource[%s,%s,%s]", getName(), getSignature(), file);
        }
    }

    public static class ServiceLogResource extends ServiceResource {
        private static final long serialVersionUID = -4673329026211880596L;
        private static final int EOF = -1;

        /**
         * Streams are read in list order. index points at the stream being read and moves on only
         * when that stream reports end of stream. After deserialisation these fields hold null, 0
         * and false.
         */
        private final transient List<InputStream> inputStreams;
        private transient int index;
        private transient boolean first = true;

        private static final int BUFFER_LENGTH_IN_BYTES = 500000;

        /**
         * @param signature
         * @param name
         * @param inputStreams
         *            a collection of streams
         */
        public ServiceLogResource(final String signature, final String name, final List<InputStream> inputStreams) {
            super(ServiceResourceType.LOG, signature, name);
            this.inputStreams = inputStreams;
            index = 0;
        }

        /**
         * Closes each stream through IoUtil.close; with a null list it does nothing.
         */
        public void delete() {
            if (inputStreams != null) {
                for (InputStream inputStream : inputStreams) {
                    IoUtil.close(inputStream);
                }
            }
        }

        /**
         * The byte order mark goes straight to outStream before the writer exists. The writer
         * wraps outStream in WrapButDontChainCloseOutputStream, so closing it at the end of
         * try-with-resources leaves the caller's stream open. Each chunk's bytes are decoded as
         * UTF-8 and re-encoded by the writer as UTF-8.
         */
        public void transfer(OutputStream outStream) throws Exception {
            LOG.info("Transferring service log resource: %s", this);

            IoUtil.writeOutputStream(ByteOrderMark.UTF_8.getBytes(), outStream);

            try (BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(new WrapButDontChainCloseOutputStream(outStream), StringUtil.UTF8))) {
                boolean stillFillingUpTheEntireBuffer = true;
                while (stillFillingUpTheEntireBuffer) {
                    final ServiceResourceChunk chunk = getChunk(BUFFER_LENGTH_IN_BYTES);
                    if (chunk.isFailure()) {
                        throw new Exception("Error transferring data from the service: " + chunk.getErrorMessage());
                    }

                    if (chunk.getData() != null && chunk.getData().length > 0) {
                        writer.write(new String(chunk.getData(), StandardCharsets.UTF_8));
                    }

                    // For example, streams totalling 1200000 bytes give chunks of 500000, 500000
                    // and 200000, and the short last chunk ends the loop.
                    stillFillingUpTheEntireBuffer = chunk.getBytes() >= BUFFER_LENGTH_IN_BYTES;
                }
                writer.flush();
            }
        }

        /**
         * first becomes false only after a read succeeds, so the first successful chunk is the one
         * marked first. Any Throwable closes every stream, is logged, and becomes a failure chunk
         * naming this resource's signature, so callers check isFailure rather than catch.
         */
        public ServiceResourceChunk getChunk(int length) {
            try {
                final ServiceResourceChunk chunk = getServiceResourceChunk(length);
                first = false;
                return chunk;
            } catch (Throwable t) {
                IoUtil.close(inputStreams.toArray(new InputStream[] {}));
                LOG.error(t, "Exception on getChunk [length: %d ]", length);
                return ServiceResourceChunk.makeFail("Error ServiceLogResource[%s] : %s", getSignature(), t.getMessage());
            }
        }

        /**
         * Fills one buffer of the requested length. It moves to the next stream whenever the
         * current one returns -1, so one chunk can span several streams. It stops when the buffer
         * is full or every stream is exhausted, closing each stream as it is passed.
         */
        private ServiceResourceChunk getServiceResourceChunk(int length) throws IOException {
            byte[] bytes = new byte[length];
            int currentOffset = 0;
            int remainingLength = length;
            while (remainingLength > 0 && index < inputStreams.size()) {
                int readLength = inputStreams.get(index).read(bytes, currentOffset, remainingLength);
                if (readLength == EOF) {
                    inputStreams.get(index++).close();
                } else {
                    currentOffset += readLength;
                    remainingLength -= readLength;
                }
            }

            // The array is copied only when the buffer is not full. A request of 500000 with
            // 200000 bytes read leaves remainingLength at 300000 and returns a 200000-byte copy,
            // while a full buffer is returned without copying.
            final int returnArraySize = bytes.length - remainingLength;
            final byte[] chunkByteArray = returnArraySize < bytes.length ? Arrays.copyOf(bytes, returnArraySize) : bytes;
            return new ServiceResourceChunk(chunkByteArray, returnArraySize, first);
        }
    }

    /**
     * Forwards writes to the wrapped stream but ignores close. This lets
     * ServiceLogResource.transfer close its writer without closing the caller's stream.
     */
    private static class WrapButDontChainCloseOutputStream extends FilterOutputStream {
        public WrapButDontChainCloseOutputStream(final OutputStream out) {
            super(out);
        }

        @Override
        public void close() {
            // Do nothing, so the wrapped stream stays open.
        }
    }

    /**
     * A successful chunk holds data and its byte count. getBytes equals the data length for chunks
     * built in this file. ServiceLogResource sets first on the chunk read before any earlier read
     * succeeded.
     */
    public static class ServiceResourceChunk implements Serializable {
        public ServiceResourceChunk(byte[] data, int bytes, boolean first) {
            this.data = data;
            this.bytes = bytes;
            this.first = first;
        }

        private static final long serialVersionUID = 2433888996896411132L;
        /**
         * Starts true; in this file, only makeFail sets it to false.
         */
        private boolean retrievedOk = true;

        private byte[] data;
        private int bytes;
        private boolean first;

        private String errorMessage;

        /**
         * Calling with no arguments still passes an empty array, so errMsg still goes through
         * String.format and any literal % in it must be escaped. Only an explicit null array skips
         * formatting. The result has null data, 0 bytes and first set to false.
         */
        public static ServiceResourceChunk makeFail(String errMsg, Object... args) {
            if (args != null) {
                errMsg = String.format(errMsg, args);
            }
            final ServiceResourceChunk chunk = new ServiceResourceChunk(null, 0, false);
            chunk.retrievedOk = false;
            chunk.errorMessage = errMsg;
            return chunk;
        }

        public byte[] getData() {
            return data;
        }

        public int getBytes() {
            return bytes;
        }

        public boolean isFirst() {
            return first;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public boolean isFailure() {
            return !retrievedOk;
        }

        @Override
        public String toString() {
            if (retrievedOk) {
                return String.format("ServiceResourceChunk[bytes=%s]", bytes);
            }
            return String.format("ServiceResourceChunk[failed, reason='%s'", errorMessage);
        }
    }
}
