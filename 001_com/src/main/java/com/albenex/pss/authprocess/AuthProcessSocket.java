/*
 * Each frame is a 4-byte big-endian byte count followed by that many bytes of UTF-8 JSON, encoded
 * and decoded by one Gson instance. readMessage returns null when the stream ends before a full
 * frame arrives, and callers treat that as the peer closing. Both the manager and the child
 * process use this class, so each sendMessage on one side must be matched by a readMessage of the
 * same DTO type on the other.
 */
package com.albenex.pss.authprocess;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** A generic bi-directional conduit for DTO messages over a socket, sent as length-prefixed JSON. */
class AuthProcessSocket implements AutoCloseable {
	private Socket s;
	private InputStream sin;
	private OutputStream sout;
	private Gson gson;

	AuthProcessSocket(Socket s) throws IOException {
		this.s = s;
		gson = MetadataGsonBuilder.createSimpleGson();
		sin = s.getInputStream();
		sout = s.getOutputStream();
	}

	@Override
	public void close() {
		try {
			// Closing the socket also closes sin and sout.
			s.close();
		}
		catch (IOException e) {
			// IGNORED - we tried
		}
	}

	public void sendMessage(Object dto) throws IOException {
		String json = gson.toJson(dto);
		byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
		byte[] lenBytes = new byte[4];
		ByteBuffer bb = ByteBuffer.wrap(lenBytes);
		bb.order(ByteOrder.BIG_ENDIAN);
		// Counts encoded bytes, not characters: {"a":"é"} is 9 characters but 10 UTF-8 bytes.
		bb.putInt(jsonBytes.length);
		sout.write(lenBytes);
		sout.write(jsonBytes);
	}

	public <T> T readMessage(Class<T> cls) throws IOException {
		byte[] lenBytes = new byte[4];
		// A null return covers both a close between frames and a close partway through the length
		// prefix.
		if (!readAll(lenBytes))
			return (null);
		ByteBuffer bb = ByteBuffer.wrap(lenBytes);
		bb.order(ByteOrder.BIG_ENDIAN);
		int len = bb.getInt();
		byte[] jsonBytes = new byte[len];
		if (!readAll(jsonBytes))
			return (null);
		String json = new String(jsonBytes, StandardCharsets.UTF_8);
		return (gson.fromJson(json, cls));
	}

	private boolean readAll(byte[] bytes) throws IOException {
		for (int offset = 0; offset < bytes.length;) {
			// read may return fewer bytes than requested, so the loop repeats until the buffer is
			// full. A result of -1 means end of stream and ends the read with false.
			int read = sin.read(bytes, offset, bytes.length - offset);
			if (read <= 0)
				return (false);
			offset += read;
		}
		return (true);
	}
}
