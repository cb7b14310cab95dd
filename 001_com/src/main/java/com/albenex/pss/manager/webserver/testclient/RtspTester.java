/*
 * Connects to one RTSP URL as a client and takes its audio without transcoding, discarding every
 * frame, so only the stream's start and stop behaviour is exercised. main checks for a single
 * argument, builds a Netty event loop group and a CodecManager, parses the URI and hands all three
 * to run. run must build avStream before createAudioStreamReceiver, because the receiver is
 * registered on that stream and its stop callback uses it. When the stream reports it has stopped,
 * the receiver powers the stream off and schedules a process exit ten seconds later on the same
 * event loop group.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.ManagedAvStream;
import com.albenex.pss.avstream.RtspClientAvStream;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.AgcFilterGenerator;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.PlaybackSourceBitrateOptions;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.URI;
import java.time.Instant;
import java.util.concurrent.TimeUnit;

public class RtspTester {
	private final static Log LOG = Log.makeLog();
	private RtspClientAvStream avStream;
	private EventLoopGroup nettyEventLoopGroup;
	private CodecManager codecManager;
	private URI rtspUri;
	
	public RtspTester(EventLoopGroup nettyEventLoopGroup, CodecManager codecManager, URI rtspUri) {
		this.nettyEventLoopGroup = nettyEventLoopGroup;
		this.codecManager = codecManager;
		this.rtspUri = rtspUri;
	}
	
	/**
	 * Construct, configure, register the receiver and only then start, so the audio receiver is in
	 * place before the stream begins.
	 */
	void run() {
		avStream = new RtspClientAvStream(nettyEventLoopGroup, codecManager, rtspUri, "bob");
		
		//	We want audio only.
		avStream.setParameters(true, true, false, true, null);
		
		createAudioStreamReceiver();
		
		avStream.start();
	}
	
	void createAudioStreamReceiver() {
		// Anonymous subclass whose instance initializer sets the constraint fields: no video, and
		// audio is never transcoded.
		AvStreamConstraints constraints = new AvStreamConstraints() {
			{
				wantVideo = false;
				atranscode = Transcode.NEVER;
			}
		};
		
		// The wrapper pairs the callbacks with the constraints above before the pair is added to
		// the stream.
		AvStreamReceiverWrapper audioReceiver = new AvStreamReceiverWrapper(new AvStreamReceiver() {
			@Override
			public void streamStopped(String reason) {
				LOG.info("Stream stopped: %s", reason);
				// The stream is powered off at once, but the exit is delayed by ten seconds on the
				// shared event loop group; the exit status is 0 whatever the stop reason.
				avStream.setPowerMode(ManagedAvStream.PowerMode.OFF);
				nettyEventLoopGroup.schedule(() -> {
					LOG.info("Terminating...");
					System.exit(0);
				}, 10, TimeUnit.SECONDS);
			}
			
			@Override
			public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
				//	Ignore
			}
			
			@Override
			public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
				//	Ignore
			}

			@Override
			public void streamStarted(Instant streamEpoch) {
				//	Ignore
			}
			
			@Override
			public void streamStarting(RtspVideoStreamMetadata videoStreamMeta, RtspAudioStreamMetadata audioStreamMeta,
					AvStreamMetadata streamMeta) {
				//	Ignore
			}
		}, constraints);
		
		avStream.addStreamReceiver(audioReceiver);
	}
	
	public static void main(String []args) {
		// Exactly one argument, the RTSP URL, is accepted; any other count prints usage and exits
		// with status 1.
		if (args.length != 1) {
			System.out.println("RtspTester <rtsp-url>");
			System.exit(1);
		}
		
		String url = args[0];
		
		LOG.info("Starting RTSP test client for URL: %s", url);
		
		// This group drives the RTSP client and also runs the delayed exit scheduled in
		// streamStopped.
		NioEventLoopGroup eventLoopGroup = PssThreadUtil.newNioEventLoopGroup("events");

		//	Alert, hardwired stuff
		CodecManager codecManager = new CodecManager(1, OsUtil.getCodecServerExe(), OsUtil.getRedactionFontDir(), null, false, new PlaybackSourceBitrateOptions(false, 13000000), AgcFilterGenerator.getDefault(), true);
		
		URI uri;
		// URI.create throws IllegalArgumentException on bad syntax, which exits with status 2; the
		// return after System.exit lets the compiler see uri as assigned on the path that
		// continues.
		try {
			uri = URI.create(url);
		} catch (IllegalArgumentException e) {
			LOG.error(e, "Invalid URL provided: %s", url);
			System.exit(2);
			return;
		}
		
		RtspTester tester = new RtspTester(eventLoopGroup, codecManager, uri);
		tester.run();
	}
}
