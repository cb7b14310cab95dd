/*
 * A single process-wide object installs the JVM's RMI socket factory and manages both sides of
 * RMI: a local registry and its exported server objects, and a handle to a remote server's
 * registry. The constructor must run before any static method, because each of them reads
 * `theInstance`. `startServer` sets the registry and port that `exportServerObject` later binds to
 * and exports on. Stubs are cached per implementation object, so exporting the same object again
 * returns the same stub. `stopServer` unexports every cached stub and then the registry, holding
 * `lock` throughout.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.RunEnvironment;

import java.io.IOException;
import java.rmi.AccessException;
import java.rmi.AlreadyBoundException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * RmiHelper provides common helper methods for client/Server RMI
 * comms.
 */
public class RmiHelper {

    private static final Log LOG = Log.makeLog();

    /**
     * Set by the constructor; the static methods dereference it without a null check, so calling
     * them before construction throws NullPointerException.
     */
    public static RmiHelper theInstance;

    private final RMISocketFactory defaultRMISocketFactory;
    /**
     * Shared by construction, the stub cache and unexporting, so exports and the unexport sweep in
     * `stopServer` cannot interleave.
     */
    static final Object lock = new Object();

    private String remoteServerHost;
    private int remoteServerPort;

    private Registry remoteServerRegistry; // i.e. remote Server object registry

    private int localServerPort;
    private Registry localRegistry; // i.e. Server object registry
    /**
     * Maps each exported implementation to its stub. Weak keys let an entry drop out once its
     * implementation is no longer referenced elsewhere.
     */
    private Map<Remote, Remote> serverStubs = new WeakHashMap<>();

    public RmiHelper(RMISocketFactory socketFactory) throws IOException {
        synchronized (lock) {
            // Checked only when assertions are enabled. Without them, a second construction
            // replaces `theInstance`.
            assert theInstance == null;
            if (socketFactory == null) {
                socketFactory = RMISocketFactory.getDefaultSocketFactory();
            }
            defaultRMISocketFactory = socketFactory;
            // `RMISocketFactory.setSocketFactory` may be set only once per JVM. A second
            // constructor call fails here with an IOException.
            RMISocketFactory.setSocketFactory(defaultRMISocketFactory);
            theInstance = this;
        }
    }

    public RMISocketFactory getDefaultRmiSocketFactory() {
        return defaultRMISocketFactory;
    }

    public static boolean hasInstance() {
        return theInstance != null;
    }

    public static RmiHelper getInstance() {
        assert hasInstance();
        return theInstance;
    }

    public void startServer(int port) throws RemoteException, AlreadyBoundException {
        // The exports in `exportServerObject` reuse this same port, so the registry and the
        // exported objects share one listening port.
        localRegistry = LocateRegistry.createRegistry(port);
        localServerPort = port; // remember port
    }

    public static boolean isServing() {
        // Throws NullPointerException if no instance exists yet.
        return theInstance.localRegistry != null;
    }

    public static boolean stopServer() {
        LOG.info("Stop the server!");
        synchronized (lock) {
            // Cached stubs are unexported before the registry itself. The registry is not in
            // `serverStubs`, so it is passed with a null map, which skips the cache bookkeeping.
            clearExportedServerObjects();
            clearExportedObject(theInstance.localRegistry, null);
            theInstance.localRegistry = null;
        }
        LOG.info("Server stopped.");
        return true;
    }

    private static void clearExportedServerObjects() {
        LOG.info("Clearing exported server objects");
        synchronized (lock) {
            // Iterates a copy because `unexportServerStub` removes entries from `serverStubs`;
            // removing during iteration of the live key set would throw
            // ConcurrentModificationException.
            for (Remote r : new HashSet<>(theInstance.serverStubs.keySet())) {
                unexportServerStub(r);
            }
        }
    }

    public static void unexportServerStub(Remote r) {
        clearExportedObject(r, theInstance.serverStubs);
    }

