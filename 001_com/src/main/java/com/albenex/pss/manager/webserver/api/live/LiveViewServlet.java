/*
 * Serves the live-view WebSocket endpoint: it configures the Jetty factory, then for each upgrade
 * request splits the path info on "/" and chooses a branch by the second element. Before
 * branching, maybeRejectBasedOnFunction checks that the address accepts the needed function, and
 * getPlayerCapabilities reads the codec parameter. The device and user branches check the visit's
 * rights, build a LiveViewAvStreamContext and wrap it in a socket via getStream. The
 * albenex-stream branch hands the id to the live stream manager. Every failed check returns null,
 * so no socket is created.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.avstream.SimpleLiveViewAvStream;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.AvStreamBackChannelGroup;
import com.albenex.pss.manager.logic.device.stream.LiveStreamManager;
import com.albenex.pss.manager.logic.device.stream.StreamAllowedActions;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.PssWebUtil;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

import org.eclipse.jetty.websocket.core.WebSocketExtensionRegistry;
import org.eclipse.jetty.websocket.core.server.WebSocketServerComponents;
import org.eclipse.jetty.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;

/**
 * Accepts live-view WebSocket upgrades and picks a stream from the path:
 * /device/{id}/{x}/{video|audio}, /user/{id}/{video|audio} or /albenex-stream/{id}.
 */
public class LiveViewServlet extends JettyWebSocketServlet {
	
	private static final String ALBENEX_STREAM = "albenex-stream";
	private static final Log LOG = Log.makeLog();
	private static final long serialVersionUID = -1310639407167938558L;
	private Logic logic;
	
	/**
	 * Media Source Extensions are reported only when the request carries a non-empty codec
	 * parameter and the init settings enable the MSE player; otherwise the fixed default codec
	 * string is used, so the codec in the result is never empty.
	 */
	public static LiveViewPlayerCapabilities getPlayerCapabilities(HttpServletRequest request, Logic logic) {
		
		final String codecString = request.getParameter("codec");
		final boolean hasMediaSourceExtensions = !StringUtil.isEmpty(codecString) && logic.getInitSettings().useMsePlayer();	
		return new LiveViewPlayerCapabilities(hasMediaSourceExtensions, hasMediaSourceExtensions ? codecString : "avc1.420016");
	}

