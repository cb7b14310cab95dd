/*
 * Listens on a free loopback port and forwards each accepted TCP connection through a
 * TunnelledSocket from the supplied factory. Socket I/O and forwarder state changes run on one
 * DcCommsSelector thread, and tunnel callbacks are moved onto that thread through SelectKey.run.
 * Each TunnelForwarder moves one chunk at a time in each direction. Socket reads pause until the
 * tunnel write completes, and the next tunnel read starts only after the pending data has been
 * fully written to the socket. A half-close is passed on in each direction, and the forwarder
 * closes when both sides reach EOF or on any error.
 */
package com.albenex.devAgentComms.impl;

import com.albenex.devAgent.DevAgentLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashSet;

class DcCommsTcpRelay {
	
	private static final boolean TRACE = false;
	
	private DevAgentLogger LOG;
	private int listenPort;
	private DcCommsSelector selector;
	private DcCommsSelector.SelectKey acceptKey;
	private HashSet<TunnelForwarder> tunnelForwarders = new HashSet<>();

	public DcCommsTcpRelay(DevAgentLogger log, final TunnelledSocketFactory tunnelFactory) throws IOException {
		this.LOG = log;
		
		selector = new DcCommsSelector(log);
		
		final ServerSocketChannel serverSocket = ServerSocketChannel.open();
		serverSocket.configureBlocking(false);
		// Port 0 makes the system pick a free port, which getListenPort reports.
		serverSocket.socket().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		this.listenPort = serverSocket.socket().getLocalPort();
		acceptKey = selector.register(serverSocket, new DcCommsSelector.SelectorHandler() {
			@Override
			public void selected(SelectionKey key) {
				if (key.isAcceptable()) {
					SocketChannel socket = null;
					try {
						socket = serverSocket.accept();
						// A non-blocking accept returns null when no connection is pending.
						if (socket != null) {
							socket.configureBlocking(false);
							socket.socket().setTcpNoDelay(true);
							TunnelledSocket tunnel = tunnelFactory.openTunnelledSocket();
							TunnelForwarder tunnelForwarder = new TunnelForwarder(socket, tunnel);
							// tunnelForwarders is changed only on the selector thread: added here,
							// removed in close, and cleared by the shutdown task.
							tunnelForwarders.add(tunnelForwarder);
							tunnelForwarder.start();
						}
						
					} catch (Throwable t) {
						// If opening the tunnel or the forwarder fails, the accepted socket is
						// closed so it is not left open.
						if (socket != null) {
							try {
								socket.close();								
							} catch (IOException e) {								
							}
						}
						LOG.error(t, "Failed to accept socket");
					}
				}
			}
		});
		// Queued after the registration task, so the key exists when OP_ACCEPT is applied.
		acceptKey.updateOps(SelectionKey.OP_ACCEPT, 0);
	}
	
	/**
	 * Teardown runs on the selector thread, where updateOps and cancelAndCloseSocket run inline.
	 * The caller waits up to five seconds, in one-second waits, for the teardown task to null
	 * acceptKey, and then stops the selector.
	 */
	public synchronized void shutdown() {
		if (acceptKey != null) {
			acceptKey.run(new Runnable() {
				@Override
				public void run() {
					acceptKey.updateOps(0, SelectionKey.OP_ACCEPT);
					// Iterates over a copy because close removes each forwarder from the set.
					for (TunnelForwarder tf : new ArrayList<>(tunnelForwarders)) {
						tf.close();
					}
					tunnelForwarders.clear();					
					acceptKey.cancelAndCloseSocket();
					// wait releases the monitor, so this block can enter, publish the null and
					// wake the waiting shutdown.
					synchronized (DcCommsTcpRelay.this) {
						acceptKey = null;
						DcCommsTcpRelay.this.notifyAll();
					}
				}
			});
			long timeout = System.currentTimeMillis() + 5000;
			while (acceptKey != null && System.currentTimeMillis() < timeout) {
				try {
					wait(1000);
				} catch (InterruptedException e) {
					LOG.error("Interrupted while shutting down selector");
					Thread.currentThread().interrupt();
				}
			}
			if (acceptKey != null) {
				LOG.error("Failed to shutdown selector cleanly");
			}
			// The selector is shut down even if the teardown timed out.
			if (selector != null) {
				try {
					selector.shutdown();
				} catch (IOException e) {
					LOG.error(e, "Error closing selector");
				}
				selector = null;
			}
		}
	}

	public int getListenPort() {
		return listenPort;
	}
	
	private class TunnelForwarder implements DcCommsSelector.SelectorHandler, TunnelledSocket.ReadResultListener, TunnelledSocket.WriteResultListener {

