/*
 * Part of the pss-cs stand-in: a stand-in for the product's own ffmpeg build, which the server runs
 * (setting ffmpeg.tool) for exports, downloads and media marks and which has filters that stock FFmpeg
 * lacks. Started by stubs/ffmpeg/ffmpeg with ffmpeg's arguments, it rewrites those filters of
 * -filter_complex into standard ones and runs Debian's ffmpeg (/usr/bin/ffmpeg, or $PSS_FFMPEG) with
 * every other argument as it came:
 * - sendcmd/asendcmd whose commands go to the filters below: their files are read here;
 * - crop=fr_eval=1 ("config x:y:w:h", expressions of iw, ih and t): a crop whose size and place sendcmd
 *   sets at each command, the size again every STEP seconds while it changes with t, then null, so that
 *   the next filter (scale) takes each new size;
 * - redact[=fontdir=..:xscale=..] ("setup" regions, "burnin" hex text): Redact's standard filters for
 *   each region, enabled over the times that the commands hold it, burn-in text changed by drawtext's
 *   reinit (xscale, the pixel shape of the picture, is not applied);
 * - aredact[=layout] ("chmap": x mute, b beep, 0 or 1 one channel on all, c as it is): aeval over the
 *   times of the commands, after pan to the given channel layout.
 */
