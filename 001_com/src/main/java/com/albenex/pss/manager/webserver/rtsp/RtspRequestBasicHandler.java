/*
 * Answers RTSP requests by turning each request URI into an endpoint, an identifier and an
 * optional stream id. It checks the Require header and then finds or creates the session named by
 * the Session header. Endpoints are resolved lazily and cached; sessions get random ids, and each
 * map is guarded by its own monitor, with closes done outside the locks. Replies are
 * FutureRtspResponse objects, either complete at once or completed later from endpoint and session
 * callbacks. A timer on the shared executor runs expireSessions every 5 s, closing idle sessions
 * and tearing down endpoints that nothing uses any more.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.rtsp.datasource.InvalidRangeException;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSourceEndpoint;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransport;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Basic implementation of RtspRequestHandler.
 */
public class RtspRequestBasicHandler implements RtspRequestHandler {
	/**
	 * Content type of the DESCRIBE reply body, which carries the session description text.
	 */
	private static final String CONTENT_TYPE_SDP = "application/sdp";

	private static final Log LOG = Log.makeLog();

	/**
	 * Sessions untouched for 62,000 ms can expire; since the reaper runs every 5,000 ms, an idle
	 * session can last up to about 67 s after its last request.
	 */
	private static final int EXPIRE_TIME_MS = 1000 * (60 + 2);  // one minute plus a bit
	private static final int EXPIRE_CHECK_INTERVAL_MS = 5000;
	/**
	 * Upper bound on a parsed Speed header value, for example "40" becomes 10; playSpeedOverride
	 * bypasses it.
	 */
	private static final double MAX_PLAY_SPEED = 10; // really high speed controlled by RATE_CONTROL header
	/**
	 * Require tag that checkRequireHeader accepts only for endpoints reporting back channel
	 * support.
	 */
	public static final String RTSP_BACKCHANNEL_ID = "www.onvif.org/ver20/backchannel"; // defined by ONVIF
	/**
	 * Bit flags ORed into the int returned by checkRequireHeader; handleSetup tests
	 * FEAT_ONVIF_REPLAY.
	 */
	private static final int FEAT_ONVIF_REPLAY = 1;
	private static final int FEAT_RTSP_BACKCHANNEL = 2;
	
	/**
	 * Live sessions keyed by decimal session id; every read and write is synchronized on this map.
	 */
	private final Map<String, RtspSession<?>> sessions = new HashMap<>();
	private final Random random = new SecureRandom();
	/**
	 * Endpoint cache keyed "type/identifier", guarded by its own monitor rather than the sessions
	 * lock.
	 */
	private final Map<String, RtspEndpoint> endpoints = new HashMap<>();
	/**
	 * Endpoints seen by parseUri since the last reaper pass; being in here keeps an endpoint alive
	 * for that pass even with no sessions.
	 */
	private final HashSet<RtspEndpoint> touchedEndpoints = new HashSet<>();
	private final RtspEndpointResolver resolver;
	private final RtspAuthenticator authenticator;
	private final ScheduledExecutorService executor;
	private final CodecManager codecManager;

	private ScheduledFuture<?> reapTimer;

	/**
	 * When non-null, replaces any Speed header value, truncated to its int value.
	 */
	private Integer playSpeedOverride;

	private final boolean STREAM_TO_LINE_OUT;

	private RtspStreamLineOutPlayer lineOutPlayer;

