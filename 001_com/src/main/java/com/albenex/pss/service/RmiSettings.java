/*
 * Reads the RMI host and port once, at construction, from the application's RMI properties file.
 * Missing or unusable values fall back to defaults.
 */
package com.albenex.pss.service;

import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.TypedProperties;
import com.albenex.pss.util.DeferredLog;
import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

public class RmiSettings {
    private static final DeferredLog LOG = DeferredLog.makeLog();
    public static final Integer DEFAULT_PSS_SERVICE_PORT = PssServerRemote.RMI_PORT;
    private ServerAddress address;

    public RmiSettings() {
        TypedProperties props = new TypedProperties();
        File propsFile;

        try {
            propsFile = OsUtil.getRmiConfigFile();
        }
        catch (FileNotFoundException e) {
            // A missing config directory is fatal and is raised as an Error rather than a checked
            // exception.
            throw new Error("cannot find app config dir", e);
        }

        if (propsFile.exists()) {
            LOG.info("Loading RMI properties from %s", propsFile.getPath());

            try (Reader r = IoUtil.utf8Reader(propsFile)) {
                props.load(r);
            }
            catch (IOException e) {
                // A file that fails to load is only logged, and the defaults below then apply.
                LOG.error(e, "Error loading RMI properties");
            }
        }
        else
            LOG.info("No RMI properties file at %s", propsFile.getPath());

        String rmiHost = props.getProperty("rmi.server.address", "127.0.0.1", true);

        // The value * becomes an empty host string before the address is built.
        if ("*".equals(rmiHost)) {
            rmiHost = "";
        }

        String rmiPortStr = props.getProperty("rmi.server.port", "" + DEFAULT_PSS_SERVICE_PORT,
                true);
        int rmiPort;
        try {
            rmiPort = Integer.parseInt(rmiPortStr);
        }
        catch (Throwable t) {
            // An unparsable port, for example rmi.server.port=abc, is logged and replaced by the
            // default.
            LOG.error(t, "Invalid RMI port number %s", rmiPortStr);
            rmiPort = DEFAULT_PSS_SERVICE_PORT;
        }

        address = new ServerAddress(rmiHost, rmiPort, false);
    }

    /**
     * @return the RMI service address
     */
    public ServerAddress getRmiServiceAddress() {
        return address;
    }
}
