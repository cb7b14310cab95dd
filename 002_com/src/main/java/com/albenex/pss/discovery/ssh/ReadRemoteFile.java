/*
 * Reads a remote file's content into out with cat; it can optionally treat a missing file as a
 * result rather than an error.
 */
package com.albenex.pss.discovery.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class ReadRemoteFile extends RemoteDeviceCommand {
    protected String fileName;

    protected boolean noSuchFileOkay;

    public ReadRemoteFile(Connection connection, String fileName, boolean noSuchFileOkay) throws IOException {
        super(connection, "cat " + singleQuote(fileName));
        this.fileName = fileName;
        this.noSuchFileOkay = noSuchFileOkay;
    }

    private static String singleQuote(String value) {
        // Quotes the whole name, so wildcards are not expanded: a'b becomes 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public ReadRemoteFile run() throws IOException, InterruptedException {
        try {
            super.run();
            check("Error reading " + fileName + ": ");
        } catch (IOException e) {
            // With noSuchFileOkay, a missing file leaves out null as the signal; any other failure
            // is rethrown.
            if (!noSuchFileOkay || !e.getMessage().endsWith("No such file or directory")) {
                throw e;
            } else {
                out = null;
            }
        } 
        return this;
    }
}