	public RtspRequestBasicHandler(RtspGlobals rtsp, RtspEndpointResolver resolver) {
		this.resolver = resolver;
		// Without a configured authenticator, every request gets an anonymous identity carrying
		// the remote host address string, or null when no address is given.
		this.authenticator = rtsp.authenticator != null ? rtsp.authenticator : (httpMsg, remoteAddress, addIdentityRef, stream) -> RtspIdentity.anon(null, remoteAddress == null ? null : remoteAddress.getHostAddress());
		this.executor = rtsp.executor;
		this.codecManager = rtsp.codecManager;
		// Expiry starts with construction and keeps running until close() cancels it.
		this.reapTimer = rtsp.executor.scheduleAtFixedRate(this::expireSessions, EXPIRE_CHECK_INTERVAL_MS, EXPIRE_CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
		this.playSpeedOverride = rtsp.logic.getInitSettings().getRtspPlaySpeedOverride();
		this.STREAM_TO_LINE_OUT = rtsp.logic.getInitSettings().isRtspBackChannelLineOutEnabledForDev();
		if(STREAM_TO_LINE_OUT) {
			LOG.info("Enabled developer mode; will direct backchannel to line out");
			this.lineOutPlayer =new RtspStreamLineOutPlayer();
		}
	}

	public void close() {
		// Passing false lets a pass that is already running finish; no sessions or endpoints are
		// closed here.
		reapTimer.cancel(false);
	}

	/** {@inheritDoc} */
	@Override
	public FutureRtspResponse handleOptions(FullHttpRequest httpMsg) throws RtspRequestException {
		// OPTIONS never accepts onvif-replay, and a null endpoint makes a back channel requirement
		// fail too; a known Session header only refreshes that session's touch time.
		checkRequireHeader(httpMsg, false, null);
		UriBits bits = parseUri(httpMsg);
		if (bits != null) {
			getRtspSession(httpMsg, bits.endpoint, false, null);
		}
		HttpResponse response = success(httpMsg);
		response.headers().add(RtspHeaderNames.PUBLIC, "DESCRIBE,SETUP,PLAY,PAUSE,TEARDOWN,OPTION,GET_PARAMETER");
		return respond(response);
	}

	/** {@inheritDoc} */
	@Override
	public FutureRtspResponse handleDescribe(FullHttpRequest httpMsg, InetAddress localAddress, InetAddress remoteAddress) throws RtspRequestException {
		UriBits bits = parseUri(httpMsg);
		// DESCRIBE must name the whole presentation; a URI with a stream part gets 404.
		if  (bits == null || bits.streamId != null) {
			return error(httpMsg, RtspResponseStatuses.NOT_FOUND);
		} else {
			checkRequireHeader(httpMsg, false, bits.endpoint);
			// addIdentityRef is false here; only session creation in getRtspSession passes true.
			RtspIdentity ident = doAuth(httpMsg, remoteAddress, false, bits.identifier);
			// Identities with restricted permissions may only use endpoints that support security;
			// PLAY repeats this check.
			if (ident.hasRestrictedPermissions() && !bits.endpoint.supportsSecurity()) return error(httpMsg, RtspResponseStatuses.FORBIDDEN);
			FutureRtspResponse responseFuture = new FutureRtspResponse();
			// The endpoint answers through the callback; a null description completes the future
			// with a null response.
			bits.endpoint.getSessionDescription(localAddress, ident, sd -> {
				HttpResponse response = null;
				if (sd != null) {
					String sdp = sd.toString();
					LOG.info("SessionDescription %s: %s", bits.endpoint.getPath(), sdp);
					response = success(httpMsg, sdp);
					response.headers().add(RtspHeaderNames.CONTENT_TYPE, CONTENT_TYPE_SDP);
					String uri = httpMsg.uri();
					response.headers().add(RtspHeaderNames.CONTENT_BASE, uri.endsWith("/") ? uri : uri + "/"); // The trailing slash is important!  
				}
				responseFuture.respond(response);
			});
			return responseFuture;
		}
	}

	/** {@inheritDoc} */
	@Override
	public FutureRtspResponse handleSetup(FullHttpRequest httpMsg, RtspInterleavedChannel interleaveChannel, InetAddress remoteAddress) throws RtspRequestException {
		UriBits bits = parseUri(httpMsg);
		// SETUP needs a stream part in the URI.
		if  (bits == null || bits.streamId == null) {
			return error(httpMsg, RtspResponseStatuses.NOT_FOUND);
		} else {
			RtspEndpoint endpoint = bits.endpoint;
			RtpPacketizer.RtpMode rtpMode = RtpPacketizer.RtpMode.NORMAL;
			// onvif-replay is accepted only when the endpoint supports it, and then switches the
			// packetizer to ONVIF playback mode.
			int features = checkRequireHeader(httpMsg, endpoint.supportsOnvifReplay(), endpoint);
			if ((features & FEAT_ONVIF_REPLAY) != 0) rtpMode = RtpPacketizer.RtpMode.ONVIF_PLAYBACK;
			// Without a Session header this authenticates and creates a session; with one, the
			// session must belong to this endpoint, otherwise null leads to 454.
			RtspSession<?> session = getRtspSession(httpMsg, endpoint, true, remoteAddress);
			if (session == null) {
				return error(httpMsg, RtspResponseStatuses.HEADER_FIELD_NOT_VALID);
			}
			RtspStream stream = session.findStream(bits.streamId);
			
			// The same stream cannot be set up twice in one session.
			if(stream != null) {
				return error(httpMsg, RtspResponseStatuses.METHOD_NOT_VALID);
			}
			String transportsHeader = httpMsg.headers().get(RtspHeaderNames.TRANSPORT);
			LOG.info("Transport: %s", transportsHeader);
			RtspTransport transports = RtspTransport.parse(transportsHeader);
			// Takes the first scheme, in the client's order, that the endpoint supports.
			RtspTransportScheme transport = selectTransport(transports, endpoint);
			if (transport == null) {
				return error(httpMsg, RtspResponseStatuses.HEADER_FIELD_NOT_VALID);
			} else {
				FutureRtspResponse responseFuture = new FutureRtspResponse();
				// The reply is sent only when the session hands the stream to the consumer.
				session.setupStream(bits.streamId, transport, interleaveChannel, remoteAddress, rtpMode, createRtspStreamConsumer(httpMsg, interleaveChannel, session, responseFuture));
				return responseFuture;
			}
		}
	}

	/**
	 * A null stream from the session means setup failed and yields 400; otherwise the stream is
	 * wired up and answered with 200.
	 */
	private Consumer<RtspStream> createRtspStreamConsumer(FullHttpRequest httpMsg, RtspInterleavedChannel interleaveChannel, RtspSession<?> session, FutureRtspResponse responseFuture) {
		return rtspStream -> {
			if(rtspStream == null) {
				responseFuture.respond(errorResponse(httpMsg, RtspResponseStatuses.BAD_REQUEST));
			} else {
				createListenerAndRespond(httpMsg, interleaveChannel, session, responseFuture, rtspStream);
			}
		};
	}

	private void createListenerAndRespond(FullHttpRequest httpMsg, RtspInterleavedChannel interleaveChannel, RtspSession<?> session, FutureRtspResponse responseFuture, RtspStream rtspStream) {
		// Back channel streams receive media from the client, so they get a depacketizer listener
		// to consume it.
		if(rtspStream instanceof RtspDataSourceEndpoint.BackChannelStream) {
			RtspDataSourceEndpoint.BackChannelStream backChannelStream = (RtspDataSourceEndpoint.BackChannelStream) rtspStream;
			addBackchannelListener(session, responseFuture, backChannelStream);
		}
		// RTP for interleaved streams shares the RTSP TCP connection, so closing that channel
		// kills the whole session.
		if(rtspStream.isInterleaved()) interleaveChannel.onClose().addListener(v -> killSession(session)); 
		responseFuture.respond(successResponseWithHeaders(httpMsg, session, rtspStream));
	}

	private void addBackchannelListener(RtspSession<?> session, FutureRtspResponse responseFuture, RtspDataSourceEndpoint.BackChannelStream backChannelStream) {
		// Listener name is derived from the session id, e.g. "rtsp-backchannel-12345".
		BackstreamRtpDepacketizerListener listener = new BackstreamRtpDepacketizerListener("rtsp-backchannel-"+session.getSessionId(), session, responseFuture, executor, codecManager);
		if(STREAM_TO_LINE_OUT) {
			listener.setDevLineOut(new RtspStreamLineOutPlayer());
		}
		backChannelStream.setListener(listener );		
	}

	private HttpResponse successResponseWithHeaders(FullHttpRequest httpMsg, RtspSession<?> session, RtspStream rtspStream) {
		HttpResponse response;
		response = success(httpMsg);
		// The Session header gives the client the id it must send on PLAY, PAUSE and TEARDOWN;
		// Transport reports what the stream accepted.
		response.headers().add(RtspHeaderNames.SESSION, session.getSessionId());
		response.headers().add(RtspHeaderNames.TRANSPORT, rtspStream.getResponseTransport());
		return response;
	}

	/** {@inheritDoc} */
	@Override
	public FutureRtspResponse handleTeardown(FullHttpRequest httpMsg) throws RtspRequestException {
		UriBits bits = parseUri(httpMsg);
		if (bits == null) return error(httpMsg, RtspResponseStatuses.NOT_FOUND);
		checkRequireHeader(httpMsg, false, bits.endpoint);
		RtspSession<?> session = getRtspSession(httpMsg, bits.endpoint, false, null);
		if (session != null) {
			// A stream URI removes and closes just that stream, and the session dies only when its
			// last stream is gone; an aggregate URI kills the session outright.
			if (bits.streamId != null) {
				RtspStream stream = session.findStream(bits.streamId);
				if (stream != null) {
					session.removeStream(stream);
					stream.close();
				}
				if (session.getStreams().isEmpty()) killSession(session);
			} else {
				killSession(session);
			}
		}
		// Replies 200 even when no session matched.
		return respond(success(httpMsg));
	}

	/**
	 * The session is removed under the lock and closed outside it; the null check means repeated
	 * kills, such as TEARDOWN followed by the channel close listener, close it only once.
	 */
	private void killSession(RtspSession<?> session) {
		// The session is closed outside the lock.
		RtspSession<?> killSession;
		synchronized(sessions) {
			killSession = sessions.remove(session.getSessionId());
		}
		if (killSession != null) {
			try {
				LOG.info("killing session %s", session.getSessionId());
				killSession.close();
			} catch (IOException e) {
				LOG.error(e, "Error destroying RTSP session");
			}
		}
	}

	/**
	 * The session list is snapshotted under the lock and killed afterwards, because killSession
	 * takes the same lock itself.
	 */
	private void tearDownEndpoint(RtspEndpoint endpoint) {
		// Close any sessions associated with this endpoint. 
		List<RtspSession<?>> sessions;
		synchronized(this.sessions) {
			sessions = this.sessions.values().stream().filter(session -> session.getEndpoint().equals(endpoint)).collect(Collectors.toList());
		}	
		for(RtspSession<?> session: sessions) {
			killSession(session);
		}
		// Now close the endpoint itself. 
		try {
			endpoint.close();
		} catch (IOException e) {
			LOG.error(e, "Failed to close endpoint %s", endpoint.getPath());
		}
	}

	/** {@inheritDoc} */
	@Override
	public FutureRtspResponse handlePlay(FullHttpRequest httpMsg) throws RtspRequestException {
		UriBits bits = parseUri(httpMsg);
		if (bits == null) return error(httpMsg, RtspResponseStatuses.NOT_FOUND);
		// PLAY applies only to the whole presentation, never to a single stream.
		if (bits.streamId != null) return error(httpMsg, RtspResponseStatuses.AGGREGATE_OPERATION_NOT_ALLOWED);
		checkRequireHeader(httpMsg, bits.endpoint.supportsOnvifReplay(), bits.endpoint);
		RtspSession<?> session = getRtspSession(httpMsg, bits.endpoint, false, null);
		// A missing, unknown or mismatched session gives 454.
		if (session == null) return error(httpMsg, RtspResponseStatuses.HEADER_FIELD_NOT_VALID);
		
		// If the user is not privileged enough to access this endpoint, we must disallow the play. 
		RtspIdentity ident = session.getIdentity();
		if (ident.hasRestrictedPermissions() && !bits.endpoint.supportsSecurity()) {
			return error(httpMsg, RtspResponseStatuses.FORBIDDEN);
		}
		
		HttpResponse response = success(httpMsg);
		String rangeStr = httpMsg.headers().get(RtspHeaderNames.RANGE);
		RtspRange range = RtspRange.fromString(rangeStr);
		// Passthrough sessions get RTP-Info from upstream and relay it unchanged; Speed, Session
		// and Range headers are not added on this path.
		if (session instanceof RtspPassthroughSession) {
			// Special case for passthrough sessions: the RTP-Info is passed back to us, so we just send it back to
			// the client. 
			FutureRtspResponse future = new FutureRtspResponse();
			RtspPassthroughSession<?> passthrough = (RtspPassthroughSession<?>) session;
			passthrough.play(range, rtpInfo -> {
				LOG.info("Passthrough RTP-info: %s", rtpInfo);
				response.headers().add(RtspHeaderNames.RTP_INFO, rtpInfo);
				future.respond(response);
			});
			return future;
		}
		String speedStr = httpMsg.headers().get(RtspHeaderNames.SPEED);
		double speed = 1;
		try {
			if (speedStr != null) {
				// Applies only when a Speed header exists: "2.5" gives 2.5, "40" gives 10, and an
				// override of 3 gives 3 whatever was sent; unparsable text leaves 1.
				speed = playSpeedOverride == null ? Math.min(Double.parseDouble(speedStr), MAX_PLAY_SPEED) : playSpeedOverride.intValue(); 
			}
		} catch (NumberFormatException e) {}
		// Rate-Control: no sets speed to 1,000,000, overriding any Speed header.
		if (StringUtil.areEqual("no", httpMsg.headers().get("Rate-Control"))) {
			// If rate control is off, then the server should return data at the fastest deliverable rate. 
			speed = 1000000;
		}
		int cseq;
		try {
			// A missing or non-numeric CSeq makes parseInt throw NumberFormatException, so cseq
			// becomes 0.
			cseq = Integer.parseInt(httpMsg.headers().get(RtspHeaderNames.CSEQ));
		} catch (NumberFormatException e) {
			cseq = 0;
		}
		try {
			FutureRtspResponse futureResponse = new FutureRtspResponse();
			// play may throw InvalidRangeException synchronously, which becomes 457; otherwise the
			// reply is built in the callback.
			session.play(range, speed, cseq, ident, playedRange -> {
				// Strip the default RTSP port from the presentation URL. 
				String presentationUrl = httpMsg.uri().replace(":554/", "/");
				String rtpInfo = RtspRtpInfo.fromStreams(presentationUrl, session.getStreams()).toRtpHeader();
				response.headers().add(RtspHeaderNames.SESSION, session.getSessionId());
				// A Range header is sent only when the session reports a played range; null means
				// the session resumed.
				if (playedRange != null) {
					LOG.info("Play: %s %s -> %s, RTP-Info: %s", rangeStr, RtspRange.fromString(rangeStr), playedRange, rtpInfo);
					response.headers().add(RtspHeaderNames.RANGE, playedRange);
				} else {
					LOG.info("Play: no-range attempting to resume");
				}
				response.headers().add(RtspHeaderNames.RTP_INFO, rtpInfo);
				futureResponse.respond(response);
			});
			return futureResponse;
		} catch (InvalidRangeException e) {
			return error(httpMsg, RtspResponseStatuses.INVALID_RANGE);
		}
	}

	/** {@inheritDoc} */
	@Override
	public FutureRtspResponse handlePause(FullHttpRequest httpMsg) throws RtspRequestException {
		UriBits bits = parseUri(httpMsg);
		if (bits == null) return error(httpMsg, RtspResponseStatuses.NOT_FOUND);
		checkRequireHeader(httpMsg, false, bits.endpoint);
		// The Require header is checked before the stream part, so an unsupported requirement is
		// reported ahead of the aggregate error.
		if (bits.streamId != null) return error(httpMsg, RtspResponseStatuses.AGGREGATE_OPERATION_NOT_ALLOWED);
		RtspSession<?> session = getRtspSession(httpMsg, bits.endpoint, false, null);
		if (session == null) return error(httpMsg, RtspResponseStatuses.HEADER_FIELD_NOT_VALID);
		FutureRtspResponse responseFuture = new FutureRtspResponse();
		// 200 is sent only after the session signals that pausing finished.
		session.pause(() -> responseFuture.respond(success(httpMsg)));
		return responseFuture;
	}

	/** {@inheritDoc} */
	@Override
	public FutureRtspResponse handleGetParameter(FullHttpRequest httpMsg) throws RtspRequestException {
		UriBits bits = parseUri(httpMsg);
		if (bits == null) return error(httpMsg, RtspResponseStatuses.NOT_FOUND);
		checkRequireHeader(httpMsg, false, bits.endpoint);
		// Serves as a keep-alive: a known Session header refreshes the session's touch time, and
		// the reply is always 200.
		getRtspSession(httpMsg, bits.endpoint, false, null);
		return respond(success(httpMsg));
	}

	/**
	 * Check the "Require" header for any unsupported features.  throw an RtspRequestException, if any unsupported feature is found. 
	 * @param httpMsg
	 * @param supportsOnvifSeek true if this endpoint supports ONVIF replays.  If the "Require: onvif-replay" header is found, 
	 * and this argument is false, and RtspRequestException will be raised.
	 * @throws RtspRequestException if "onvif-replay" is present when supportsOnvifSeek is false.  
	 */
	int checkRequireHeader(FullHttpRequest httpMsg, boolean supportsOnvifSeek, RtspEndpoint endpoint) throws RtspRequestException {
		int features = 0;
		// Headers can legally have multiple values separated by a comma, so we must split up on comma. 
		for(String requiredList: httpMsg.headers().getAll(RtspHeaderNames.REQUIRE)) {
			for(String requiredEntry: requiredList.split(",")) {
				String required = requiredEntry.trim();
				if (StringUtil.isEmpty(required)) continue;
				switch(required) {
				case "onvif-replay":
					if (supportsOnvifSeek) {
						features |= FEAT_ONVIF_REPLAY;
					} else {
						throwUnsupportedFeature(required);
					}
					break;
				case RTSP_BACKCHANNEL_ID:
					if (endpoint != null && endpoint.supportsRtspBackChannel()) {
						features |= FEAT_RTSP_BACKCHANNEL;
						endpoint.setBackChannelRequested(true);
					} else {
						throwUnsupportedFeature(required);
					}
					break;
				default:
					throwUnsupportedFeature(required);
					break;
				}				
			}
		}
		return features;
	}

	private void throwUnsupportedFeature(String required) throws RtspRequestException {
		// The Unsupported header names the rejected token, and the exception carries this response
		// back to the caller.
		HttpResponse response = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, RtspResponseStatuses.OPTION_NOT_SUPPORTED, Unpooled.EMPTY_BUFFER);
		response.headers().set(RtspHeaderNames.UNSUPPORTED, required);
		throw new RtspRequestException(response);
	}