    @Override
    public void configure(JettyWebSocketServletFactory factory) {
        
        // Remove all installed extensions
        final WebSocketExtensionRegistry registry = WebSocketServerComponents.getWebSocketComponents(getServletContext()).getExtensionRegistry();
        // The names are copied into a new list first, because unregistering while iterating the
        // registry's own collection would change it mid-loop; afterwards no WebSocket extension
        // can be negotiated.
        new ArrayList<>(registry.getAvailableExtensionNames()).forEach(registry::unregister);
    	
        // A socket with no traffic for 5 seconds is closed; both the output buffer and binary
        // messages are capped at 1,000,000 bytes.
        factory.setIdleTimeout(Duration.ofMillis(5 * 1000));
        factory.setOutputBufferSize(1000000);
        factory.setMaxBinaryMessageSize(1000000);
        
        factory.setCreator(new JettyWebSocketCreator() {

        	@Override
            public Object createWebSocket(JettyServerUpgradeRequest request, JettyServerUpgradeResponse resp) {
        		
        		final HttpServletRequest httpRequest = request.getHttpServletRequest();
                final String path = httpRequest.getPathInfo();
                // Path info starts with "/", so bits[0] is empty: "/device/abc/x/video" gives 5
                // elements with the type at bits[4], and bits[3] is never read; "/user/42/audio"
                // gives 4. String.split drops trailing empty strings, so a trailing slash does not
                // change the count.
                final String[] bits = path.split("/");
        		// This check runs before any lookup, so an address without the required function
        		// gets the 404 and never reaches device or user code.
        		if (maybeRejectBasedOnFunction(bits, httpRequest, resp)) {
        			return null;
        		}
        		// Calling getLogic here also fills the cached field that getStream reads later, so
        		// this call must come before getStream.
        		final Logic logic = getLogic();
        		final LiveViewPlayerCapabilities playerCapabilities = LiveViewServlet.getPlayerCapabilities(httpRequest, logic);
                
                try {
	        		if (bits.length >= 2) {
	        			switch (bits[1]) {
		        			case "device":
		        				if (bits.length == 5) {
		                            final String didPathElement =  bits[2];
		                            final String streamTypePathElement = bits[4];
			                		// The device id may be percent-encoded in the path, so it is
			                		// decoded before the lookup.
			                		final String did = URLDecoder.decode(didPathElement, StandardCharsets.UTF_8);
			                		final DeviceController dc = logic.deviceLogic().findDeviceController(did);
			                		if (dc == null) {
			                			LOG.info("No device found");
			                			return null;
			                		} else {
		                    			final PssVisit visit = PssVisit.get(httpRequest, true, false);
		                    			if (visit == null || !new DeviceAllowedActions(dc, visit).allowViewLiveNowOrEver()) {
		                    				LOG.trace("No permission to view device live");
		                    				return null;
		                    			} else {
					                		final Boolean video = decodeVideo(streamTypePathElement);
					                		if (video != null) {
					                			
					                			final LiveStreamManager liveStreamManager = logic.deviceLogic().getLiveStreamManager();
												final LiveViewAvStream stream = liveStreamManager.getDeviceLiveViewStream(did, visit, StreamAllowedActions.StreamType.LIVEVIEW);
												if (stream != null) {
													final AuditSession auditSession = AuditSession.from(visit.getAuditEntryUser(), httpRequest);
								        			// A back-channel group is fetched only for audio
								        			// sockets; video sockets get null.
								        			final AvStreamBackChannelGroup backChannelGroup = video ? null : liveStreamManager.getDeviceBackChannelStreamGroup(did);
													final LiveViewAvStreamContext streamContext = new LiveViewAvStreamContext(liveStreamManager.getExecutor(), logic.getCodecManager(), stream, backChannelGroup);	    		                			
						                			// A null stream from the manager falls through to
						                			// the break and the generic rejection below.
						                			return getStream(path, streamContext, video, playerCapabilities, "Device", auditSession);
												}
					                		}
		                    			}
			                		}
		        				}
		        				break;
		        			case "user":
		        				if (bits.length == 4) {
		                            final String userIdPathElement =  bits[2];
		                            final String streamTypePathElement = bits[3];
					                // A non-numeric id throws NumberFormatException here, which
					                // the catch below turns into the same rejection as an unknown
					                // path.
					                final long userId = Long.parseLong(userIdPathElement);
					                final PssUserOrGroup operator = logic.userAndGroupLogic().getPssUser(userId);
					                if (operator == null) {
					                	LOG.info("No user found");
					                	return null;
					        		} else {
						    			final PssVisit visit = PssVisit.get(httpRequest, true, false);
						    			// Any one of the three live-view permissions is enough;
						    			// this branch does not check which user the visit may see.
						    			if (visit == null 
						    					|| !(visit.hasPermission(PssPermission.RECORDER_VIEW_LIVE_ALL) 
						    							|| visit.hasPermission(PssPermission.RECORDER_VIEW_LIVE_OWNED)
						    							|| visit.hasPermission(PssPermission.RECORDER_VIEW_LIVE_SUPERVISED))) {
						    				LOG.trace("No permission to view user live");
						    				return null;
						    			} else {
					                		final Boolean video = decodeVideo(streamTypePathElement);
					                		if (video != null) {
					                			final LiveViewAvStream stream =
					                					new SimpleLiveViewAvStream(logic.deviceLogic().getLiveStreamManager().getOperatorStream(userId, visit, StreamAllowedActions.StreamType.LIVEVIEW));
												final AuditSession auditSession = AuditSession.from(visit.getAuditEntryUser(), httpRequest);
												// Operator streams run without an executor, codec
												// manager or back channel, unlike device streams.
												final LiveViewAvStreamContext streamContext = new LiveViewAvStreamContext(null, null, stream, null);	    		                			
					                			return getStream(path, streamContext, video, playerCapabilities, "User", auditSession);
					                		}
						    			}
					        		}
		        				}
		        				break;
		        			case ALBENEX_STREAM:
		        				if (bits.length == 3) {
			                        final String idPathElement =  bits[2];
				               	 	// The manager's result is returned as the socket without a
				               	 	// visit check here; maybeRejectBasedOnFunction has already
				               	 	// required the DEVICE function for this path.
				               	 	return logic.deviceLogic().getLiveStreamManager().acceptAlbenexStream(idPathElement);
		        				}
		        				break;
	        			}
	        		}

	                LOG.info("Rejected liveView WS for path %s", path);
	                return null;
                } catch (NumberFormatException e) {
		    		
	                LOG.info("Rejected liveView WS for path %s", path);
	                return null;
                }
        	}
        	
        	// Returns true for "video", false for "audio" and null for anything else; callers
        	// treat null as a rejection.
        	private Boolean decodeVideo (final String str) {
        		switch (str) {
        			case "video"	: return true;
        			case "audio" 	: return false;
        			default			: return null;
        		}
        	}
        });
    }

	protected boolean maybeRejectBasedOnFunction(String[] pathBits, HttpServletRequest httpRequest, JettyServerUpgradeResponse resp) {
		final WebServerConfig.AddressFunction requiredFunction;
		// Only albenex-stream paths need the DEVICE function; every other path, including ones
		// that are rejected later, needs WEB.
		if (pathBits.length >= 2 && pathBits[1].equals(ALBENEX_STREAM)) {
			requiredFunction = WebServerConfig.AddressFunction.DEVICE;
		} else {
			requiredFunction = WebServerConfig.AddressFunction.WEB;
		}
		
		if (!PssWebUtil.getAllowedFunctions(httpRequest).contains(requiredFunction)) {
			try {
				// An IOException while sending the 404 is ignored and the method still returns
				// true, so the upgrade is refused either way.
				resp.sendError(404, "");
			} catch (IOException e) {
			}
			return true;
		}
		return false;
	}

	private LiveViewAvStreamWebSocket getStream(
			final String path,
			final LiveViewAvStreamContext streamContext, 
			final Boolean video,
			final LiveViewPlayerCapabilities playerCapabilities,
			final String description,
			final AuditSession auditSession) {
		// Uses the cached logic field, which is non-null only after getLogic has run for this
		// servlet.
		return new LiveViewAvStreamWebSocket(path, streamContext, video, logic.getInitSettings().getLiveViewAvSettings(), playerCapabilities,
				new LiveViewAuditHandler(logic, streamContext, auditSession, description));
	}
	
	private Logic getLogic() {
	   	// The servlet context attribute is read on first use and cached; if it is absent, the
	   	// field stays null and the lookup is retried on the next call.
	   	if (logic == null) {
    		logic = (Logic) getServletContext().getAttribute("PssResource-Logic");
    	}
    	return logic;
	}
}
