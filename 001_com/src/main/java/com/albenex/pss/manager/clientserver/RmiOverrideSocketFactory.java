/*
 * An RMI socket factory that binds server sockets to one chosen local interface (or to all
 * interfaces when none is set) and rewrites the destination host of outgoing sockets, port by
 * port. `setUseSsl` builds the SSL server and client factories from `SecureClientServer` contexts.
 * Both `createServerSocket` and `createSocket` then pick SSL or plain sockets from the `ssl` flag
 * at the moment each socket is made. The override setters and clear methods change state that only
 * later sockets see; sockets already created keep their host and protocol.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.rmi.server.RMISocketFactory;
import java.util.HashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * RmiOverrideSocketFactory is an RMISocketFactory capable of overriding
 * server and client sockets it creates.
 * On client:
 * - use addClientSocketRedirect to redirect connections for ports from
 * the original destination host to the redirectedHost.
 * On server:
 * - can use serverSocketHost to specify the interface the ServerSockets
 * should bind on.
 *
 * @see java.rmi.server.RMISocketFactory#setSocketFactory(RMISocketFactory)
 */
public class RmiOverrideSocketFactory extends RMISocketFactory {

    /**
     * Connect timeout in milliseconds for plain client sockets.
     */
    public static final int RMI_SOCKET_CONNECT_TIMEOUT = 10_000;

    private static final Log LOG;

    static {
        LOG = Log.makeLog();
    }

    /**
     * A null value binds server sockets on all local interfaces, because ServerSocket treats a
     * null bind address that way.
     */
    private InetAddress serverSocketRedirectFrom;
    private boolean ssl = false;
    /**
     * Maps a port to its replacement host. Each port holds one redirect, and a later
     * `addClientSocketRedirect` for the same port replaces the earlier one.
     */
    private HashMap<Integer, String> clientSocketRedirects;

    /**
     * Built in `setUseSsl` and kept when SSL is turned off, so switching back on reuses them.
     */
    private SSLServerSocketFactory ssf = null;
    private SSLSocketFactory sf = null;

    /**
     * Create an RMISocketFactory which overrides that server sockets are opened
     * only on serverSocketHost.
     */
    public RmiOverrideSocketFactory(String serverSocketHost)
            throws UnknownHostException {

        clientSocketRedirects = new HashMap<>();
        this.serverSocketRedirectFrom = serverSocketHost == null ?
                null :
                InetAddress.getByName(serverSocketHost);
    }

    public void setUseSsl(boolean set) throws Exception {
        ssl = set;

        synchronized (this) {
            // Contexts are built only while either factory is missing, so repeated calls with true
            // do not rebuild them.
            if (ssl && (ssf == null || sf == null)) {
                SSLContext sslc = SecureClientServer.createServerContext();
                ssf = sslc.getServerSocketFactory();
                LOG.info("SSL provider=%s, protocol=%s, cipherSuites=%s",
                        sslc.getProvider().getName(),
                        sslc.getProtocol(),
                        StringUtil.cList(ssf.getDefaultCipherSuites()));
                sf = SecureClientServer.createClientContext().getSocketFactory();
            }
        }
    }

    public void clearOverrides() {
        LOG.info("RmiOverrideSocketFactory.clearOverrides()");
        serverSocketRedirectFrom = null;
        clientSocketRedirects.clear();
    }

    public void clearClientSocketOverrides() {
        LOG.info("RmiOverrideSocketFactory.clearClientSocketOverrides()");
        clientSocketRedirects.clear();
    }

    public void updateServerSocketOverride(ServerAddress serverAddress) throws Exception {
        LOG.info("updateServerSocketOverride: %s", serverAddress);
        if (StringUtil.isEmpty(serverAddress.host)) {
            //  clear - set to bind on all interfaces
            serverSocketRedirectFrom = null;
        } else {
            serverSocketRedirectFrom = InetAddress.getByName(serverAddress.host);
        }
        // The server address also carries the SSL choice, so one update can switch the protocol
        // used by later sockets.
        setUseSsl(serverAddress.useSsl);
    }

    /**
     * Redirects client connections for the given port to redirectedHost.
     */
    public void addClientSocketRedirect(int port, String redirectedHost) {
        LOG.info("RmiOverrideSocketFactory.addClientSocketRedirect(%s=>%s)",
                port, redirectedHost);
        clientSocketRedirects.put(port, redirectedHost);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        LOG.info("RmiOverrideSocketFactory.createServerSocket(%s), " +
                        "using host %s", port, serverSocketRedirectFrom);
        ServerSocket serverSocket = null;
        try {
            if (ssl) {
                // 50 is the backlog of pending connections; a null `serverSocketRedirectFrom`
                // listens on every interface.
                serverSocket =
                        ssf.createServerSocket(port, 50, serverSocketRedirectFrom);
            } else {
                serverSocket =
                        new ServerSocket(port, 50, serverSocketRedirectFrom);
            }
        } catch (IOException iox) {
            // Bind failures become Error rather than IOException, so they escape callers that
            // catch only IOException.
            throw new Error(String.format("Unable to bind RMI socket on %s:%s",
                    serverSocketRedirectFrom == null ?
                            null :
                            serverSocketRedirectFrom.getHostName(),
                    port), iox);
        }
        LOG.info("Created serverSocket");
        return serverSocket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        LOG.info("RmiOverrideSocketFactory.createSocket(%s:%s)", host, port);

        String redirectedHost = clientSocketRedirects.get(port);
        // Only the host changes, never the port. For example, with 1099 redirected to "hostB", a
        // request for hostA:1099 connects to hostB:1099, while a request that already names hostB
        // is left unchanged.
        if (redirectedHost != null && !redirectedHost.equals(host)) {
            LOG.info("Redirecting createSocket(%s:%s) to %s:%s",
                    host, port, redirectedHost, port);
            host = redirectedHost;
        }

        try {
            Socket socket;
            if (ssl) {
                // The SSL path connects inside the factory call with no explicit timeout, unlike
                // the plain path below.
                socket = sf.createSocket(host, port);
            } else {
                socket = new Socket();
                // bind to an ephemeral local port before connecting
                socket.bind(null);

                // Gives up after `RMI_SOCKET_CONNECT_TIMEOUT` (10,000 ms) with a
                // SocketTimeoutException instead of waiting for the operating system's default.
                socket.connect(new InetSocketAddress(host, port),
                        RMI_SOCKET_CONNECT_TIMEOUT);
            }
            LOG.info("Created Socket to %s:%d", host, port);
            return socket;
        } catch (IOException iox) {
            throw iox;
        }
    }

}
