package com.albenex.pss.user.importer.tool;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.util.SystemExit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test support: writes and loads configuration files, and turns the tool's exits into exceptions.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Thrown instead of ending the JVM when the tool exits. */
    public static class ExitCalled extends RuntimeException {
        public final int status;

        public ExitCalled(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    public static void trapExit() {
        SystemExit.setHandler(status -> {
            throw new ExitCalled(status);
        });
    }

    public static Path write(Path file, String text) throws IOException {
        Files.writeString(file, text, StandardCharsets.UTF_8);
        return file;
    }

    /** Writes the settings inside {@code <appsettings>} to DIR/config.xml and loads them as the tool does. */
    public static Configuration config(Path dir, String settings) throws IOException {
        Path file = write(dir.resolve("config.xml"), "<appsettings>" + settings + "</appsettings>");
        return new Configuration().loadConfiguration(file.toString());
    }

    /** A files section with one file and its column defaults, e.g. defaults "enabled=true". */
    public static String files(Path file, String... defaults) {
        StringBuilder xml = new StringBuilder("<files><file><path>" + file + "</path><defaults>");
        for (String d : defaults) {
            String[] kv = d.split("=", 2);
            xml.append("<default column=\"").append(kv[0]).append("\">").append(kv[1]).append("</default>");
        }
        return xml.append("</defaults></file></files>").toString();
    }
}
