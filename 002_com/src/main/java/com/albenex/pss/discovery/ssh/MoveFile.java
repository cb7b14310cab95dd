/*
 * Moves or renames a remote path with mv, quoting both paths so only the wildcard characters stay
 * open to the shell.
 */
package com.albenex.pss.discovery.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class MoveFile extends RemoteDeviceCommand {
    private static final String CMD = "mv %s %s";

    public MoveFile(Connection connection, String moveFrom, String moveTo) {
        super(connection, String.format(MoveFile.CMD, quotePath(moveFrom), quotePath(moveTo)));
    }

    /**
     * Quotes a path for the remote shell, leaving the wildcard characters * ? [ ] unquoted.
     */
    private static String quotePath(String s) {
        // Same quoting as the other commands: old name.txt becomes 'old name.txt', and a*.log
        // becomes 'a'*'.log'.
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

    public MoveFile run() throws IOException, InterruptedException {
        super.run();
        // check runs only on a non-zero exit, so stderr output from a successful mv is not treated
        // as an error.
        if (exitStatus != 0) { check(""); };
        return this;
    }
}