		private String name;
		private SocketChannel socket;
		private TunnelledSocket tunnel;
		private DcCommsSelector.SelectKey selectKey;
		/**
		 * Data from the tunnel that is waiting for the socket; while it is non-null, OP_WRITE is
		 * set and no tunnel read is outstanding.
		 */
		private ByteBuffer pendingToSocket;
		private boolean socketEof;
		private boolean tunnelEof;
		
		public TunnelForwarder(SocketChannel socket, TunnelledSocket tunnel) throws ClosedChannelException {
			this.socket = socket;
			this.tunnel = tunnel;
			try {
				this.name = "tunnel socket " + ((InetSocketAddress)socket.socket().getRemoteSocketAddress()).getPort();
			} catch (Throwable t) {
				this.name = "socket ?";
			}
			LOG.info(name + ": connected");
			this.selectKey = selector.register(socket, this);
		}

		/**
		 * Starts both directions: socket reads through OP_READ, and an asynchronous tunnel read
		 * whose result arrives at readData, readEof or readError.
		 */
		public void start() {
			selectKey.updateOps(SelectionKey.OP_READ, 0);
			tunnel.read(this);
		}
		
		@Override
		public void selected(SelectionKey key) {
			String activity = "";
			try {
				if (key.isReadable()) {
					activity = "reading socket";
					// The buffer is sized to the tunnel's suggested write size, so each socket
					// read becomes one tunnel write.
					ByteBuffer data = ByteBuffer.allocate(tunnel.getSuggestedWriteSize());
					int readResult = socket.read(data);
					// At client EOF, socket reads stop and the tunnel's sending side is shut down,
					// and the forwarder closes only if the tunnel has already reached EOF.
					if (readResult == -1) {
						selectKey.updateOps(0, SelectionKey.OP_READ);
						tunnel.shutdown();
						socketEof = true;
						if (tunnelEof) {
							close();
						}
					} else if (readResult > 0) {
						// stop reading the socket until the tunnel write completes
						selectKey.updateOps(0, SelectionKey.OP_READ);
						data.flip();
						tunnel.write(data, this);
					}
				}
				// isValid is checked because the read branch may already have closed the forwarder
				// and cancelled the key.
				if (key.isValid() && key.isWritable() && pendingToSocket != null) {
					activity = "writing socket";
					// A partial write leaves the remainder buffered with OP_WRITE still set; for
					// example, if 4 KB of a 10 KB buffer is written, the next selection writes the
					// other 6 KB.
					socket.write(pendingToSocket);
					if (!pendingToSocket.hasRemaining()) {
						pendingToSocket = null;
						selectKey.updateOps(0, SelectionKey.OP_WRITE);
						tunnel.read(this);
					}
				}
			} catch (Throwable t) {
				LOG.error(t, name + ": error " + activity);
				close();
			}
		}

		@Override
		public void readData(final ByteBuffer data) {
			assert data != null;
			// Moved onto the selector thread so that pendingToSocket and the interest ops are
			// changed only there.
			selectKey.run(new Runnable() {
				@Override
				public void run() {
					pendingToSocket = data;
					selectKey.updateOps(SelectionKey.OP_WRITE, 0);			
				}
			});			
		}

		@Override
		public void readEof() {
			selectKey.run(new Runnable() {
				@Override
				public void run() {
					LOG.info(name + ": tunnel read EOF");
					try {
						// Half-closes the socket so the client sees EOF while it can still send,
						// which keeps the socket-to-tunnel direction open.
						socket.socket().shutdownOutput();
						tunnelEof = true;
						if (socketEof) {
							close();
						}
					} catch (IOException e) {
						LOG.error(e, name + ": error shutting down socket output");
						close();
					}
				}
			});			
		}

		@Override
		public void readError(final String error) {
			selectKey.run(new Runnable() {
				@Override
				public void run() {
					LOG.error(name + ": tunnel read error - " + error);
					close();
				}
			});		
		}

		@Override
		public void writeComplete() {
			selectKey.run(new Runnable() {
				@Override
				public void run() {
					// Resumes socket reads, which were paused in selected until this write
					// finished.
					selectKey.updateOps(SelectionKey.OP_READ, 0);			
				}
			});		
		}

		@Override
		public void writeFailed(final String error) {
			selectKey.run(new Runnable() {
				@Override
				public void run() {
					// A null error means the tunnel was already closed.
					if (error != null) {
						LOG.error(name + ": error writing to tunnel - " + error);
					} else {
						LOG.error(name + ": cannot write to tunnel - tunnel closed");
					}
					close();
				}
			});		
		}

		/**
		 * Every error path, and the second of the two EOFs, ends here: the tunnel is closed, the
		 * key is cancelled, the socket is closed and the forwarder is dropped from the set.
		 */
		private void close() {
			LOG.info(name + ": closed");
			tunnel.close();
			selectKey.cancelAndCloseSocket();
			tunnelForwarders.remove(this);
		}
	}
}
