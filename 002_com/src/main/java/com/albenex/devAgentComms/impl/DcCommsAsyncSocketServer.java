/*
 * Listens for TCP connections on an asynchronous server channel and gives each accepted socket its
 * own DcCommsServerMessageHandler, built on an AsyncSocketCommsStream wrapped in a MessageStream.
 * Live handlers are kept in a synchronized set so that new server info can be pushed to all of
 * them, and each handler removes itself through its closed listener. When a tunnel target is
 * configured, start also creates one DcCommsSelector shared by every handler, and shutdown stops
 * it together with the listening channel. start must be called before any connection is accepted,
 * and if it fails it calls shutdown.
 */
package com.albenex.devAgentComms.impl;

import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgentComms.impl.http.ContextHttpClient;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

public class DcCommsAsyncSocketServer {

	private InetSocketAddress listenAddress;
	private final DevAgentLogger LOG;
	private ContextHttpClient httpClient;
	private AsynchronousServerSocketChannel listenSocket;
	/**
	 * Handlers of open connections; added in handleSocket and removed by each handler's closed
	 * listener.
	 */
	private Set<DcCommsServerMessageHandler> handlers = Collections.synchronizedSet(new HashSet<DcCommsServerMessageHandler>());
	/**
	 * The last info set, handed to every handler created afterwards; still null if none was set
	 * before a connection arrives.
	 */
	private DcCommsServerInfo serverInfo;
	private DcCommsServerMessageHandler.AttachmentListener attachmentListener;
	private ScheduledExecutorService executor;
	private int maxTxMessageSize;
	private int maxRxMessageSize;
	private int rxWindowSize;
	private SocketAddress tunnelSocketTarget;
	private boolean tunnelSocketTargetIsProxy;
	/**
	 * Created only when tunnelSocketTarget is non-null; otherwise handlers receive null.
	 */
	private DcCommsSelector selector;

	public DcCommsAsyncSocketServer(InetSocketAddress listenAddress, ContextHttpClient httpClient, ScheduledExecutorService executor, SocketAddress tunnelSocketTarget, boolean tunnelSocketTargetIsProxy, DevAgentLogger log, int maxTxMessageSize, int maxRxMessageSize, int rxWindowSize) {
		this.listenAddress = listenAddress;
		this.httpClient = httpClient;
		this.tunnelSocketTarget = tunnelSocketTarget;
		this.tunnelSocketTargetIsProxy = tunnelSocketTargetIsProxy;
		this.LOG = log;
		this.executor = executor;
		this.maxTxMessageSize = maxTxMessageSize;
		this.maxRxMessageSize = maxRxMessageSize;
		this.rxWindowSize = rxWindowSize;

	}

	public void setAttachmentListener(DcCommsServerMessageHandler.AttachmentListener attachmentListener) {

		this.attachmentListener = attachmentListener;
	}

	/**
	 * Broadcast the specified server info to all our handlers
	 *
	 * @param serverInfo
	 */
	public void setDcCommsServerInfo(DcCommsServerInfo serverInfo) {

		// Stored before broadcasting so that connections accepted later also pick it up in
		// handleSocket.
		this.serverInfo = serverInfo;

		for (DcCommsServerMessageHandler handler : handlers) {
			handler.setDcCommsServerInfo(serverInfo);
		}
	}

	/**
	 * Start the server
	 *
	 * @throws Exception
	 */
	public void start() throws Exception {

		try {

			listenSocket = AsynchronousServerSocketChannel.open();

			listenSocket.bind(listenAddress);

			if (tunnelSocketTarget != null) {
				selector = new DcCommsSelector(LOG);
			}

			LOG.info("DcComms listening on " + listenSocket.getLocalAddress());

			listenSocket.accept(null, new CompletionHandler<AsynchronousSocketChannel, Void>() {

				@Override
				public void completed(AsynchronousSocketChannel socket, Void attachment) {
					try {
						// Turns off Nagle's algorithm so small framed messages go out without
						// delay; a failure is only logged and the socket is still used.
						socket.setOption(StandardSocketOptions.TCP_NODELAY, true);
					} catch (IOException e) {
						LOG.error(e, "Failed to set TCP_NODELAY");
					}

					// The next accept is issued before this socket is handled, so new connections
					// can be accepted while this one is being set up; a channel allows one pending
					// accept at a time, so re-arming happens inside the handler.
					listenSocket.accept(null, this);

					handleSocket(socket);
				}

				@Override
				public void failed(Throwable exc, Void attachment) {
					LOG.error(exc, "Error accepting socket");
				}
			});

		} catch (Throwable t) {
			// Releases whatever was opened before the failure, such as the bound channel or the
			// selector thread, then rethrows.
			shutdown();
			throw t;
		}
	}

	/**
	 * Shutdown the server
	 */
	public void shutdown() {

		LOG.info("Shutting down");

		if (selector != null) {
			try {
				selector.shutdown();
			} catch (IOException e) {
			}
		}

		// Closing the channel ends the pending accept; the field is cleared so that a second
		// shutdown skips it.
		if (listenSocket != null) {
			try {
				listenSocket.close();
			} catch (IOException ex) {
			}
			listenSocket = null;
		}
	}

	/**
	 * Wraps an accepted socket in a 4-byte length prefixed message stream and starts a handler for it.
	 *
	 * @param sock
	 */
	private void handleSocket(AsynchronousSocketChannel sock) {

		try {

			LOG.info("Socket connected from " + sock.getRemoteAddress());

			AsyncSocketCommsStream simpleStream = new AsyncSocketCommsStream(sock, maxTxMessageSize, maxRxMessageSize, LOG);

			MessageStream msgStream = new MessageStream(executor, LOG, simpleStream);

			final DcCommsServerMessageHandler handler = new DcCommsServerMessageHandler(httpClient, executor, msgStream, selector, tunnelSocketTarget, tunnelSocketTargetIsProxy, LOG, rxWindowSize);
			// Added before start so that the handler is included in later server-info broadcasts.
			handlers.add(handler);
			handler.setClosedListener(new Runnable() {
				@Override
				public void run() {
					handlers.remove(handler);
				}
			});

			handler.setDcCommsServerInfo(serverInfo);
			handler.setAttachmentListener(attachmentListener);
			handler.start();
			// Reading from the socket begins last, after the handler has been configured and
			// started.
			simpleStream.startReading();

		} catch (Throwable t) {
			LOG.error("Error on socket: " + t.getMessage());

			// A failure while setting up the connection closes the socket; errors from close are
			// ignored.
			try {
				sock.close();
			} catch (IOException ex2) {
			}
		}
	}
}