package com.albenex.codecserver.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Ffmpeg {
    private static final double STEP = 0.04;
    private static final int BURNIN = 0x1000;

    /** A chain of the graph: its input labels, filters (and their instance names) and output labels. */
    private static final class Chain {
        final List<String> in = new ArrayList<>(), filters = new ArrayList<>(), names = new ArrayList<>();
        final List<String> out = new ArrayList<>();
    }

    /** A command of a sendcmd file. */
    private record Command(double time, String target, String name, String arg) {
    }

    private final List<Chain> chains = new ArrayList<>();
    /** The commands of the product's filters, by instance name ("Parsed_redact_7"), in time order. */
    private final Map<String, List<Command>> commands = new HashMap<>();
    /** The product's sendcmd/asendcmd filters, by instance name. */
    private final List<String> productSendcmds = new ArrayList<>();
    private int next;

    public static void main(String[] args) throws Exception {
        List<String> command = new ArrayList<>(List.of(args));
        int i = command.indexOf("-filter_complex");
        if (i >= 0 && i + 1 < command.size()) {
            String graph = new Ffmpeg().rewrite(command.get(i + 1));
            if (graph != null) {
                command.set(i, "-filter_complex_script");
                command.set(i + 1, file("graph", graph).toString());
            }
        }
        command.add(0, System.getenv().getOrDefault("PSS_FFMPEG", "/usr/bin/ffmpeg"));
        Process p = new ProcessBuilder(command).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        System.exit(p.waitFor());
    }

    private static Path file(String name, String text) throws IOException {
        Path p = Files.createTempFile("pss-ffmpeg-" + name, ".txt");
        p.toFile().deleteOnExit();
        Files.writeString(p, text);
        return p;
    }

    /** The graph with standard filters in place of the product's, null when it has none of them. */
    String rewrite(String graph) throws IOException {
        Map<String, Chain> byName = new HashMap<>();
        int index = 0;
        boolean product = false;
        for (String text : Av.splitTopLevel(graph, ';')) {
            Chain c = chain(text.trim());
            chains.add(c);
            for (String f : c.filters) {
                String name = "Parsed_" + name(f) + "_" + index++;
                c.names.add(name);
                byName.put(name, c);
                product |= isProduct(f);
            }
        }
        if (!product) {
            return null;
        }
        for (Chain c : chains) {
            for (int k = 0; k < c.filters.size(); k++) {
                String f = c.filters.get(k);
                if (name(f).equals("sendcmd") || name(f).equals("asendcmd")) {
                    List<Command> list = read(arg(f, "f"));
                    if (list.stream().anyMatch(cm -> byName.containsKey(cm.target)
                        && isProduct(filterNamed(byName.get(cm.target), cm.target)))) {
                        productSendcmds.add(c.names.get(k));
                        for (Command cm : list) {
                            commands.computeIfAbsent(cm.target, t -> new ArrayList<>()).add(cm);
                        }
                    }
                }
            }
        }
        commands.values().forEach(l -> l.sort(Comparator.comparingDouble(Command::time)));
        List<String> out = new ArrayList<>();
        for (Chain c : chains) {
            out.add(rewrite(c));
        }
        return String.join(";\n", out);
    }

    private static boolean isProduct(String f) {
        String name = name(f);
        return name.equals("redact") || name.equals("aredact") || (name.equals("crop") && f.contains("fr_eval"));
    }

    private static String filterNamed(Chain c, String name) {
        return c.filters.get(c.names.indexOf(name));
    }

    private static Chain chain(String text) {
        Chain c = new Chain();
        while (text.startsWith("[")) {
            c.in.add(text.substring(1, text.indexOf(']')));
            text = text.substring(text.indexOf(']') + 1).trim();
        }
        c.filters.addAll(Av.splitTopLevel(text, ','));
        int last = c.filters.size() - 1;
        String f = c.filters.get(last).trim();
        while (f.endsWith("]") && f.lastIndexOf('[') > 0 && f.charAt(f.length() - 2) != '\\') {
            c.out.add(0, f.substring(f.lastIndexOf('[') + 1, f.length() - 1));
            f = f.substring(0, f.lastIndexOf('[')).trim();
        }
        c.filters.set(last, f);
        c.filters.replaceAll(String::trim);
        return c;
    }

    private static String name(String f) {
        return f.split("=", 2)[0].trim();
    }

    /** A named argument of a filter, unescaped, or null. */
    private static String arg(String f, String key) {
        List<String> args = f.contains("=") ? Av.splitTopLevel(f.split("=", 2)[1], ':') : List.of();
        for (String a : args) {
            if (a.startsWith(key + "=")) {
                return a.substring(key.length() + 1).replaceAll("\\\\(.)", "$1").replaceAll("\\\\(.)", "$1");
            }
        }
        return null;
    }

    /** The commands of a sendcmd file: "TIME [FLAGS] TARGET COMMAND ARG, ...;" entries. */
    private static List<Command> read(String path) throws IOException {
        List<Command> list = new ArrayList<>();
        for (String entry : Files.readString(Path.of(path), StandardCharsets.UTF_8).split(";")) {
            String[] t = entry.trim().split("\\s+", 2);
            if (t.length < 2) {
                continue;
            }
            double time = Double.parseDouble(t[0].split("-")[0]);
            String rest = t[1].startsWith("[") ? t[1].substring(t[1].indexOf(']') + 1) : t[1];
            for (String cmd : rest.split(",")) {
                String[] p = cmd.trim().split("\\s+", 3);
                list.add(new Command(time, p[0], p[1], p.length > 2 ? p[2] : ""));
            }
        }
        return list;
    }

    private List<Command> commands(String name, String command) {
        return commands.getOrDefault(name, List.of()).stream().filter(c -> c.name.equals(command)).toList();
    }

    /** Gives the times from one command to the next: from the command's time, to infinity for the last. */
    private static String gate(double from, double to) {
        return Double.isInfinite(to) ? fmt("gte(t,%s)", from) : fmt("gte(t,%s)*lt(t,%s)", from, to);
    }

    private static String fmt(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    private String rewrite(Chain c) throws IOException {
        StringBuilder g = new StringBuilder(labels(c.in));
        StringBuilder sendcmd = new StringBuilder();
        List<String> run = new ArrayList<>();
        String placeholder = null;
        for (int k = 0; k < c.filters.size(); k++) {
            String f = c.filters.get(k), name = name(f), instance = c.names.get(k);
            if (productSendcmds.contains(instance)) {
                if (placeholder == null) {
                    placeholder = name.equals("sendcmd") ? "\u0000" : "\u0001";
                    run.add(placeholder);
                }
            } else if (name.equals("crop") && isProduct(f)) {
                List<Command> config = commands(instance, "config");
                if (config.stream().allMatch(cm -> cm.arg.equals("0:0:iw:ih"))) {
                    run.add("null");
                } else {
                    String crop = "crop@pss" + next++;
                    run.add(crop);
                    run.add("null");
                    crop(sendcmd, crop, config);
                }
            } else if (name.equals("redact")) {
                List<Command> setup = commands(instance, "setup");
                if (setup.isEmpty()) {
                    run.add("null");
                    continue;
                }
                String label = "pss" + next++ + "_";
                g.append(run.isEmpty() ? "null" : String.join(",", run)).append('[').append(label).append("0]");
                run.clear();
                int n = redact(g, sendcmd, label, size(c, k), arg(f, "fontdir"), setup, commands(instance, "burnin"));
                g.append(";[").append(label).append(n).append(']');
            } else if (name.equals("aredact")) {
                run.add(aredact(f, commands(instance, "chmap")));
            } else {
                run.add(f);
            }
        }
        g.append(run.isEmpty() ? ("\u0001".equals(placeholder) ? "anull" : "null") : String.join(",", run)).append(labels(c.out));
        String text = g.toString();
        if (placeholder != null) {
            text = text.replace(placeholder, sendcmd.length() > 0 ? "sendcmd=f=" + file("cmd", sendcmd.toString())
                : placeholder.equals("\u0000") ? "null" : "anull");
        }
        return text;
    }

    private static String labels(List<String> labels) {
        StringBuilder b = new StringBuilder();
        labels.forEach(l -> b.append('[').append(l).append(']'));
        return b.toString();
    }

    /** The crop's commands: place and size at each config, the size again each STEP while it follows t. */
    private static void crop(StringBuilder sendcmd, String crop, List<Command> config) {
        for (int i = 0; i < config.size(); i++) {
            String[] p = config.get(i).arg.split(":");
            double from = config.get(i).time, to = i + 1 < config.size() ? config.get(i + 1).time : from;
            boolean timed = p[2].matches(".*\\bt\\b.*") || p[3].matches(".*\\bt\\b.*");
            for (double t = from; t == from || (timed && t < to); t += STEP) {
                sendcmd.append(fmt("%.6f [enter] %s w %s, %s h %s", t, crop, at(p[2], t), crop, at(p[3], t)));
                sendcmd.append(t == from ? fmt(", %s x %s, %s y %s;\n", crop, p[0], crop, p[1]) : ";\n");
            }
        }
    }

    /** The expression at time t. */
    private static String at(String expression, double t) {
        return expression.replaceAll("\\bt\\b", fmt("(%.6f)", t));
    }

    /**
     * The redaction's filters, from link label0 on: Redact's filters for each region of each setup,
     * enabled until the next setup. Returns the number of the last link.
     */
    private int redact(StringBuilder g, StringBuilder sendcmd, String label, int[] size, String fontDir, List<Command> setup,
        List<Command> burnin) {
        int n = 0;
        for (int i = 0; i < setup.size(); i++) {
            int j = i;
            while (j + 1 < setup.size() && setup.get(j + 1).arg.equals(setup.get(i).arg)) {
                j++;
            }
            double from = setup.get(i).time, to = j + 1 < setup.size() ? setup.get(j + 1).time : Double.POSITIVE_INFINITY;
            String arg = setup.get(i).arg;
            int subdivisions = Math.max(1, Integer.parseInt(arg.split(":", 3)[1]));
            for (Redact.Shape s : Redact.parse(arg)) {
                if (s.shape == Redact.TEXT && (Integer.parseInt(s.info[7]) & BURNIN) != 0) {
                    s.name = "pss" + next++;
                    s.text = "";
                    for (Command b : burnin) {
                        String text = new String(Redact.hex(b.arg), StandardCharsets.UTF_8);
                        if (b.time <= from) {
                            s.text = text;
                        } else if (b.time < to) {
                            sendcmd.append(fmt("%.6f [enter] drawtext@%s reinit %s;\n", b.time, s.name,
                                Redact.escape("text=" + Redact.escape(text, ":"), " \t\n\r\f,;")));
                        }
                    }
                }
                String segment = Redact.segment(s, label + n, size[0], size[1], subdivisions, fontDir, gate(from, to));
                if (segment != null) {
                    g.append(";\n").append(segment).append('[').append(label).append(++n).append(']');
                }
            }
            i = j;
        }
        return n;
    }

    /** aeval with each chmap's channels over its times; anull when there is nothing to change. */
    private static String aredact(String f, List<Command> chmap) {
        String layout = f.contains("=") ? f.split("=", 2)[1] : null;
        StringBuilder e = new StringBuilder("val(ch)");
        for (int i = 0; i < chmap.size(); i++) {
            int j = i;
            while (j + 1 < chmap.size() && chmap.get(j + 1).arg.equals(chmap.get(i).arg)) {
                j++;
            }
            String value = Redact.audioExpression(chmap.get(i).arg);
            if (value != null) {
                double to = j + 1 < chmap.size() ? chmap.get(j + 1).time : Double.POSITIVE_INFINITY;
                e.append('+').append(gate(chmap.get(i).time, to)).append("*(").append(value).append("-val(ch))");
            }
            i = j;
        }
        // The product gives a layout (stereo) for mono sound only: its channel goes to both.
        String pan = layout == null ? "anull" : "pan=" + layout + "|c0=c0|c1=c0";
        return e.length() == 7 ? pan : fmt("%s,aeval=exprs='%s':c=same", pan, e);
    }

    /**
     * The picture size going into filter k of the chain: from the scale, pad, color or transpose before it,
     * through the chains that lead to it (other filters keep the size).
     */
    private int[] size(Chain c, int k) throws IOException {
        for (int i = k - 1; i >= 0; i--) {
            String f = c.filters.get(i), name = name(f);
            String[] a = f.contains("=") ? f.split("=", 2)[1].split(":") : new String[0];
            try {
                if ((name.equals("scale") || name.equals("pad")) && a.length >= 2) {
                    return new int[] {Integer.parseInt(a[0].replace("w=", "")), Integer.parseInt(a[1].replace("h=", ""))};
                } else if (name.equals("color") && arg(f, "size") != null) {
                    String[] s = arg(f, "size").split("x");
                    return new int[] {Integer.parseInt(s[0]), Integer.parseInt(s[1])};
                } else if (name.equals("transpose")) {
                    int[] s = size(c, i);
                    return new int[] {s[1], s[0]};
                }
            } catch (NumberFormatException e) {
                throw new IOException("Can't tell the picture size after " + f);
            }
        }
        for (Chain before : chains) {
            if (!c.in.isEmpty() && before.out.contains(c.in.get(0))) {
                return size(before, before.filters.size());
            }
        }
        throw new IOException("Can't tell the picture size at the redact filter of " + String.join(",", c.filters));
    }
}
