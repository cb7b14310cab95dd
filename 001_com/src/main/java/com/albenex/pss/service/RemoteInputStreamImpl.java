/*
 * Lets a local InputStream be read remotely. The server-side object exports itself for RMI and
 * hands out chunks of up to 16384 bytes, with null marking the end of the data. toInputStream
 * wraps a remote stub back into an InputStream that fetches a new chunk only after the previous
 * one is used up.
 */
package com.albenex.pss.service;

import com.albenex.pss.manager.clientserver.RmiHelper;
import com.albenex.pss.util.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Arrays;

public class RemoteInputStreamImpl implements RemoteInputStream {
    /**
     * Transient, so the local stream is never serialised with the object.
     */
    private transient InputStream is;

    public RemoteInputStreamImpl(InputStream is) {
        this.is = is;
        RmiHelper.exportServerObject(this, null);
    }

    @Override
    public byte[] readChunk() throws RemoteException {
        try {
            byte[] data = new byte[16384];
            int bytesRead = is.read(data);
            if (bytesRead == -1)
                return null;
            // A full read returns the buffer itself. A shorter read, for example of 5000 bytes, is
            // trimmed to a 5000-byte copy so the caller sees only real data.
            if (bytesRead == data.length)
                return data;
            return Arrays.copyOf(data, bytesRead);
        }
        catch (IOException e) {
            throw new RemoteException("Error reading chunk", e);
        }
    }

    @Override
    public void close() throws RemoteException {
        IoUtil.close(is);
    }

    public static InputStream toInputStream(RemoteInputStream remoteStream) {
        return new InputStream() {
            byte[] chunk;
            int pos;
            boolean eof;

            @Override
            public int read() throws IOException {
                readMore();
                if (eof)
                    return -1;

                // Masked to 0-255 so that a byte value of -1 is not mistaken for end of stream.
                return chunk[pos++] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                readMore();
                if (eof)
                    return -1;

                // Copies across chunk boundaries until len bytes are moved or the data ends. For
                // example, len 20000 with a fresh 16384-byte chunk copies 16384 bytes, fetches the
                // next chunk and copies the remaining 3616. If the data ends partway, the partial
                // count is returned and -1 comes on the next call.
                int result = 0;
                while (true) {
                    int copyCount = Math.min(len, chunk.length - pos);
                    System.arraycopy(chunk, pos, b, off, copyCount);
                    pos += copyCount;
                    result += copyCount;

                    if (len == copyCount) {
                        // Copied everything
                        break;
                    }
                    else {
                        readMore();
                        if (eof)
                            break;

                        len -= copyCount;
                        off += copyCount;
                    }
                }

                return result;
            }

            @Override
            public void close() throws IOException {
                if (remoteStream != null) {
                    remoteStream.close();
                }
            }

            private void readMore() throws IOException {
                if (chunk == null || pos == chunk.length) {
                    // With no remote stream, the reader behaves as an empty stream.
                    if (remoteStream != null) {
                        chunk = remoteStream.readChunk();
                        pos = 0;
                        eof = (chunk == null);
                    }
                    else {
                        eof = true;
                    }
                }
            }
        };
    }
}