	record UriBits(RtspEndpoint endpoint, String identifier, String streamId) {
	}

	private UriBits parseUri(FullHttpRequest httpMsg) {
		try {
			URI uri = new URI(httpMsg.uri());
			// "/live/cam1/stream=0" splits into ["", "live", "cam1", "stream=0"]; trailing empty
			// strings are dropped, so "/live/cam1/" gives three elements and is treated like no
			// stream part.
			String bits[] = uri.getPath().split("/");
			if (bits.length < 3 || bits.length > 4) return null;
			String identifier = bits[2];
			RtspEndpoint endpoint;
			synchronized (endpoints) {
				// The identifier gets passed down to the `resolver` which returns RtspEndpoint instances
				endpoint = findRtspEndpoint(bits[1], identifier);
				if (endpoint == null) {
					return null;
				}
				// Marks the endpoint as in use, so the reaper keeps it through its next pass.
				touchedEndpoints.add(endpoint);
			}
			String stream = null;
			if (bits.length == 4) {
				String streamSpec = bits[3];
				// "stream=0" gives "0", a bare "trackA" gives "trackA", while "track=0" or "a=b=c"
				// make the whole URI invalid.
				bits = streamSpec.split("=");
				if (bits.length == 1) {
					stream = streamSpec;
				} else if (bits.length != 2 || !StringUtil.areEqual(bits[0], "stream")) {
					return null;
				} else {
					stream = bits[1];
				}
			}
			return new UriBits(endpoint, identifier, stream);
		} catch (URISyntaxException e) {
			// A malformed URI returns null, which callers turn into 404.
			LOG.info("Invalid URI %s", httpMsg.uri());
			return null;
		}
	}

