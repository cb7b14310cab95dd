/*
 * Command-line converter from an MPEG transport stream file to an MP4 file. main reads the whole
 * source into memory, cuts it into 188-byte packets and feeds each one to a TsDecoder. The
 * decoder's callbacks register video and audio metadata with one shared Mp4IncrementalBuilder and
 * pass it each frame's index entry and payload. After the decoder is flushed, framesFinished
 * completes the media data and writes out everything the builder queued.
 */
package com.albenex.pss.util.mpegts;

import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.ByteBufferAtOffset;
import com.albenex.pss.util.mp4.FixupMdatAllocator;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.Mp4IncrementalBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;

public class TransportStreamReader {
	
	private static final Log LOG=Log.makeLog();

	/**
	 * Queued buffers are appended first; the fixup loop then writes each patch at its absolute
	 * offset, moving the channel position as it goes.
	 */
	private static void flushWriting(Mp4IncrementalBuilder pb, FileChannel ch) throws IOException {
		ByteBuffer bb;
		while ((bb=pb.poll())!=null) {
			ch.write(bb);
		}
		
		ByteBufferAtOffset bbAtOffset;
		while ((bbAtOffset=pb.pollFixup())!=null) {
			ch.position(bbAtOffset.offset);
			while (bbAtOffset.data.hasRemaining()) {
				ch.write(bbAtOffset.data);
			}
		}
	}
	
	/**
	 * Marks the media data complete before draining, so whatever the builder queues on completion
	 * goes out in this same flush.
	 */
	private static void framesFinished(Mp4IncrementalBuilder pb, FileChannel ch) throws IOException {
		pb.mdatComplete();
		flushWriting(pb, ch);
	}
	
	public static void main(String[] args) throws IOException {
		if (args.length!=2) {
			throw new IOException("Usage TransportStreamReader <Srcfile> <destfile>");
		}
		File src=new File(args[0]);
		File dest=new File(args[1]);
		
		if (!src.exists()) {
			throw new IOException(src+" not found");
		}
		
		// 90000 matches the 90 kHz clock of transport stream timestamps, so PTS differences serve
		// directly as MP4 times.
		Mp4IncrementalBuilder builder=new Mp4IncrementalBuilder(Mp4Builder.FileType.MP4, new FixupMdatAllocator(), 90000, false);
		
		TsDecoder decoder=new TsDecoder(new TsDecoder.TsDecoderListener() {
			@Override
			public TsDecoder.TsVideoStreamDecoderListener newVideoStream(VideoStreamMetadata videoMeta, long firstPts) {
				LOG.info("New stream: %s %s", videoMeta, firstPts);
				builder.setVideoMeta(videoMeta, 3600);
				
				return (pts, frame, idr) -> {
					// Times are taken relative to the stream's first PTS. With firstPts 126000, a
					// frame at 129600 is stored at 3600. The size is read before the buffer is
					// handed to addMdatData.
					builder.addVideoIndexEntry(pts-firstPts, frame.remaining(), 0, frame.remaining(), idr);
					builder.addMdatData(frame);
				};
			}
			
			@Override
			public TsDecoder.TsAudioStreamDecoderListener newAudioStream(AudioStreamMetadata audioMeta, long firstPts) {
				LOG.info("New stream: %s %s %s %s", audioMeta.codec, audioMeta.sampleRate, audioMeta.channels, firstPts);
				builder.setAudioMeta(audioMeta);
				return (pts, frame) -> {
					// Audio gets the same treatment against its own firstPts, so each stream
					// starts at 0.
					builder.addAudioIndexEntry(pts-firstPts, frame.remaining(), 0, frame.remaining());
					builder.addMdatData(frame);
				};
			}
		});
		
		LOG.info("Converting TS file %s to MP4 file %s", src, dest);
		
		try (FileOutputStream fos=new FileOutputStream(dest)) {
			FileChannel ch=fos.getChannel();
			
			byte[] bytes=Files.readAllBytes(src.toPath());
			int index=0;
			// A trailing run shorter than 188 bytes is ignored. A 1000-byte file yields 5 packets
			// (940 bytes) and drops 60.
			while (bytes.length-index>=188) {
				byte[] frameBytes=Arrays.copyOfRange(bytes, index, index+188);
				index+=188;
				decoder.decodeTsPacket(ByteBuffer.wrap(frameBytes));
			}
	
			// Flushing the decoder first lets any frames it still holds reach the builder before
			// the media data is closed.
			decoder.flush();
			framesFinished(builder, ch);
			ch.close();
		}
	}
}
