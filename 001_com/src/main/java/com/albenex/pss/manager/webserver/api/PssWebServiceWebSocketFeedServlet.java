/*
 * Serves the feed WebSocket endpoint by running Jetty's core WebSocket mappings inside a servlet
 * that also checks address functions. init builds the mappings from the context's WebSocket
 * components, applies optional init parameters to the inner factory, then calls configure, which
 * installs one creator on path "/" that turns each upgrade into a session-bound feed listener.
 * service rejects requests on the wrong address function first, then tries the upgrade, and only
 * falls through to normal servlet handling when no upgrade happened and the response is still
 * uncommitted. mapping and components are set in init and must exist before service or any factory
 * method runs.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.PssHttpServlet;
import com.albenex.pss.manager.webserver.api.feed.SessionFeedsManager;
import com.albenex.pss.manager.webserver.api.feed.WebsocketFeedController;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.Set;

import org.eclipse.jetty.websocket.core.Configuration;
import org.eclipse.jetty.websocket.core.WebSocketComponents;
import org.eclipse.jetty.websocket.core.server.FrameHandlerFactory;
import org.eclipse.jetty.websocket.core.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.core.server.ServerUpgradeResponse;
import org.eclipse.jetty.websocket.core.server.WebSocketCreator;
import org.eclipse.jetty.websocket.core.server.WebSocketMappings;
import org.eclipse.jetty.websocket.core.server.WebSocketServerComponents;
import org.eclipse.jetty.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.websocket.server.internal.DelegatedServerUpgradeRequest;
import org.eclipse.jetty.websocket.server.internal.DelegatedServerUpgradeResponse;
import org.eclipse.jetty.websocket.server.internal.JettyServerFrameHandlerFactory;

public class PssWebServiceWebSocketFeedServlet extends PssHttpServlet {

	private static final long serialVersionUID = 8991854561081844626L;
	private static final Log LOG = Log.makeLog();

	/**
	 * Gives the base servlet the WEB and DEVICE address functions.
	 */
	public PssWebServiceWebSocketFeedServlet() {
		super(new WebServerConfig.AddressFunction[] { WebServerConfig.AddressFunction.WEB,
				WebServerConfig.AddressFunction.DEVICE });
	}

	/**
	 * One object acts both as the configuration customizer passed with each mapping and as the
	 * factory handed to configure, so limits set on it reach the mappings it adds.
	 */
	private final CustomizedWebSocketServletFactory customizer = new CustomizedWebSocketServletFactory();
	private WebSocketMappings mapping;
	private WebSocketComponents components;

	/**
	 * Looks up the frame handler factory stored in the servlet context and throws
	 * IllegalStateException when it is absent, so a mapping is never added with a null factory.
	 */
	private FrameHandlerFactory getFactory() {
		JettyServerFrameHandlerFactory frameHandlerFactory = JettyServerFrameHandlerFactory.getFactory(getServletContext());
		if (frameHandlerFactory == null) {
			throw new IllegalStateException("JettyServerFrameHandlerFactory not found");
		}
		return frameHandlerFactory;
	}

	@Override
	public void init() throws ServletException {
		try {
			ServletContext servletContext = getServletContext();
			// The components are fetched before the mappings are built because both the mappings
			// and getAvailableExtensionNames depend on them.
			components = WebSocketServerComponents.getWebSocketComponents(servletContext);
			mapping = new WebSocketMappings(components);

			// idleTimeout takes precedence over the older maxIdleTime, and either value is read as
			// milliseconds, so "30000" gives a 30 second timeout.
			String max = getInitParameter("idleTimeout");
			if (max == null) {
				max = getInitParameter("maxIdleTime");
				if (max != null) {
					LOG.warn("'maxIdleTime' init param is deprecated, use 'idleTimeout' instead");
				}
			}

			if (max != null) {
				// A non-numeric value throws NumberFormatException here or in the parses below;
				// the catch turns it into a ServletException and the servlet does not start.
				customizer.setIdleTimeout(Duration.ofMillis(Long.parseLong(max)));
			}

			max = getInitParameter("maxTextMessageSize");
			if (max != null) {
				customizer.setMaxTextMessageSize(Long.parseLong(max));
			}

			max = getInitParameter("maxBinaryMessageSize");
			if (max != null) {
				customizer.setMaxBinaryMessageSize(Long.parseLong(max));
			}

			max = getInitParameter("inputBufferSize");
			if (max != null) {
				customizer.setInputBufferSize(Integer.parseInt(max));
			}

			max = getInitParameter("outputBufferSize");
			if (max != null) {
				customizer.setOutputBufferSize(Integer.parseInt(max));
			}

			// maxFrameSize wins over maxAllowedFrameSize, and unlike maxIdleTime the fallback name
			// logs no warning.
			max = getInitParameter("maxFrameSize");
			if (max == null) {
				max = getInitParameter("maxAllowedFrameSize");
			}

			if (max != null) {
				customizer.setMaxFrameSize(Long.parseLong(max));
			}

			String autoFragment = getInitParameter("autoFragment");
			if (autoFragment != null) {
				customizer.setAutoFragment(Boolean.parseBoolean(autoFragment));
			}

			// Runs last, so the idle timeout and text message size set inside configure replace
			// any values read from init parameters above.
			configure(customizer);
		} catch (Throwable x) {
			throw new ServletException(x);
		}

	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// Requests arriving on an address without the WEB or DEVICE function stop here before any
		// upgrade is attempted.
		if (rejectIfWrongFunction(req, resp)) {
			return;
		}

		// Handle the upgrade
		if (mapping.upgrade(req, resp, null)) {
			return;
		}

		// A committed response can no longer be changed, so it is not passed on to the default
		// servlet handling.
		if (resp.isCommitted()) {
			return;
		}
		super.service(req, resp);
	}

	/**
	 * Non-static so it can reach the servlet's mapping and components fields; every path spec is
	 * turned into a core path spec with WebSocketMappings.parsePathSpec.
	 */
	private class CustomizedWebSocketServletFactory extends Configuration.ConfigurationCustomizer
			implements JettyWebSocketServletFactory {

		@Override
		public Set<String> getAvailableExtensionNames() {
			return components.getExtensionRegistry().getAvailableExtensionNames();
		}

		@Override
		public void addMapping(String pathSpec, JettyWebSocketCreator creator) {
			// The Jetty API creator is wrapped so the core mappings can call it, and this
			// customizer is passed so its limits apply to the new mapping.
			mapping.addMapping(WebSocketMappings.parsePathSpec(pathSpec),
					new WrappedJettyCreator(creator),
					getFactory(),
					this);
		}

		@Override
		public void register(Class<?> endpointClass) {
			// A class without a no-argument constructor fails at registration with a
			// RuntimeException rather than at the first upgrade.
			Constructor<?> constructor;
			try {
				constructor = endpointClass.getDeclaredConstructor();
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
			JettyWebSocketCreator creator = (req, resp) -> {
				try {
					// If construction fails the stack trace is printed and the creator returns
					// null for that upgrade.
					return constructor.newInstance();
				}
				catch (Throwable t) {
					t.printStackTrace();
				}
				return null;
			};
			addMapping("/", creator);
		}

		@Override
		public void setCreator(JettyWebSocketCreator creator) {
			// Uses the same path "/" as register and configure.
			addMapping("/", creator);
		}

		@Override
		public JettyWebSocketCreator getMapping(String pathSpec) {
			// Returns null when the path has no creator or its creator was not added through this
			// factory, since only WrappedJettyCreator can be unwrapped.
			WebSocketCreator creator = mapping.getWebSocketCreator(WebSocketMappings.parsePathSpec(pathSpec));
			if (creator instanceof WrappedJettyCreator) {
				return ((WrappedJettyCreator) creator).getJettyWebSocketCreator();
			}
			return null;
		}

		@Override
		public boolean removeMapping(String pathSpec) {
			return mapping.removeMapping(WebSocketMappings.parsePathSpec(pathSpec));
		}

	}

	/**
	 * Adapts a Jetty API creator to the core creator interface by wrapping the core request and
	 * response in delegating types on each call.
	 */
	private static class WrappedJettyCreator implements WebSocketCreator {
		private final JettyWebSocketCreator creator;

		private WrappedJettyCreator(JettyWebSocketCreator creator) {
			this.creator = creator;
		}

		private JettyWebSocketCreator getJettyWebSocketCreator() {
			return creator;
		}

		@Override
		public Object createWebSocket(ServerUpgradeRequest req, ServerUpgradeResponse resp) {
			return creator.createWebSocket(new DelegatedServerUpgradeRequest(req), new DelegatedServerUpgradeResponse(resp));
		}
	}

	void configure(JettyWebSocketServletFactory factory) {

		// Set the default web socket configuration.
		factory.setIdleTimeout(Duration.ofMillis(45000));
		// The text message limit is ten million, given with no unit conversion.
		factory.setMaxTextMessageSize(10000000);

		factory.setCreator((request, response) -> {
			HttpServletRequest httpRequest = request.getHttpServletRequest();

			// getSession(false) creates no session, so a client without one gets the unauthorised
			// listener instead of a feed.
			HttpSession session = httpRequest.getSession(false);
			if (session == null) {
				return WebsocketFeedController.getUnauthorisedListener();
			}

			// visit may be null; activeTime is then skipped, even when its value is not a number.
			PssVisit visit = PssVisit.get(httpRequest, session, false);
			String queryString = httpRequest.getQueryString();
			boolean useServerStateSub = false;

			if (queryString != null) {
				// The query string is split on "&" without URL decoding; "activeTime=" is 11
				// characters, so "activeTime=120" yields 120 for substring(11).
				for (String param : queryString.split("&")) {
					if (param.startsWith("activeTime=")) {
						if (visit != null) {
							try {
								int activeTime = Integer.parseInt(param.substring(11));
								visit.updateActiveTimestamp(activeTime);
							} catch (NumberFormatException e) {
								LOG.error(e, "Invalid active time - rejecting feed websocket");
								// Returning null makes the upgrade fail, so a bad activeTime
								// rejects the feed socket.
								return null;
							}
						}
					} else if (param.equals("serverStateSub")) {
						// Only the bare parameter turns this on; "serverStateSub=true" does not
						// match.
						useServerStateSub = true;
					}
				}
			}

			// The manager comes from the session, and the feed it creates supplies the listener
			// that receives the socket's events.
			SessionFeedsManager subscriptionManager = getLogic().feedsLogic().createManager(session);
			return subscriptionManager.createWsFeed(visit, session, useServerStateSub).getWsListener();

		});


	}

}