	/**
	 * Looks up an already existing video endpoint for the identifier; never creates a new endpoint.
	 * @param identifier camera identifier
	 * @return if so, the found endpoint; if not, NULL.
	 */
	private RtspEndpoint findExistingVideoEndpoint(String identifier) {
		RtspEndpoint ep = null;
		// Runs under the endpoints lock from parseUri; checks each codec's output path in enum
		// order and returns the first cached match.
		for(Settings.RtspVideoCodec codec : Settings.RtspVideoCodec.values()) {
			ep = endpoints.get(VideoManagerRtspEndpoints.getOutputPath(codec, identifier, false));
			if(ep != null) break; // found it
		}
		
		return ep;
	}

	private RtspEndpoint findRtspEndpoint(String type, String identifier) {
		// This type only reuses a cached video endpoint, never calls the resolver and never adds
		// to the cache.
		if(StringUtil.areEqual(type, "output-audio-no-create")) {
			return findExistingVideoEndpoint(identifier);
		}
		// The resolver is called only on a cache miss; a null result is not cached, so an
		// unresolvable path is retried on every request.
		String key = type + "/" + identifier;
		RtspEndpoint ep = endpoints.get(key);
		if (ep == null) {
			ep = resolver.resolveEndpoint(type, identifier);
			if (ep != null) endpoints.put(key, ep);
		}
		return ep;
	}

