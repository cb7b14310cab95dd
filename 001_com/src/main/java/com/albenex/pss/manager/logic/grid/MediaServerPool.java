package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.mediaserver.MediaSessionRequestHandler;
import com.albenex.pss.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Set of media servers...
 *
 */
public class MediaServerPool implements MediaSessionRequestHandler {

    private static final Log LOG = Log.makeLog();

    // url for the base of all media server paths, ending with a /
    private String baseMediaUri;

    // host name of the media server url, if absolute
    private String hostName;

    // root url of the media server url, if absolute
    private String rootUrl;

    // https:// or http://?
    private Boolean isHttps;

    // grid enabled or not?
    private boolean gridEnabled;

    // does the pool match the core node's media server?
    private boolean matchesCore;

    // set of workers
    private ArrayList<GridWorkerController> workers = new ArrayList<>();

    public MediaServerPool(String baseMediaUri, boolean gridEnabled) {
        this.baseMediaUri = baseMediaUri;
        this.gridEnabled = gridEnabled;
        try {
            // A relative base URI leaves hostName, rootUrl and isHttps null. A parse failure is
            // logged and leaves them null too, so callers must handle null.
            URI uri = new URI(baseMediaUri);
            if (uri.isAbsolute()) {
                hostName = uri.getHost();
                rootUrl = uri.resolve("/").toString();
                // The scheme is non-null because the URI is absolute. The comparison ignores case,
                // so "HTTPS" also counts.
                isHttps = uri.getScheme().equalsIgnoreCase("https");
            }
        } catch (URISyntaxException e) {
            LOG.error(e, "Failed to parse media server URL %s", baseMediaUri);
        }
    }

    // are there no workers in the pool?
    public boolean isLocalOnly() {
        // This read is not synchronized, unlike the methods that change the list.
        return workers.size() == 0;
    }

    @Override
    public String getResourceUri(String sessionName, String resourceName) {
        // Plain concatenation, so baseMediaUri must end with "/". For example, base "/m/", session
        // "s1" and resource "a.ts" give "/m/s1/a.ts".
        return baseMediaUri + sessionName + "/" + resourceName;
    }

    public synchronized void addWorker(GridWorkerController worker) {
        workers.add(worker);
    }

    public synchronized void removeWorker(GridWorkerController worker) {
        workers.remove(worker);
    }

    public synchronized void setMatchesCore(boolean matchesCore) {
        this.matchesCore = matchesCore;
    }

    public synchronized boolean isEmpty() {
        // A pool with no workers is still not empty while it matches the core's media server.
        return workers.size() == 0 && !matchesCore;
    }

    @Override
    public boolean alwaysGoesToCore() {
        // With the grid disabled, every request goes to the core.
        return !gridEnabled;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public String getRootUrl() {
        return rootUrl;
    }

    @Override
    public Boolean isHttps() {
        // This returns null, not false, when the base URI was relative or could not be parsed.
        return isHttps;
    }
}
