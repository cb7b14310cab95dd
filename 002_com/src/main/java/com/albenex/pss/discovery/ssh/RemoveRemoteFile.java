/*
 * Deletes remote files with rm, leaving wildcards unquoted so patterns expand, then runs sync.
 */
package com.albenex.pss.discovery.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class RemoveRemoteFile extends RemoteDeviceCommand {
    protected String fileName;

    public RemoveRemoteFile(Connection connection, String fileName, boolean force) {
        // Because of &&, sync runs only if rm succeeds; with force, -f keeps a missing file from
        // being an error.
        super(connection, "rm " + (force ? "-f " : "") + quotePath(fileName) + " && sync");
        this.fileName = fileName;
    }

    /**
     * Quotes a path for the remote shell, leaving the wildcard characters * ? [ ] unquoted.
     */
    private static String quotePath(String s) {
        // Same quoting as the other commands: my file*.log becomes 'my file'*'.log'.
        StringBuilder sb = new StringBuilder();
        boolean open = false;
        for (char c : s.toCharArray()) {
            boolean glob = c == '*' || c == '?' || c == '[' || c == ']';
            if (glob == open) { sb.append('\''); open = !open; }
            if (c == '\'') sb.append("'\\''"); else sb.append(c);
        }
        if (open) sb.append('\'');
        return sb.toString();
    }

    public RemoveRemoteFile(Connection connection, String fileName) {
        this(connection, fileName, false);
    }

    public RemoveRemoteFile run() throws IOException, InterruptedException {
        super.run();
        // check throws on a non-zero exit from rm or sync, and on any stderr text.
        check("Error removing " + fileName + ": ");
        return this;
    }
}