	private RtspSession<?> getRtspSession(FullHttpRequest httpMsg, RtspEndpoint endpoint, boolean allowCreate, InetAddress remoteAddress) throws RtspRequestException {
		String sessionId = httpMsg.headers().get(RtspHeaderNames.SESSION);
		RtspSession<?> session;
		synchronized(sessions) {
			if (sessionId != null) {
				session = sessions.get(sessionId);
				// An unknown id returns null, and so does a session bound to another endpoint;
				// callers answer both with 454.
				if (session != null && session.getEndpoint() != endpoint) return null;
				if (session != null) session.touch();
			} else {
				// A new session is created only when allowed (SETUP) and no Session header was
				// sent.
				if (!allowCreate) return null;
				UriBits bits = parseUri(httpMsg);
				// Authentication runs while the sessions lock is held, using the identifier parsed
				// again from the URI.
				RtspIdentity identity = doAuth(httpMsg, remoteAddress, true, bits != null ? bits.identifier : null);
				// Ids are non-negative ints below Integer.MAX_VALUE in decimal, redrawn until
				// unused.
				do {
					sessionId = "" + random.nextInt(Integer.MAX_VALUE);
				} while (sessions.containsKey(sessionId));
				LOG.info("created new session %s", sessionId);
				session = endpoint.createSession(sessionId, identity);
				sessions.put(sessionId, session);
			}
		}
		return session;
	}

