/*
 * Lists remote files that match a shell pattern using stat, which prints size, modification time
 * in seconds and name on each line, and parses each line into a FileInfo. A pattern that matches
 * nothing yields an empty list rather than an error.
 */
package com.albenex.pss.discovery.ssh;

import com.albenex.pss.discovery.Log;
import com.trilead.ssh2.Connection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.InputMismatchException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class ListRemoteFiles extends RemoteDeviceCommand {
    private static final Logger LOG = Log.makeLog();

    /**
     * Null until run() reaches the listing; then one entry per parsed stat line.
     */
    public List<FileInfo> files;

    protected String fileNamePattern;

    public ListRemoteFiles(Connection connection, String fileNamePattern) {
        super(connection, "stat -c \"%s %Y %n\" " + quotePath(fileNamePattern));
        this.fileNamePattern = fileNamePattern;
    }

    /**
     * Quotes a path for the remote shell, leaving the wildcard characters * ? [ ] unquoted.
     */
    private static String quotePath(String s) {
        // Opens a single-quoted run for ordinary characters, closes it before each wildcard, and
        // writes an embedded quote as '\''. For example, a b*.log becomes 'a b'*'.log'.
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

    public FileInfo uniqueFile() {
        // Expects run() to have finished with at most one match; returns null when nothing
        // matched.
        assert files != null && files.size() < 2;
        return files.isEmpty() ? null : files.get(0);
    }

    @Override
    public ListRemoteFiles run() throws IOException {
        try {
            super.run();
            // The list is created only after the command has run, so if super.run() throws, files
            // is not replaced.
            files = new ArrayList<FileInfo>();
            // A stat error ending in No such file or directory is caught below and leaves files
            // empty, even if other names in the pattern did match.
            check("Error listing " + fileNamePattern + ": ");
            try (Scanner scanner = new Scanner(out)) {
                while (scanner.hasNext()) {
                    // The name is the rest of the line, so names containing spaces survive. Sizes
                    // are read as long; times above the int range cause an input mismatch error.
                    files.add(new FileInfo(scanner.nextLong(), scanner.nextInt(), scanner.nextLine().trim()));
                }
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            // Only the missing-file case is swallowed; anything else is logged together with the
            // raw output and rethrown as IOException.
            if (msg == null || !msg.endsWith("No such file or directory")) {
                LOG.error("Error parsing ListRemoteFiles response: response was\n" + out, e);
                if (e instanceof IOException) throw (IOException) e;
                else if (e instanceof InputMismatchException || e instanceof NoSuchElementException || e instanceof IllegalStateException) throw new IOException("Error parsing ListRemoteFiles response");
                else throw new IOException("Error parsing ListRemoteFiles response", e);
            }
        }
        return this;
    }
}