    private static void clearExportedObject(Remote r, Map<Remote, Remote> map) {
        synchronized (lock) {
            if (map != null) {
                // A null result means the object was never cached or its weak entry has already
                // gone. This is only logged, and the unexport is still attempted.
                if (map.remove(r) == null) {
                    if (r == null) {
                        LOG.warn("Object is null");
                    } else {
                        LOG.warn("Object isn't in cache: '%s'(%s)", r, r.hashCode());
                    }
                }
            }
            try {
                // With force set to true, the object is unexported even while calls to it are
                // still in progress.
                UnicastRemoteObject.unexportObject(r, true);
            } catch (NoSuchObjectException nsx) {
                // An object that is already unexported is logged and not rethrown, so one stale
                // entry does not stop `stopServer`.
                LOG.error("NoSuch in unexport for remote '%s'", r);
            }
        }
    }

    /**
     * Looks up the named object in the remote server's registry
     */
    public static Remote locateServerObject(String name) throws AccessException, RemoteException, NotBoundException {
        // Needs `startClient` to have run first; until then `remoteServerRegistry` is null.
        return theInstance.remoteServerRegistry.lookup(name);
    }

    public static void reportServerStubs() {
        LOG.info("Stubs in the Server export cache:");
        try {
            for (Object br : new HashSet<>(theInstance.serverStubs.keySet())) {
                LOG.info("Stub: '%s'(%s)", br, br.hashCode());
            }
        } catch (Throwable x) {
            LOG.warn("Exception whilst trying to report client stubs: %s", x);
        }
    }

    public static <T extends Remote> T exportServerObject(T object) {
        return exportServerObject(object, null);
    }

    /**
     * Exports the supplied Server server-side object under the specified name, returning a cached stub for the client
     * if this stub has previously been exported already.
     */
    public static <T extends Remote> T exportServerObject(T object, String name) {
        // Under JUnit no stub is created or cached, and callers receive the implementation itself.
        if (RunEnvironment.RUNNING_IN_JUNIT) {
            LOG.warn("exportServerObject: RMI is not supported in JUnit. Returning object.");
            return object;
        }

        synchronized (lock) {
        @SuppressWarnings("unchecked") T stub = (T) theInstance.serverStubs.get(object);
        // When a stub is already cached, `name` is ignored. A second call with a new name
        // therefore binds nothing.
        if (stub == null) {
            LOG.info("No server stub found for %s(%s) - creating one", object, object.hashCode());
            try {
                // If `startServer` has not run, `localServerPort` is 0 and RMI picks an anonymous
                // port.
                stub = (T) UnicastRemoteObject.exportObject(object, theInstance.localServerPort);
                theInstance.serverStubs.put(object, stub);
                if (name != null) {
                    // Binding needs `localRegistry`, so a named export requires `startServer` to
                    // have been called first.
                    theInstance.localRegistry.bind(name, stub);
                }
            } catch (RemoteException rx) {
                // Checked RMI failures are rethrown as Error, so callers need not declare them.
                throw new Error("Error exporting Server object: " + object, rx);
            } catch (AlreadyBoundException abx) {
                throw new Error(abx);
            }
        }
        return stub;
        }
    }

    /**
     * Start in client mode - records the remote server location and gets its registry.
     */
    public void startClient(int clientId, String remoteServerHost,
                            int remoteServerPort) throws RemoteException, NotBoundException {

        // record service server location
        this.remoteServerHost = remoteServerHost;
        this.remoteServerPort = remoteServerPort;

        LOG.info("startClient: gettting registry from %s:%s", remoteServerHost, remoteServerPort);
        // `LocateRegistry.getRegistry` only builds a stub and opens no connection. An unreachable
        // host shows up at the first `locateServerObject` lookup.
        remoteServerRegistry = LocateRegistry.getRegistry(remoteServerHost, remoteServerPort);
    }

    /**
     * Tears nothing down and returns true in every case.
     */
    public static boolean stopClient() {
        return true;
    }

}