	private RtspIdentity doAuth(FullHttpRequest httpMsg, InetAddress remoteAddress, boolean addIdentityRef, String stream) throws RtspRequestException {
		return authenticator.authenticate(httpMsg, remoteAddress, addIdentityRef, stream);
	}

	private RtspTransportScheme selectTransport(RtspTransport transports, RtspEndpoint endpoint) {
		for (RtspTransportScheme transport : transports.getSchemes()) {
			if (endpoint.supportTransportScheme(transport)) {
				// Clear the mode and always set "play".
				transport.getMode().clear();
				transport.mode(RtspMethods.PLAY);
				return transport;
			}
		}
		return null;
	}

	private void expireSessions() {
		ArrayList<RtspSession<?>> expiredSessions = new ArrayList<>();
		HashSet<RtspEndpoint> deadEndpoints; 
		synchronized (endpoints) {
			// Iterate through all the endpoints that were active at the beginning of the session reaper loop.  As
			// we find sessions associated with an endpoint, we'll remove those from this list.
			deadEndpoints = new HashSet<>(endpoints.values());
		}
		synchronized(sessions) {
			long lastTouchExpireTime = System.currentTimeMillis() - EXPIRE_TIME_MS;
			Iterator<RtspSession<?>> it = sessions.values().iterator();
			while (it.hasNext()) {
				RtspSession<?> session = it.next();
				// Sessions whose canExpire is false never expire here, and they keep their
				// endpoint alive.
				if (session.canExpire() && session.getLastTouchTime() < lastTouchExpireTime) {
					it.remove();
					expiredSessions.add(session);
				} else {
					deadEndpoints.remove(session.getEndpoint());
				}
			}
		}
		// Expired sessions are closed outside the sessions lock.
		for (RtspSession<?> expiredSession : expiredSessions) {
			try {
				LOG.info("Expired RTSP session %s", expiredSession.getSessionId());
				expiredSession.close();
			} catch (IOException e) {
				LOG.error(e, "Error destroying RTSP session");
			}
		}
		synchronized(endpoints) {
			// Clearing touchedEndpoints makes each pass judge a fresh interval: an endpoint used
			// by DESCRIBE but never SETUP survives the next pass and is removed one pass later, 5
			// to 10 s on.
			deadEndpoints.removeAll(touchedEndpoints);
			touchedEndpoints.clear();
			// Endpoints leave the cache under the lock and are torn down outside it, so a later
			// request for the same path gets a new endpoint from the resolver.
			endpoints.values().removeAll(deadEndpoints);
		}
		for (RtspEndpoint ep: deadEndpoints) {
			tearDownEndpoint(ep);
		}
		LOG.trace("RTSP server stats:  session=%s, endpoints=%s",  sessions.size(), endpoints.size());
	}

	/**
	 * 200 with an empty body, built through errorResponse.
	 */
	private static HttpResponse success(FullHttpRequest httpMsg) {
		return errorResponse(httpMsg, RtspResponseStatuses.OK);
	}
	
	private static FutureRtspResponse error(FullHttpRequest httpMsg, HttpResponseStatus status) {
		return respond(errorResponse(httpMsg, status));
	}
	
	private static FutureRtspResponse respond(HttpResponse response) {
		return new FutureRtspResponse(response);
	}

	private static HttpResponse errorResponse(FullHttpRequest httpMsg, HttpResponseStatus status) {
		// Responses always use RTSP/1.0.
		return new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, status, Unpooled.EMPTY_BUFFER);
	}

	private static HttpResponse success(FullHttpRequest httpMsg, String content) {
		// The body bytes are the UTF-8 encoding of the description text.
		byte[] contentBytes = content.getBytes(StandardCharsets.UTF_8);
		ByteBuf contentByteBuf = Unpooled.wrappedBuffer(contentBytes);
		return new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, RtspResponseStatuses.OK, contentByteBuf);
	}
}
